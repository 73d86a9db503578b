/*
 * Stand-in for FMOD's audio device, which is not served by any registry and drives the device's
 * audio output. It only logs, under the tag "FMOD", whether it runs.
 */
package org.fmod;

import android.util.Log;

public class FMODAudioDevice {
	private boolean mRunning;

	public synchronized void start() {
		mRunning = true;
		Log.i("FMOD", "audio device started");
	}

	public synchronized void stop() {
		if (mRunning) Log.i("FMOD", "audio device stopped");
		mRunning = false;
	}
}
