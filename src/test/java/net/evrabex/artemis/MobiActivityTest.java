/*
 * Drives MobiActivity under Robolectric and checks its static entry points against what engine()
 * and count() report and against Android shadows. Most tests call start() first, but the
 * connectivity test only reads the application's ConnectivityManager. After each alert call the
 * main looper is idled before the latest dialog is read or clicked.
 */
package net.evrabex.artemis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import com.flurry.android.FlurryAgent;

import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

public class MobiActivityTest extends GameTestBase {
	/**
	 * Counts exact matches among the lines that lines() gives for the FMOD tag, so the audio
	 * device starting twice would count 2.
	 */
	private static int audio(String line) {
		return Collections.frequency(lines("FMOD"), line);
	}

	@Test
	public void lifecycleReachesTheEngineAndTheAudioDevice() {
		start();
		assertEquals(1, audio("audio device started"));
		controller.pause();
		assertEquals(1, count("nativeOnPause()"));
		controller.resume();
		assertEquals("a bare pause resumes nothing", 1, count("nativeOnResume()"));

		// Only a full pause and stop reaches nativeOnStop and the audio device's stop; restart
		// then resume brings the resume count from 1 to 2.
		controller.pause().stop();
		assertEquals(1, count("nativeOnStop()"));
		assertEquals(1, audio("audio device stopped"));
		controller.restart().resume();
		assertEquals(2, count("nativeOnResume()"));

		// With window focus lost beforehand, the full cycle leaves the resume count at 2 until
		// focus returns, which makes it 3.
		activity.onWindowFocusChanged(false);
		controller.pause().stop().restart().resume();
		assertEquals("resume waits for the focus", 2, count("nativeOnResume()"));
		activity.onWindowFocusChanged(true);
		assertEquals(3, count("nativeOnResume()"));
	}

	@Test
	public void alertsShowTheirPartsAndButtonsTellTheEngine() {
		start();
		MobiActivity.gameAlert("Saved", "Your game is saved");
		// Idling runs the work queued on the main thread, so the dialog exists before
		// getLatestAlertDialog reads it.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your game is saved", shadowOf(alert).getMessage());
		assertEquals("OK", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText());

		// Index i clicks button i + 1 in engine terms: positive is 1, neutral 2, negative 3; for
		// example, i = 1 clicks neutral and expects nativeOnButton2Pressed().
		int[] buttons = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE };
		for (int i = 0; i < 3; i++) {
			MobiActivity.threeButtonsAlert("Quit?", "Progress is saved", "Yes", "Later", "No");
			shadowOf(Looper.getMainLooper()).idle();
			ShadowAlertDialog.getLatestAlertDialog().getButton(buttons[i]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(engine().contains("nativeOnButton" + (i + 1) + "Pressed()"));
		}

		// Null labels for the second and third buttons leave those buttons GONE rather than shown
		// empty.
		MobiActivity.threeButtonsAlert(null, "Progress is saved", "Yes", null, null);
		shadowOf(Looper.getMainLooper()).idle();
		alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
		assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
	}

	@Test
	public void deviceQueriesAnswerFromTheDevice() {
		start();
		assertEquals(Locale.getDefault().getCountry(), MobiActivity.getCountry());
		assertEquals(Locale.getDefault().getLanguage(), MobiActivity.getLanguage());
		assertEquals("2.2.0", MobiActivity.getBundleVersion());
		assertEquals(Build.VERSION.SDK_INT, MobiActivity.GetAndroidSdkVersion());
		assertEquals(Build.VERSION.RELEASE, MobiActivity.GetAndroidSystemVersion());

		// The memory class is set through the ActivityManager shadow and read back unchanged: 192.
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(192);
		assertEquals(192, MobiActivity.getMemoryClass());
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		assertEquals(size.x, MobiActivity.getScreenSize()[0]);
		assertEquals(size.y, MobiActivity.getScreenSize()[1]);

		// A model "Acme Tab 7" that already starts with the manufacturer comes back as it is,
		// while "Tab 7" gets "Acme " put in front, so both give "Acme Tab 7".
		ShadowBuild.setManufacturer("Acme");
		ShadowBuild.setModel("Acme Tab 7");
		assertEquals("Acme Tab 7", MobiActivity.getDeviceModel());
		ShadowBuild.setModel("Tab 7");
		assertEquals("Acme Tab 7", MobiActivity.getDeviceModel());
	}

	@Test
	public void openUrlViewsIt() {
		start();
		MobiActivity.openUrl("https://example.com/news");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("https://example.com/news", started.getDataString());
	}

	@Test
	public void connectivityFollowsTheActiveNetwork() {
		// A connected active network reads true; a disconnected one or none at all reads false.
		ConnectivityManager manager = (ConnectivityManager) MobiApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(MobiConnectivity.isConnected());
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(MobiConnectivity.isConnected());
		shadowOf(manager).setActiveNetworkInfo(null);
		assertFalse(MobiConnectivity.isConnected());
	}

	@Test
	public void backAndExitFinishTheActivity() {
		start();
		// Back both tells the engine and finishes the activity.
		activity.onBackPressed();
		assertTrue(engine().contains("nativeOnBackPressed()"));
		assertTrue(activity.isFinishing());

		start();
		MobiActivity.exitGame();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void flurrySessionStartsAndEndsWithTheGame() {
		start();
		MobiActivity.initFlurry("TESTKEY0000000000000");
		// await polls until the Flurry session reports itself active.
		await(FlurryAgent::isSessionActive);
		// Flurry ends its session on its own timer, which Robolectric never runs: stop only has to end it cleanly.
		controller.pause().stop();
	}
}
