package net.evrabex.artemis;

import net.evrabex.Edge.BuildConfig;

/**
 * The build settings that the engine's Java side reads, taken from the application's BuildConfig.
 */
public final class MobiBuildConfig {
	/**
	 * Each field takes the BuildConfig field of the same name.
	 */
	public static final boolean DEBUG = BuildConfig.DEBUG;
	public static final int TARGET_VENDOR_ZPLAY = BuildConfig.TARGET_VENDOR_ZPLAY;
	public static final int TARGET_VENDOR_AMAZON = BuildConfig.TARGET_VENDOR_AMAZON;
	public static final int TARGET_VENDOR_GOOGLE = BuildConfig.TARGET_VENDOR_GOOGLE;
	public static final int TARGET_VENDOR = BuildConfig.TARGET_VENDOR;
}
