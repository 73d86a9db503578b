package net.evrabex.artemis;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;

public class TextInputTest extends GameTestBase {
	@Test
	public void typedTextReachesTheEngineAndDoneGivesTheFocusBack() {
		start();
		GameGLSurfaceView view = MobiActivity.mGLView;
		Cocos2dxEditText edit = view.getCocos2dxEditText();

		GameGLSurfaceView.openIMEKeyboard();
		await(edit::hasFocus);
		// Whatever the engine seeded the edit text with; later text is compared on top of it.
		String seeded = edit.getText().toString();

		edit.append("hi");
		awaitEngine("nativeInsertText(hi)");
		edit.getText().delete(edit.length() - 1, edit.length());
		awaitEngine("nativeDeleteBackward()");

		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		await(view::hasFocus);

		// The engine now holds what the edit text showed, and seeds the next keyboard with it.
		GameGLSurfaceView.openIMEKeyboard();
		// After "hi" and one delete, the engine holds the seed plus "h" and hands it back to the
		// new keyboard.
		await(() -> edit.getText().toString().equals(seeded + "h") && edit.hasFocus());
		// Leaving the edit text with back also gives the focus back.
		edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(view.hasFocus());
	}
}
