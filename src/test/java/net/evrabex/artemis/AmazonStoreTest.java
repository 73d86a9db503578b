/*
 * Checks the Amazon purchase path: buying a product that was not allowed fails as unknown, buying
 * one that was allowed finishes, and a user id request leads on to a purchase updates request from
 * the beginning.
 */
package net.evrabex.artemis;

import static org.junit.Assert.assertTrue;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import org.junit.Test;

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
		await(() -> lines("PurchasingManager").stream().anyMatch(line -> line.startsWith("initiatePurchaseUpdatesRequest(BEGINNING)")));
	}
}
