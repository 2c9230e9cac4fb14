/*
 * Walks through the app's start under Robolectric and prints each step with say instead of
 * asserting. After creating the service the application started, it mounts storage, routes the
 * update check through UpdateServer, and runs VersionCheck, ending early when a dialog opens or
 * nothing is started. It then builds DownloaderActivity. If that starts a download service, the
 * walk prints the screen and ends; otherwise it follows on to the game, drives one render frame
 * through Host's renderer, and prints any popups and posted notifications.
 */
package com.nordanix.stardom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.updates.UpdateServer;
import com.google.android.vending.expansion.downloader_impl.DownloaderActivity;
import com.nordanix.blammo.Blammo;
import com.nordanix.blammo.BlammoRenderer;
import com.nordanix.blammo.Host;
import com.nordanix.blammo.OfflineNotificationManager;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start, not a test: Android's part under Robolectric. The application, then the
 * launcher VersionCheck with the update server stand-in behind the proxy setting, then each
 * activity and service that the app starts in turn, printing what each screen shows. With
 * -Dstardom.obb=true the expansion file of the size that the properties give is put into the obb
 * folder first, as on a device that already holds it, so that the run reaches the game.
 */
@RunWith(RobolectricTestRunner.class)
public class StardomStart
{
	private final Application app = RuntimeEnvironment.getApplication();

	private static void say(String line)
	{
		// The "== " prefix picks out the walk's lines in the test output.
		System.out.println("== " + line);
	}

	/**
	 * Walks the view tree depth first, printing each visible TextView, Buttons included since
	 * Button extends TextView, indented two spaces per level.
	 */
	private static void show(String indent, View view)
	{
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
			say(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				show(indent + "  ", ((ViewGroup) view).getChildAt(i));
	}

	/** Prints the open dialog with its buttons, and the latest toast; true when a dialog is open. */
	private static boolean showPopups()
	{
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null)
			say("toast: " + toast);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog that was dismissed counts as none.
		if (dialog == null || !dialog.isShowing())
			return false;
		say("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		// Buttons are listed in positive, neutral, negative order, each only when present and
		// visible.
		for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE })
			if (dialog.getButton(which) != null && dialog.getButton(which).getVisibility() == View.VISIBLE)
				say("  button: " + dialog.getButton(which).getText());
		return true;
	}

	private Intent next(Activity from) throws Exception
	{
		// Waits for either outcome, since each one ends this step.
		Host.await(() -> from.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
		Intent next = shadowOf(from).getNextStartedActivity();
		say(from.getClass().getSimpleName() + (next == null ? " starts nothing" : " starts " + next.getComponent().getShortClassName()));
		return next;
	}

	@Test
	public void start() throws Exception
	{
		say("application " + app.getClass().getName() + " started: market type " + Blammo.m_marketType
				+ ", expansion size " + StardomApplication.m_properties.get("Stardom-Data-SIZE-WVGA"));
		// The application's onCreate started this service; it is created here as Android would
		// after startService.
		Intent started = shadowOf(app).getNextStartedService();
		say("it starts " + started.getComponent().getShortClassName());
		Robolectric.buildService(OfflineNotificationManager.class, started).create();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The update check reaches the files under DEFAULT_ROOT through this proxy.
		UpdateServer.useAsProxy(UpdateServer.start(UpdateServer.DEFAULT_ROOT));

		VersionCheck check = Robolectric.buildActivity(VersionCheck.class).setup().get();
		Intent next = next(check);
		// An open dialog waits for a user, so the walk ends there, as it does when nothing is
		// started.
		if (showPopups() || next == null)
			return;

		// Boolean.getBoolean reads the system property stardom.obb.
		if (Boolean.getBoolean("stardom.obb"))
		{
			File obb = new File(Blammo.getObbName(app, check.getVersionCode()));
			obb.getParentFile().mkdirs();
			try (RandomAccessFile file = new RandomAccessFile(obb, "rw"))
			{
				// Uses mResourceChecksum as the size, which the update check may have changed from
				// the shipped value.
				file.setLength(VersionCheck.mResourceChecksum);
			}
			say("expansion file put in place: " + obb + ", " + obb.length() + " bytes");
		}

		ActivityController<DownloaderActivity> downloader = Robolectric.buildActivity(DownloaderActivity.class).create();
		// A started download service means the file was not found at the expected size.
		Intent service = shadowOf(app).getNextStartedService();
		if (service != null)
		{
			say("DownloaderActivity starts " + service.getComponent().getShortClassName());
			StardomDownloaderService download = Robolectric.buildService(StardomDownloaderService.class, service)
					.create().startCommand(0, 1).get();
			shadowOf(app).setComponentNameAndServiceForBindService(
					new ComponentName(app, StardomDownloaderService.class), download.onBind(service));
			downloader.start().resume().visible();
			// Idling delivers the service's state to the screen before it is printed.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			say("DownloaderActivity shows:");
			show("", downloader.get().findViewById(android.R.id.content));
			// The download cannot finish here, so the walk ends after printing the screen.
			return;
		}
		// Otherwise the activity starts the next screen; if it starts nothing, the walk ends.
		if (next(downloader.get()) == null)
			return;

		System.out.println("== the game starts; the engine stand-in prints its calls:");
		Blammo game = Host.startGame().get();
		BlammoRenderer renderer = Host.renderer(game);
		// The view with id 4242 supplies the surface size given to the renderer.
		View view = game.findViewById(4242);
		// The renderer callbacks run in the order a GL thread calls them: created, changed, then
		// one frame.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
		renderer.onDrawFrame(null);
		showPopups();
		// Shows whether one frame was enough for the game to finish.
		say("game finishing: " + game.isFinishing());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(notifications).getAllNotifications())
			say("notification: " + n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
	}
}
