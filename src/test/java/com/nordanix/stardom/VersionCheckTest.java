/*
 * Tests VersionCheck against UpdateServer, an HTTP server started on a folder and set as the
 * proxy, so the activity's update request is answered from local files. The helper check starts
 * the server and the activity; awaitStartedActivity and awaitDialog then wait for the outcome. The
 * four outcomes tested are a listed version going on to the downloader with merged properties, an
 * unlisted version asking for the update, an unreachable server going on with the shipped
 * properties, and missing storage ending on Exit. The server is stopped after each test.
 */
package com.nordanix.stardom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.example.updates.UpdateServer;
import com.google.android.vending.expansion.downloader_impl.DownloaderActivity;
import com.nordanix.blammo.Blammo;
import com.nordanix.blammo.Host;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;

	@Before
	public void freshProcess()
	{
		// Reset before each test so an exit set in one test does not carry into the next.
		Blammo.goingToDie = false;
	}

	@After
	public void stopServer()
	{
		// Null in the test that starts no server.
		if (server != null)
			server.stop(0);
	}

	private VersionCheck check(File root) throws Exception
	{
		server = UpdateServer.start(root);
		// Routes the activity's requests through this server.
		UpdateServer.useAsProxy(server);
		return Robolectric.buildActivity(VersionCheck.class).setup().get();
	}

	private Intent awaitStartedActivity(final VersionCheck check) throws Exception
	{
		Host.await(() -> check.isFinishing());
		return shadowOf(check).getNextStartedActivity();
	}

	private AlertDialog awaitDialog(String message) throws Exception
	{
		Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// startsWith, because the message may continue past the part checked.
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith(message));
		return dialog;
	}

	private static void click(AlertDialog dialog)
	{
		// The neutral button is the one these dialogs are checked through; idling runs its click
		// handler.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listedVersionMergesTheLivePropertiesAndGoesOnToTheDownloader() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		VersionCheck check = check(UpdateServer.DEFAULT_ROOT);
		Intent started = awaitStartedActivity(check);
		assertEquals(DownloaderActivity.class.getName(), started.getComponent().getClassName());
		// The live properties replace the shipped 4096 with 5120, and mResourceChecksum follows.
		assertEquals("5120", StardomApplication.m_properties.get("Stardom-Data-SIZE-WVGA"));
		assertEquals(5120, VersionCheck.mResourceChecksum);
	}

	@Test
	public void unlistedVersionAsksForTheUpdateAndOpensTheStore() throws Exception
	{
		File version = new File(folder.getRoot(), "Android/stardom/version.txt");
		version.getParentFile().mkdirs();
		// A list whose only version is 2.1.9, after a comment line; the check answers this with
		// the update dialog.
		Files.write(version.toPath(), "# only the newest\n2.1.9\n".getBytes("UTF-8"));
		VersionCheck check = check(folder.getRoot());
		AlertDialog dialog = awaitDialog("There is an update available");
		click(dialog);
		Intent store = shadowOf(check).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store page is opened for the app's package.
		assertEquals("market://details?id=com.nordanix.stardom", store.getDataString());
		assertTrue(check.isFinishing());
	}

	@Test
	public void unreachableServerGoesOnWithTheShippedProperties() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		int closedPort;
		// The port comes from a socket that is opened and closed at once, so nothing listens on
		// it.
		try (ServerSocket socket = new ServerSocket(0))
		{
			closedPort = socket.getLocalPort();
		}
		// The https proxy points at the closed port, so the update request fails.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", Integer.toString(closedPort));
		VersionCheck check = Robolectric.buildActivity(VersionCheck.class).setup().get();
		assertEquals(DownloaderActivity.class.getName(), awaitStartedActivity(check).getComponent().getClassName());
		// The shipped value 4096 is kept.
		assertEquals("4096", StardomApplication.m_properties.get("Stardom-Data-SIZE-WVGA"));
	}

	@Test
	public void withoutExternalStorageTheCheckEndsOnExit() throws Exception
	{
		// Storage is left unmounted in this test.
		VersionCheck check = check(UpdateServer.DEFAULT_ROOT);
		AlertDialog dialog = awaitDialog("No external storage");
		assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		click(dialog);
		assertTrue(check.isFinishing());
		// On Exit, no further activity is started.
		assertEquals(null, shadowOf(check).getNextStartedActivity());
	}
}
