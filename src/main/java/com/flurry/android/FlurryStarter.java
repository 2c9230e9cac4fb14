/*
 * Defers session start to whichever thread runs it. On run, the agent is initialized from the
 * stored context only if it is not yet initialized, and then a session is opened with the force
 * flag.
 */
package com.flurry.android;

import android.content.Context;

/**
 * Runnable that starts the agent's session for the given context.
 */
final class FlurryStarter implements Runnable
{
	private FlurryAgent agent;
	private Context context;
	private boolean force;
    
    FlurryStarter(FlurryAgent agent, Context context, boolean force)
    {
        this.agent = agent;
        this.context = context;
        this.force = force;
    }
    
    public final void run()
    {
        if (!agent.initialized)
        	agent.initialize(context);
        
        agent.openSession(context, force);
    }
}
