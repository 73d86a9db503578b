package net.evrabex.artemis;

import android.content.Context;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The platform's GL view, with the renderer that the engine's views are written for: the surface
 * is created with the chosen config's info, and the renderer hears when the view is detached.
 */
public class GLSurfaceView extends android.opengl.GLSurfaceView
{
	/**
	 * This class forwards the first three calls from the platform renderer and calls onExit after
	 * detach. It never calls logLastSwapDuration itself.
	 */
	public interface Renderer
	{
		void onSurfaceCreated(GL10 gl, EglConfigInfo config);
		void onSurfaceChanged(GL10 gl, int width, int height);
		void onDrawFrame(GL10 gl);
		void logLastSwapDuration(long nanoTimeBeforeEglSwap, long nanoTimeAfterEglSwap);
		void onExit();
	}

	/** The EGL config that the surface was created with. */
	public static class EglConfigInfo
	{
		public final EGLConfig config;

		EglConfigInfo(EGLConfig config) {
			this.config = config;
		}
	}

	private Renderer mRenderer;

	public GLSurfaceView(Context context)
	{
		super(context);
	}

	/**
	 * The platform setRenderer may be called only once per view and before it is attached.
	 * mRenderer is kept so onExit can reach it.
	 */
	public void setRenderer(final Renderer renderer)
	{
		mRenderer = renderer;
		super.setRenderer(new android.opengl.GLSurfaceView.Renderer() {
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				renderer.onSurfaceCreated(gl, new EglConfigInfo(config));
			}

			public void onSurfaceChanged(GL10 gl, int width, int height) {
				renderer.onSurfaceChanged(gl, width, height);
			}

			public void onDrawFrame(GL10 gl) {
				renderer.onDrawFrame(gl);
			}
		});
	}

	/** Exact red, green, blue and alpha sizes, with at least the given depth and stencil. */
	public void setEGLConfigChooserStrict(int red, int green, int blue, int alpha, int depth, int stencil)
	{
		setEGLConfigChooser(red, green, blue, alpha, depth, stencil);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// The GL thread ends here.
		super.onDetachedFromWindow();
		// The platform detach waits for the GL thread to exit, so onExit runs on the UI thread
		// with no GL context. Don't make GL calls in it.
		if (mRenderer != null) mRenderer.onExit();
	}
}
