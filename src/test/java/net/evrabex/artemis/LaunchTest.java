/*
 * Starts the game once and checks what launching leaves behind: an EdgeApplication, a frame
 * holding the edit text before the GL surface view, and engine calls that pass the files directory
 * and density and resume the engine once.
 */
package net.evrabex.artemis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.evrabex.Edge.EdgeApplication;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends GameTestBase {
	@Test
	public void startsTheGameWithItsFrameAndEngine() {
		start();
		assertTrue(RuntimeEnvironment.getApplication() instanceof EdgeApplication);

		// Indexes 0 and 1 pin the order in which the frame's two views were added.
		FrameLayout frame = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(frame.getChildAt(0) instanceof Cocos2dxEditText);
		assertTrue(frame.getChildAt(1) instanceof GameGLSurfaceView);

		assertTrue(engine().contains("nativeSetFilesDir(" + activity.getFilesDir().getAbsolutePath() + ")"));
		assertTrue(engine().contains("nativeSetDisplayDpi(" + activity.getResources().getDisplayMetrics().densityDpi + ")"));
		assertEquals(1, count("nativeOnResume()"));
	}
}
