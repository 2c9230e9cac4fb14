package com.nordanix.blammo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.InAppBillingService;
import com.nordanix.stardom.StardomApplication;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The host's part in tests (what Android does around the app), and waiting for the app's threads. */
public final class Host
{
	/** Runs the main looper until done answers true, for at most ten seconds. */
	public static void await(Callable<Boolean> done) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/**
	 * Starts the game activity as Android would, answering its bind to Play's billing service with
	 * the stand-in, and waits for the signature check, which closes it.
	 */
	public static ActivityController<StardomApplication.StardomActivity> startGame() throws Exception
	{
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", InAppBillingService.class.getName()),
				Robolectric.setupService(InAppBillingService.class).onBind(null));
		final ActivityController<StardomApplication.StardomActivity> game =
				Robolectric.buildActivity(StardomApplication.StardomActivity.class).setup();
		await(() -> game.get().isFinishing());
		return game;
	}

	/** The renderer behind the game's GL view; the GL thread draws nothing here, so a test or run calls its frame. */
	public static BlammoRenderer renderer(Activity game) throws Exception
	{
		View view = game.findViewById(4242);
		Field renderer = view.getClass().getDeclaredField("mBlammoRenderer");
		renderer.setAccessible(true);
		return (BlammoRenderer) renderer.get(view);
	}

	/** What was printed, the engine stand-in's lines among it, while job ran. */
	public static String printed(Callable<?> job) throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream lines = new ByteArrayOutputStream();
		System.setOut(new PrintStream(lines, true));
		try
		{
			job.call();
		}
		finally
		{
			System.setOut(out);
		}
		out.print(lines);
		return lines.toString();
	}
}
