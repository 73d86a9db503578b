package net.evrabex.artemis;

import android.content.Context;

/**
 * Keeps the context that the GL view was built with.
 */
public class Cocos2dxBitmap
{
	private static Context sContext;

	/**
	 * The field is static, so whatever context is passed stays reachable until the next call
	 * replaces it.
	 */
	public static void setContext(final Context context)
	{
		sContext = context;
	}
}
