/*
 * Turns each change in the edit text into the smallest edit the engine can replay. It keeps the
 * text last seen and finds how far the new text agrees with it from the start. It then sends one
 * backward delete for each old character past that point and inserts the new tail. Until
 * setOriginText seeds the kept text it is empty, so the first change is sent as one insert of the
 * whole text.
 */
package net.evrabex.artemis;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Hands what the user types in the edit text on to the engine, as inserted text and backward
 * deletes, and closes the keyboard on the done action.
 */
public class Cocos2dxTextInputWraper implements TextWatcher, TextView.OnEditorActionListener
{
	private final GameGLSurfaceView mGameGLSurfaceView;
	private String mText = "";

	public Cocos2dxTextInputWraper(final GameGLSurfaceView view)
	{
		mGameGLSurfaceView = view;
	}

	public void setOriginText(final String text)
	{
		mText = text != null ? text : "";
	}

	@Override
	public void afterTextChanged(final Editable s)
	{
		final String text = s.toString();
		int common = 0;
		// Example: kept "cart", new "care" stops at common 3, so one delete removes "t" and "e" is
		// inserted.
		while (common < mText.length() && common < text.length() && mText.charAt(common) == text.charAt(common)) {
			common++;
		}
		for (int i = common; i < mText.length(); i++) {
			mGameGLSurfaceView.deleteBackward();
		}
		if (common < text.length()) {
			mGameGLSurfaceView.insertText(text.substring(common));
		}
		mText = text;
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
	{
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
	{
	}

	@Override
	public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
	{
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			GameGLSurfaceView.closeIMEKeyboard();
		}
		// The done action closes the keyboard but still reports false, leaving the action to the
		// edit text's default handling.
		return false;
	}
}
