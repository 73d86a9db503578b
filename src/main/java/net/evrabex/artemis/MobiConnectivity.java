/*
 * Reports whether the device is connected, using the application context.
 */
package net.evrabex.artemis;

public class MobiConnectivity{
	public static boolean isConnected(){
		return Connectivity.isConnected(MobiApplication.getInstance().getApplicationContext());
	}
};
