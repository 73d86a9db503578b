/*
 * Stand-in for the Amazon in-app purchasing SDK (com.amazon.inapp.purchasing), a billing
 * service's client that no registry serves. See PurchasingManager.
 */
package com.amazon.inapp.purchasing;

/** Where a purchase updates request starts. */
public final class Offset {
	public static final Offset BEGINNING = new Offset("BEGINNING");

	private final String mValue;

	private Offset(String value) {
		mValue = value;
	}

	@Override
	public String toString() {
		return mValue;
	}
}
