/*
 * Starts the game activity under Robolectric and drives its renderer, touch, gamepad, sensor and
 * asset paths directly. Each test checks the calls that reach the engine through the lines logged
 * under the engine tag. The renderer test pulls the platform renderer out of the view by
 * reflection and calls it as the GL thread would. Several assertions read only the last engine
 * lines, so they depend on what the earlier steps of the same test logged.
 */
package net.evrabex.artemis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

public class GameViewTest extends GameTestBase {
	@Test
	public void rendererStartsResizesAndPacesTheEngine() throws Exception {
		start();
		GameGLSurfaceView view = MobiActivity.mGLView;
		view.onSizeChanged(800, 480, 0, 0);
		// The platform's renderer, as the GL thread calls it.
		Field field = android.opengl.GLSurfaceView.class.getDeclaredField("mRenderer");
		field.setAccessible(true);
		android.opengl.GLSurfaceView.Renderer renderer = (android.opengl.GLSurfaceView.Renderer) field.get(view);
		// A proxy GL that answers glGetString and returns null for every other method.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> method.getName().equals("glGetString") ? "Test GL" : null);

		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 800, 480);
		// The first surface change initializes the engine with the surface size.
		assertTrue(engine().contains("nativeInit(800, 480)"));
		assertEquals("Test GL", GameViewRenderer.getRendererString());

		// Once the engine is initialized, a size change logs a resize instead.
		view.onSizeChanged(800, 400, 800, 480);
		assertTrue(engine().contains("nativeResize(800, 400)"));

		long begin = System.nanoTime();
		for (int i = 0; i < 4; i++) renderer.onDrawFrame(gl);
		// Four frames leave three gaps of about 16.7 ms at 60 fps; the bound allows 15 ms each, 45
		// ms in all.
		assertTrue("3 paced frames at 60 fps", System.nanoTime() - begin >= 3 * 15_000_000L);
		assertEquals(4, count("nativeRender()"));

		activity.mFrameLayout.removeView(view);
		// Removing the view detaches it, and GLSurfaceView then calls the renderer's onExit.
		assertTrue(lines("mobi-info").contains("GameViewRenderer onExit"));
	}

	@Test
	public void touchesReachTheEngineFirstPointerUnlessMultitouch() {
		start();
		GameGLSurfaceView view = MobiActivity.mGLView;
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 11, 21, 0));
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 12, 22, 0));
		// The second number is the MotionEvent action: 0 down, 1 up, 3 cancel.
		assertTrue(engine().containsAll(Arrays.asList("nativeTouch(0, 0, 10.0, 20.0)", "nativeTouch(0, 1, 11.0, 21.0)",
				"nativeTouch(0, 3, 12.0, 22.0)")));

		view.onTouchEvent(twoPointerMove());
		// Without multitouch the engine hears that two pointers are down but gets only the first
		// one's move.
		assertEquals(Arrays.asList("setTouchCount(2)", "nativeTouch(0, 2, 1.0, 2.0)"), last(2));
		MobiActivity.SetMultitouchEnabled(true);
		view.onTouchEvent(twoPointerMove());
		// With multitouch both pointers' moves are sent, in order.
		assertEquals(Arrays.asList("nativeTouch(0, 2, 1.0, 2.0)", "nativeTouch(1, 2, 3.0, 4.0)"), last(2));
	}

	@Test
	public void gamepadButtonsAndSticksReachTheEngine() {
		start();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		// The last argument is the pressed state: true on down, false on up.
		assertEquals(Arrays.asList("nativePressedEvent(-1, 1, true)", "nativePressedEvent(-1, 20, false)"), last(2));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// The volume key is not passed on; the last line is still the d-pad's.
		assertEquals("nativePressedEvent(-1, 20, false)", last(1).get(0));

		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		coords.setAxisValue(MotionEvent.AXIS_X, 0.5f);
		coords.setAxisValue(MotionEvent.AXIS_Y, 0.25f);
		coords.setAxisValue(MotionEvent.AXIS_HAT_Y, 1f);
		coords.setAxisValue(MotionEvent.AXIS_RTRIGGER, 0.75f);
		MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
		MotionEvent stick = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] { properties },
				new MotionEvent.PointerCoords[] { coords }, 0, 0, 1, 1, 3, 0, InputDevice.SOURCE_JOYSTICK, 0);
		assertTrue(activity.dispatchGenericMotionEvent(stick));
		// One dragged event per index 0 to 3: the stick with Y negated (0.25 gives -0.25), an
		// index with no axis set here that reads zero, the hat with HAT_Y 1 giving -1.00, and the
		// right trigger's 0.75.
		assertEquals(Arrays.asList("nativeDraggedEvent(3, 0, 0.50, -0.25)", "nativeDraggedEvent(3, 1, 0.00, -0.00)",
				"nativeDraggedEvent(3, 2, 0.00, -1.00)", "nativeDraggedEvent(3, 3, 0.00, 0.75)"), last(4));
	}

	@Test
	public void accelerometerEventsReachTheEngineUntilStopped() {
		start();
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadow = shadowOf(sensors);
		shadow.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

		MobiActivity.startAccelerometer();
		shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 1, 2, 3 }).build());
		// x, y and z reach the engine in order, logged to two decimals.
		assertTrue(engine().contains("nativeSetAcceleration(1.00, 2.00, 3.00)"));

		MobiActivity.stopAccelerometer();
		assertFalse(shadow.hasListener(activity));
	}

	@Test
	public void assetsAreCopiedAndDecodedForTheEngine() throws Exception {
		start();
		// The engine is asked for a buffer of the file's size, 8 bytes here.
		GameViewRenderer.getFileDataFromAssets(0, "./res/level.txt");
		assertEquals("nativeAllocateByteBuffer(0, 8)", last(1).get(0));

		CImageFileInfo image = GameViewRenderer.GetImageInfoFromAsset(0, "./res/icon.png");
		assertEquals(Arrays.asList(3, 2, 4), Arrays.asList(image.m_Width, image.m_Height, image.m_Bpp));
		// 3 wide by 2 high at 4 bytes per pixel gives 3 × 2 × 4 = 24 bytes.
		assertEquals("nativeAllocateByteBuffer(0, 24)", last(1).get(0));
		assertNull(GameViewRenderer.GetImageInfoFromAsset(0, "./res/missing.png"));

		byte[] png;
		try (InputStream in = activity.getAssets().open("res/icon.png")) {
			png = in.readAllBytes();
		}
		// With the flag true, the 3 by 2 icon comes back 2 by 2 and a 1 by 3 image comes back 1 by
		// 2.
		image = GameViewRenderer.GetImageInfoFromBuffer(0, png, true);
		assertEquals(Arrays.asList(2, 2), Arrays.asList(image.m_Width, image.m_Height));
		ByteArrayOutputStream thin = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(1, 3, BufferedImage.TYPE_INT_ARGB), "png", thin);
		image = GameViewRenderer.GetImageInfoFromBuffer(0, thin.toByteArray(), true);
		assertEquals(Arrays.asList(1, 2), Arrays.asList(image.m_Width, image.m_Height));
	}

	/**
	 * Pointer ids 0 and 1 at (1, 2) and (3, 4), the values that the multitouch assertions expect.
	 */
	private static MotionEvent twoPointerMove() {
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		properties[0].id = 0;
		properties[1].id = 1;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		coords[0].x = 1;
		coords[0].y = 2;
		coords[1].x = 3;
		coords[1].y = 4;
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * The engine's last n lines, in logging order; with fewer than n logged, subList throws.
	 */
	private static java.util.List<String> last(int n) {
		java.util.List<String> lines = engine();
		return lines.subList(lines.size() - n, lines.size());
	}
}
