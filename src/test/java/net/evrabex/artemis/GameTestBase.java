package net.evrabex.artemis;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.evrabex.Edge.EdgeActivity;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Starts the game as the device does and reads what reached the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
	protected ActivityController<EdgeActivity> controller;
	protected EdgeActivity activity;

	protected EdgeActivity start() {
		// setup() drives the activity through create, start, resume and visible, as a device
		// launch does.
		controller = Robolectric.buildActivity(EdgeActivity.class).setup();
		activity = controller.get();
		return activity;
	}

	/** What was logged under the tag, in order. */
	public static List<String> lines(String tag) {
		List<String> lines = new ArrayList<String>();
		// ShadowLog keeps every message logged under the tag during the test.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) lines.add(item.msg);
		return lines;
	}

	/** The engine's lines, in order. */
	public static List<String> engine() {
		return lines("engine");
	}

	/**
	 * Counts exact matches among the engine lines.
	 */
	public static int count(String line) {
		return Collections.frequency(engine(), line);
	}

	/** Runs the main looper, while other threads work, until the condition holds. */
	public static void await(BooleanSupplier condition) {
		// At most 500 rounds of 10 ms, about 5 seconds, before the assert fails.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			// Idling the main looper runs callbacks that other threads posted to it.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("timed out; engine lines: " + engine(), condition.getAsBoolean());
	}

	public static void awaitEngine(final String line) {
		await(() -> engine().contains(line));
	}

	/** One process holds one application: the next test's must register its callbacks again. */
	@After
	public void forgetApplication() {
		ReflectionHelpers.setStaticField(MobiApplication.class, "mInstance", null);
	}
}
