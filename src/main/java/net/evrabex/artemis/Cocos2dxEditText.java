package net.evrabex.artemis;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * The hidden edit text that the soft keyboard types into; leaving it with back gives the focus
 * back to the GL view.
 */
public class Cocos2dxEditText extends EditText
{
	private GameGLSurfaceView mGameGLSurfaceView;

	public Cocos2dxEditText(final Context context)
	{
		super(context);
	}

	public void setGameGLSurfaceView(final GameGLSurfaceView view)
	{
		mGameGLSurfaceView = view;
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		// The superclass sees every key first. Back is then answered true once the GL view has
		// taken the focus, so the event goes no further.
		final boolean handled = super.onKeyDown(keyCode, event);
		// Before a GL view is set, back behaves as it does in a plain EditText.
		if (keyCode == KeyEvent.KEYCODE_BACK && mGameGLSurfaceView != null) {
			mGameGLSurfaceView.requestFocus();
			return true;
		}
		return handled;
	}
}
