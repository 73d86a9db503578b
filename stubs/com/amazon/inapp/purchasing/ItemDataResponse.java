/*
 * Stand-in for the Amazon in-app purchasing SDK (com.amazon.inapp.purchasing), a billing
 * service's client that no registry serves. See PurchasingManager.
 */
package com.amazon.inapp.purchasing;

/** The answer to an item data request; this project makes none. */
public final class ItemDataResponse {
}
