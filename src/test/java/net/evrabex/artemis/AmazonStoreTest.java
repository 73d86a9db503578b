package net.evrabex.artemis;

import static org.junit.Assert.assertTrue;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AmazonStoreTest extends GameTestBase {
	@Test
	public void purchasesFailUnlessPaidAndTheUserIdLeadsToPurchaseUpdates() {
		start();
		activity.setupAmazonInAppPurchase();

		MobiActivity.purchaseWithAmazon("coins", true);
		awaitEngine("nativeOnPurchaseFailed(unknown)");
		PurchasingManager.allowPurchase("coins", Receipt.ItemType.CONSUMABLE);
		MobiActivity.purchaseWithAmazon("coins", true);
		awaitEngine("nativeOnPurchaseFinished(coins)");

		PurchasingManager.initiateGetUserIdRequest();
		await(() -> ShadowLog.getLogsForTag("PurchasingManager").stream()
				.anyMatch(item -> item.msg.startsWith("initiatePurchaseUpdatesRequest(BEGINNING)")));
	}
}
