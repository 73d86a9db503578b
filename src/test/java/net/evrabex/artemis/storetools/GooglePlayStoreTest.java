/*
 * Checks MobiActivity's Google Play purchases against a BillingServiceStandIn that
 * installPlayStore makes bindable. That service refuses every buy, and it only prices or lists
 * what a test records through setPrice and recordPurchase, so each test recorded there decides
 * what consuming can succeed on. Purchase results are fed to the activity's callbacks directly,
 * and the test then checks which engine calls follow.
 */
package net.evrabex.artemis.storetools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.BillingServiceStandIn;

import net.evrabex.artemis.GameTestBase;
import net.evrabex.artemis.MobiActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class GooglePlayStoreTest extends GameTestBase {
	private final BillingServiceStandIn store = new BillingServiceStandIn();

	/** Makes the stand-in reachable as the Play Store's billing service is on a device. */
	private void installPlayStore() {
		Application app = RuntimeEnvironment.getApplication();
		// The intent must carry the billing bind action and the com.android.vending package for
		// the activity's bind to resolve to this service.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = "BillingService";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "BillingService"), store);
	}

	/**
	 * Builds an owned purchase (purchaseState 0) whose payload, "consumable" or "restorable",
	 * decides how the activity treats it.
	 */
	private static Purchase purchase(String sku, String payload, String token) throws Exception {
		return new Purchase("inapp", "{\"productId\":\"" + sku + "\",\"purchaseState\":0,\"developerPayload\":\""
				+ payload + "\",\"purchaseToken\":\"" + token + "\"}");
	}

	@Test
	public void withoutThePlayStoreAPurchaseFails() {
		start();
		// No service is installed, so the purchase fails for its own SKU and the alert reads "Not
		// connected".
		MobiActivity.purchase("gems", true);
		awaitEngine("nativeOnPurchaseFailed(gems)");
		assertEquals("Not connected", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void unpaidStoreRefusesBuysAndUnsignedPurchasesButGivesPrices() {
		installPlayStore();
		start();
		MobiActivity.purchase("gems", true);
		// The service answers the buy with an error code, and the failure reaches the engine as
		// "unknown".
		awaitEngine("nativeOnPurchaseFailed(unknown)");

		store.setPrice("gems", "$0.99");
		store.recordPurchase("sword", "restorable");
		MobiActivity.addproductID("gems");
		MobiActivity.verifyPurchaseAtInit();
		// The price arrives asynchronously, so the test polls until getSkuPrice returns "$0.99".
		await(() -> MobiActivity.getSkuPrice("gems").equals("$0.99"));
		// The recorded sword purchase is listed with an empty signature and is expected neither in
		// the inventory nor restored.
		assertTrue(MobiActivity.getInventory().getAllPurchases().isEmpty());
		assertFalse(engine().contains("nativeRestoreNonConsumable(sword)"));

		controller.pause().stop().destroy();
		// Destroying the activity must unbind its one billing connection.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void paidConsumableIsConsumedThenFinishedAndRestorableFinishedAtOnce() throws Exception {
		installPlayStore();
		start();
		IabResult paid = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Success");
		// The gems token is recorded with the service, so consuming it succeeds before the engine
		// hears it finished.
		activity.onIabPurchaseFinished(paid, purchase("gems", "consumable", store.recordPurchase("gems", "consumable")));
		awaitEngine("nativeOnPurchaseFinished(gems)");
		activity.onIabPurchaseFinished(paid, purchase("sword", "restorable", "t"));
		// A restorable is finished at once, with no consume, so no wait is needed.
		assertTrue(engine().contains("nativeOnPurchaseFinished(sword)"));

		// Consuming what the store does not own fails.
		activity.onIabPurchaseFinished(paid, purchase("coins", "consumable", "unknown-token"));
		// "unknown-token" is not recorded, so consumePurchase answers not owned and the engine
		// hears a failure.
		awaitEngine("nativeOnPurchaseFailed(coins)");
	}

	@Test
	public void inventoryRestoresRestorablesAndFinishesUnconsumedConsumables() throws Exception {
		installPlayStore();
		start();
		Inventory inv = new Inventory();
		inv.addPurchase(purchase("sword", "restorable", "t1"));
		inv.addPurchase(purchase("gems", "consumable", store.recordPurchase("gems", "consumable")));
		// From one inventory, the restorable sword is restored but never finished, while the
		// consumable gems are consumed and then finished.
		activity.onQueryInventoryFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "ok"), inv);
		assertTrue(engine().contains("nativeRestoreNonConsumable(sword)"));
		awaitEngine("nativeOnPurchaseFinished(gems)");
		assertFalse(engine().contains("nativeOnPurchaseFinished(sword)"));
	}
}
