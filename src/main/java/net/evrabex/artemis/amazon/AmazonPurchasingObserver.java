/*
 * Receives Amazon in-app purchasing callbacks for an Android activity and passes purchase results
 * to the game through static MobiActivity calls. When the SDK reports it is available, the
 * observer records whether it runs in production or sandbox mode. After a successful user-id
 * lookup, it stores the id and requests purchase updates from the start, then requests each
 * further page while the response says more remain. A successful or failed purchase reaches the
 * game with the receipt's SKU, or "unknown" if there is no receipt; invalid-SKU and
 * already-entitled results are only logged, and only in debug builds.
 */
package net.evrabex.artemis.amazon;

import android.app.Activity;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.GetUserIdResponse.GetUserIdRequestStatus;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import net.evrabex.artemis.MobiActivity;
import net.evrabex.artemis.MobiBuildConfig;

public class AmazonPurchasingObserver extends BasePurchasingObserver {
  private static final String TAG = "AmazonPurchasingObserver";

  /**
   * Set by onSDKAvailable to the inverse of the sandbox flag, and false until that call arrives.
   */
  private boolean rvsProductionMode = false;

  /**
   * Holds the id from the most recent successful user-id response; stays null until one arrives,
   * and a failed lookup leaves the previous value in place.
   */
  private String currentUserID = null;

  public AmazonPurchasingObserver(final Activity activity) {
    super(activity);
  }

  public void onSDKAvailable(final boolean isSandboxMode) {
    this.rvsProductionMode = !isSandboxMode;
  }

  @Override
  public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
    if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdRequestStatus.SUCCESSFUL) {
      this.currentUserID = getUserIdResponse.getUserId();

      // Only a successful lookup starts the updates chain, so if it fails, no purchase updates are
      // fetched.
      PurchasingManager.initiatePurchaseUpdatesRequest(getPersistedOffset());
    }
  }

  // Offsets are not persisted; purchase updates always start from the beginning.
  private Offset getPersistedOffset(){
    return Offset.BEGINNING;
  }

  @Override
  public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
  }

  @Override
  public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
    final PurchaseRequestStatus status = purchaseResponse.getPurchaseRequestStatus();
    // Fallback SKU for a response with no receipt, e.g. a FAILED response with a null receipt
    // sends "unknown" to the game.
    String sku = "unknown";
    if (status == PurchaseRequestStatus.SUCCESSFUL) {
      final Receipt receipt = purchaseResponse.getReceipt();
      if (receipt != null){
        sku = receipt.getSku();
      }

      if(MobiBuildConfig.DEBUG){
        Log.i(AmazonPurchasingObserver.TAG, "onPurchaseResponse SUCCESSFUL Sku:"+sku);
      }
      // Send signal to game that purchase was made
      MobiActivity.externCallNativeOnPurchaseFinished(sku);

    } else if (status == PurchaseRequestStatus.FAILED) {

      // Fail scenario
      final Receipt receipt = purchaseResponse.getReceipt();
      if (receipt != null){
        sku = receipt.getSku();
      }

      if(MobiBuildConfig.DEBUG){
        Log.i(AmazonPurchasingObserver.TAG, "onPurchaseResponse FAILED Sku:"+sku);
      }
      // Send signal to game that purchase failed
      MobiActivity.externCallNativeOnPurchaseFailed(sku);

    } else if (status == PurchaseRequestStatus.INVALID_SKU) {
      final Receipt receipt = purchaseResponse.getReceipt();
      if (receipt != null){
        sku = receipt.getSku();
      }
      if(MobiBuildConfig.DEBUG){
        Log.i(AmazonPurchasingObserver.TAG, "onPurchaseResponse INVALID_SKU Sku:"+sku);
      }

    } else if (status == PurchaseRequestStatus.ALREADY_ENTITLED) {
      final Receipt receipt = purchaseResponse.getReceipt();
      if (receipt != null){
        sku = receipt.getSku();
      }
      if(MobiBuildConfig.DEBUG){
        Log.i(AmazonPurchasingObserver.TAG, "onPurchaseResponse ALREADY_ENTITLED Sku:"+sku);
      }
    }
  }

  @Override
  public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
    // Revoked SKUs are logged before the status is checked, so they are logged even when the
    // request failed.
    for (final String sku : purchaseUpdatesResponse.getRevokedSkus()) {
      Log.v(AmazonPurchasingObserver.TAG, "Revoked Sku:"+sku);
    }

    switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
      case SUCCESSFUL:
        for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
          switch (receipt.getItemType()) {
            case ENTITLED:
              break;
            case CONSUMABLE:
              break;
            case SUBSCRIPTION:
              break;
          }
        }

        // Marks where the next page starts; it is used only when isMore is true, so the last page
        // ends the chain of requests.
        final Offset newOffset = purchaseUpdatesResponse.getOffset();

        // Request the next page of updates if there are more
        if (purchaseUpdatesResponse.isMore()) {
          Log.v(AmazonPurchasingObserver.TAG, "Initiating Another Purchase Updates with offset: " + newOffset.toString());
          PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
        }
        break;
      // A failed or unsupported request stops paging, and no retry is made.
      case FAILED:
        break;
      case NOT_SUPPORTED:
        break;
    }
  }
}
