/*
 * Plays one asset file through an Android MediaPlayer for a BlammoRenderer, which tracks it by id
 * and handle. Preparation is asynchronous, so a startPlay that arrives before onPrepared only
 * records playPending and the loop flag; onPrepared then applies them and starts playback.
 * Completion or stop releases the MediaPlayer and sets it to null, and the next startPlay builds
 * and prepares a new one.
 */
package com.nordanix.blammo;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class Sound implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener
{
	private String TAG = "Sound";
	
	private String filePath;
	
	private int playerId;
	private boolean shouldLoop;
	
	private int  playerHandle;
	private MediaPlayer player;
	private BlammoRenderer parent;
	
	private boolean prepared;
	private boolean paused;
	private boolean playPending;
	
	private android.content.Context context;
	
	
	public Sound(String filepath, int id, BlammoRenderer renderer, android.content.Context c)
	{
		playerId = id;
		parent = renderer;
		filePath = filepath;
		context = c;

		// Preparation starts at construction, so a later startPlay can begin playback as soon as
		// onPrepared has run.
		playerSetup(filepath);
	}
	
	
	public void playerSetup(String filepath)
	{
		// set up new MediaPlayer
		if (player == null)
		{	
			try
			{
				player = new MediaPlayer();
			}
			
			catch(Exception e)
			{
				Log.e(TAG, "new MediaPlayer exception?");
				e.printStackTrace();
				// player stays null; isPlaying, pause, stop and destroyPlayer check for that, and
				// startPlay rebuilds it.
				return;
			}
		}
		
		// reset state
		prepared = false;
		paused = false;
		
		
		// Listeners are reattached on each setup; onPrepared ignores callbacks from any other
		// MediaPlayer.
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
		try (AssetFileDescriptor afd = context.getAssets().openFd(filepath))
		{
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			// If setDataSource throws, the error is only logged and prepared stays false.
			player.prepareAsync();
		}
		
		catch(IOException e)
		{
			Log.e(TAG, "IOException was thrown when setDataSource was called on filename "
					+ filepath);
		}
		
		catch(IllegalStateException e)
		{
			Log.e(TAG, "IllegalStateException was thrown when setDataSource was called on filename "
					+ filepath);
		}
		
		catch(IllegalArgumentException e)
		{
			Log.e(TAG, "IllegalArgumentException was thrown when setDataSource was called on filename "
					+ filepath);
		}

		catch(Exception e)
		{
			Log.e(TAG, "Sound exception found");
			e.printStackTrace();
		}
		
	}
	
	public void setPointer(int handle)
	{
		playerHandle = handle;
	}
	
	public void setFollowUpTrack(int track, boolean loop)
	{
		player.setLooping(false);
	}
	
	public void setLooping(boolean loop)
	{
		shouldLoop = loop;
	}
	
	public boolean isLooping()
	{
		return shouldLoop;
	}
	
	
	public boolean isPaused()
	{
		return paused;
	}
	
	public boolean hasId(int id)
	{
		return (playerId == id);
	}
		
	public boolean isPlaying()
	{
		boolean playerIsPlaying = false;
		
		if (player !=null)
		{
			// check to see if player is playing to avoid exception
			try
			{
			playerIsPlaying = player.isPlaying();
			}
			
			// player isn't initialized correctly yet
			catch(IllegalStateException e)
			{
				
			}
		}
		
		return playerIsPlaying;
	}
	
	/**
	 * With no player, it rebuilds one and queues the request; a prepared player starts unless
	 * already playing; a player still preparing only queues the request.
	 */
	public void startPlay(boolean loop)
	{
		if (player == null)
		{
			playerSetup(filePath);
			playPending = true;
			shouldLoop = loop;
		}
		
		else if (prepared)
		{
			try
			{
				if (!player.isPlaying())
				{
					player.start();
					paused = false;
				}
			}
			
			catch(IllegalStateException e)
			{
				Log.e(TAG, "start: illegal state exception!");
			}
			
			catch(NullPointerException e)
			{
				Log.e(TAG, "start: NullPointerException ");
			}
		}
		
		else
		{
			playPending = true;
			shouldLoop = loop;
		}
	}
	
	public void pause()
	{
		if (player != null)
		{
			try
			{
				player.pause();
				paused = true;
			}
			catch(IllegalStateException e)
			{
				Log.e(TAG, "pause: illegal state exception!");
			}
		}
	}
	
	
	public void stop()
	{
		if (player != null)
		{
			try
			{
				player.stop();
			}
			catch(IllegalStateException e)
			{
				Log.e(TAG, "stop: illegal state exception!");
			}
			destroyPlayer();
		}
	}
	
	public void destroyPlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}
	

	// Delegate functions
	
	public void onCompletion(MediaPlayer player)
	{
		// Releases the player after each finished play; a looping player does not reach this
		// callback.
		prepared = false;
		destroyPlayer();
		parent.trackPlaybackComplete(this);
	}
	
	public void onPrepared(MediaPlayer player)
	{
		// Callbacks from a released or replaced player are ignored.
		if (player == this.player && player != null)
		{
			if (prepared)
			{
			}
			
			prepared = true;
			
			if (playPending)
			{
				// The loop flag is applied to the player and then cleared, so isLooping reports
				// false from here on; startPlay then starts playback because prepared is true.
				player.setLooping(shouldLoop);
				shouldLoop = false;
				playPending = false;
				startPlay(shouldLoop);
			}
		}
	}
	
	
	public boolean onError (MediaPlayer mp, int what, int extra)
	{
		// Returning false makes MediaPlayer call onCompletion, which releases the player and
		// notifies the renderer.
		return false;
	}
	
	
	
	public int getHandle()
	{
		return playerHandle;
	}
	
}
