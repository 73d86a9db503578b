/*
 * Answers whether the active network is connected; having no active network at all counts as not
 * connected.
 */
package net.evrabex.artemis;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state queries (needs ACCESS_NETWORK_STATE).
 */
public class Connectivity
{
	public static boolean isConnected(Context context)
	{
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
