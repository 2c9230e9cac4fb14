/*
 * Tests Blammo's in-app purchase flow under Robolectric for the Google and Amazon markets. Each
 * test starts the game through Host.startGame, with purchases marked paid or owned beforehand in
 * InAppBillingService or PurchasingManager. The tests then check three things: the engine calls
 * captured as printed text by Host.printed, the billing log lines found by logged, and the
 * contents of Blammo.pendingTransactions rendered by pending. Pending entries are strings of a
 * token and a sku joined by a space.
 */
package com.nordanix.blammo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.InAppBillingService;
import com.nordanix.stardom.StardomApplication;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest
{
	/**
	 * True only when some log line under the tag equals line exactly.
	 */
	private static boolean logged(String tag, String line)
	{
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.equals(line))
				return true;
		return false;
	}

	private static String pending()
	{
		return Blammo.pendingTransactions.toString();
	}

	@Test
	public void refusedGooglePurchaseDismissesTheWaitOnTheNextTick() throws Exception
	{
		Host.startGame();
		assertTrue(Blammo.isBillingSupported());
		// This sku is not marked paid, so makePurchase answers false and the state becomes user
		// cancelled.
		assertFalse(Blammo.makePurchase("com.nordanix.stardom.unpaid", 3));
		assertEquals(Blammo.PURCHASING_STATE_PURCHASE_USER_CANCELLED, Blammo.m_purchasingState);
		// The wait is dismissed on the next iapTick rather than at once, and that tick resets the
		// state to none; startsWith allows further output to follow.
		assertTrue(Host.printed(() -> {
			Blammo.iapTick();
			return null;
		}).startsWith("engine: dismissPleaseWait()\n"));
		assertEquals(Blammo.PURCHASING_STATE_NONE, Blammo.m_purchasingState);
	}

	@Test
	public void paidGooglePurchasesReachTheEngineUpperCasedAndAreConsumed() throws Exception
	{
		final Blammo game = Host.startGame().get();
		// Two purchases in one game: each result carries its own sku and payload.
		String[][] purchases = { { "com.nordanix.stardom.gold_pack", "7", "com.nordanix.stardom.GOLD_PACK" },
				{ "coins.big", "42", "coins.BIG" } };
		for (String[] purchase : purchases)
		{
			InAppBillingService.markPaid(purchase[0]);
			assertTrue(Blammo.makePurchase(purchase[0], Integer.parseInt(purchase[1])));
			final ShadowActivity.IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
			// 1001 is the request code the purchase screen is started with.
			assertEquals(1001, screen.requestCode);
			JSONObject data = new JSONObject(screen.intent.getStringExtra("INAPP_PURCHASE_DATA"));
			// The payload given to makePurchase comes back as developerPayload in the purchase
			// data.
			assertEquals(purchase[1], data.getString("developerPayload"));
			String engine = Host.printed(() -> {
				// The screen's own intent is handed back as the result data because it carries
				// INAPP_PURCHASE_DATA.
				shadowOf(game).receiveResult(screen.intent, Activity.RESULT_OK, screen.intent);
				return null;
			});
			assertEquals("engine: onPurchaseResponse(true, " + purchase[2] + ") -> true\n", engine);
			// After the engine accepts the purchase, it is consumed by its purchase token.
			assertTrue(logged("InAppBillingService", "consume " + data.getString("purchaseToken") + ": " + purchase[0]));
		}
	}

	@Test
	public void purchaseQueryTurnsOwnedGoogleItemsIntoPendingTransactions() throws Exception
	{
		// addOwned returns the new token; because the item is owned before the game starts, the
		// start-up query finds it.
		String token = InAppBillingService.addOwned("com.nordanix.stardom.gems");
		Host.startGame();
		assertEquals("[" + token + " com.nordanix.stardom.gems]", pending());
		assertTrue(logged("InAppBillingService", "consume " + token + ": com.nordanix.stardom.gems"));
	}

	@Test
	public void amazonPurchasesAndRestoreGoThroughItsObserver() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Set before startGame so that the game picks AmazonIAP.
		Blammo.m_marketType = Blammo.MARKET_TYPE_AMAZON;
		Host.startGame();
		assertTrue(Blammo.iapInstance instanceof AmazonIAP);
		assertTrue(Blammo.isBillingSupported());

		for (String sku : new String[] { "gold", "silver", "bronze" })
		{
			PurchasingManager.markPaid(sku);
			assertTrue(Blammo.makePurchase(sku, 0));
		}
		// The observer's answers are queued on the main looper; idling delivers them.
		shadowOf(Looper.getMainLooper()).idle();
		// \S+ matches the receipt tokens, which are not known here; the order follows the order of
		// the purchases.
		assertTrue(pending().matches("\\[\\S+ gold, \\S+ silver, \\S+ bronze\\]"));
		assertEquals("engine: dismissPleaseWait()\n", Host.printed(() -> {
			// An unpaid sku only dismisses the wait and adds nothing.
			Blammo.makePurchase("unpaid", 0);
			shadowOf(Looper.getMainLooper()).idle();
			return null;
		}));

		// Cleared so that only the restore can fill the list again.
		Blammo.pendingTransactions.clear();
		Blammo.restorePurchases();
		shadowOf(Looper.getMainLooper()).idle();
		// Restore reads pages: 2 receipts from offset 0, then 1 from offset 2, so the next page is
		// requested while more follow.
		assertTrue(logged("PurchasingManager", "purchase updates from 0: 2 receipts"));
		assertTrue(logged("PurchasingManager", "purchase updates from 2: 1 receipts"));
		assertTrue(pending().matches("\\[\\S+ gold, \\S+ silver, \\S+ bronze\\]"));
	}

	@Test
	public void pendingTransactionsAreKeptEncryptedAndAwardedThroughTheEngine() throws Exception
	{
		Host.startGame();
		Blammo.addPendingTransaction("tok1 com.nordanix.stardom.gold");
		// This entry has no space and so no sku; the reload below does not bring it back.
		Blammo.addPendingTransaction("token-without-sku");
		File file = new File(StardomApplication.instance.getFilesDir(), Blammo.IAP_FILENAME);
		// Read as ISO-8859-1, one char per byte, the file does not contain the token in plain
		// text.
		assertFalse(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("tok1"));

		// Clearing the loaded flag makes loadIAPFile read the file again.
		Blammo.m_IAPfileIsloaded = false;
		Blammo.loadIAPFile(false);
		assertEquals("[tok1 com.nordanix.stardom.gold]", pending());

		String engine = Host.printed(() -> {
			Blammo.iapTick();
			return null;
		});
		assertEquals("engine: awardAsyncPurchase(com.nordanix.stardom.GOLD) -> true\n"
				+ "engine: notifyAsyncAwarded(true)\n", engine.replaceAll("---- In IAPTick \\d+\n", ""));
		assertEquals("[]", pending());
		// Once the award is made, both the list and the file are empty.
		assertEquals(0, file.length());
	}
}
