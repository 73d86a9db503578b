/*
 * Hosts the game's GL rendering surface and bridges it to native code: the constructor asks native
 * for the GL version, configures the surface, attaches the renderer and registers itself with
 * native. Touches become nativeTouch calls, limited to the first pointer unless multitouch is
 * enabled. Static openIMEKeyboard and closeIMEKeyboard post messages to a Handler that drives the
 * attached Cocos2dxEditText, while typed text returns to native through insertText and
 * deleteBackward. Static fields hold the most recently constructed view, its handler and its text
 * wrapper, so the static calls need a view to be constructed first.
 */
package net.evrabex.artemis;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

class GameGLSurfaceView extends GLSurfaceView 
{
	public   void SetMultitouchEnabled(boolean val) {m_MultitouchEnabled = val;}
	
	/**
	 * Last constructed view; the static keyboard methods and the handler read it, so a second
	 * instance replaces the first.
	 */
	private static GameGLSurfaceView  mGameGLSurfaceView;
	private static final int HANDLER_OPEN_IME_KEYBOARD			= 2;
	private static final int HANDLER_CLOSE_IME_KEYBOARD		= 3;
	private static Cocos2dxTextInputWraper sCocos2dxTextInputWraper;
	private Cocos2dxEditText	mCocos2dxEditText;
	private static Handler sHandler;

	GameViewRenderer  mRenderer               = new GameViewRenderer();
	/**
	 * While false, move and cancel report only pointer index 0 and secondary pointer-down events
	 * are dropped.
	 */
	private boolean   m_MultitouchEnabled     = false;
	/**
	 * Defaults to 1; only a value above 1 changes the context client version, so 2 calls
	 * setEGLContextClientVersion(2) and 1 leaves the default.
	 */
	static int        openGLVersion           = 1;
	
	private static native void nativeDeleteBackward();
	private static native String nativeGetContentText();
	private static native void nativeInsertText(final String text);
	private static native void nativePause();
	private static native void nativeSetRequestRenderCallback(GameGLSurfaceView gameSurfView);
	private static native void setTouchCount(int numb);
	private static native void nativeTouch(int point_ID, int action, float x, float y);
	private static native void nativeGetOpenGLVersion();

	/**
	 * Called from native code during construction, so the value must be set before the constructor
	 * reads it.
	 */
	public static void setOpenGLVersion(int version)
	{
		if (MobiBuildConfig.DEBUG) Log.e("Evrabex", "Setting OpenGL ES Version: " + version);
		openGLVersion = version;
	}
	
	public GameGLSurfaceView(Context context, boolean use32bits)
	{
		super( context );

		nativeGetOpenGLVersion();
		
		// Only when use32bits is set; otherwise the default chooser is kept.
		if (use32bits) setEGLConfigChooserStrict(8, 8, 8, 0, 16, 0);
		if (openGLVersion > 1) setEGLContextClientVersion(openGLVersion);
		setPreserveEGLContextOnPause(true);
		setDebugFlags(0);
		setRenderer ( mRenderer );
		nativeSetRequestRenderCallback( this );
		
		Cocos2dxBitmap.setContext(context);

		mGameGLSurfaceView = this;
		
		
		this.setFocusableInTouchMode(true);
		sCocos2dxTextInputWraper = new Cocos2dxTextInputWraper(this);
		// Built without an explicit Looper, so messages are handled on the thread that constructed
		// the view, whichever thread posts them.
		sHandler = new Handler()
		{
			public void handleMessage(Message msg) 
			{
				switch(msg.what)
				{
					case HANDLER_OPEN_IME_KEYBOARD:
						// Nothing happens unless an edit text is attached and accepts focus.
						if (mCocos2dxEditText != null && mCocos2dxEditText.requestFocus()) 
						{
							// The wrapper is detached while the field is cleared and seeded so
							// these programmatic changes are not reported to it as user edits, and
							// it is reattached only after setOriginText records the seeded text as
							// its baseline.
							mCocos2dxEditText.removeTextChangedListener(sCocos2dxTextInputWraper);
							mCocos2dxEditText.setText("");
							final String text = (String) msg.obj;
							mCocos2dxEditText.append(text);
							sCocos2dxTextInputWraper.setOriginText(text);
							mCocos2dxEditText.addTextChangedListener(sCocos2dxTextInputWraper);
							
							final InputMethodManager imm = (InputMethodManager) mGameGLSurfaceView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(mCocos2dxEditText, 0);

							Log.d("GLSurfaceView", "showSoftInput");
						}
						break;
			
					case HANDLER_CLOSE_IME_KEYBOARD:
						if (mCocos2dxEditText != null) 
						{
							mCocos2dxEditText.removeTextChangedListener(sCocos2dxTextInputWraper);
							final InputMethodManager imm = (InputMethodManager) mGameGLSurfaceView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(mCocos2dxEditText.getWindowToken(), 0);
							// Focus returns to the surface so it receives input again after the
							// keyboard is hidden.
							GameGLSurfaceView.this.requestFocus();
							Log.d("GLSurfaceView", "HideSoftInput");
						}
						break;

					default:
						break;
				}
			}
		};		
	}
	
	
	// ===========================================================
	// Methods
	// ===========================================================

	public static void openIMEKeyboard() 
	{
		// Reads the static view and handler, so calling before any view is constructed fails; the
		// current native text travels in msg.obj to seed the edit field.
		final Message msg = new Message();
		msg.what = HANDLER_OPEN_IME_KEYBOARD;
		msg.obj = mGameGLSurfaceView.getContentText();
		sHandler.sendMessage(msg);
	}

	public static void closeIMEKeyboard() 
	{
		final Message msg = new Message();
		msg.what = HANDLER_CLOSE_IME_KEYBOARD;
		sHandler.sendMessage(msg);
	}

	public void insertText(final String pText) 
	{
		// The native text call is handed to queueEvent rather than run on the caller's thread.
		this.queueEvent(new Runnable() 
        {
            public void run() 
            {
            	nativeInsertText(pText);
            }
        });
	}
	
	public void deleteBackward() 
	{
		this.queueEvent(new Runnable() 
        {
            public void run() 
            {
            	nativeDeleteBackward();
            }
        });
	}

	private String getContentText() 
	{
		return nativeGetContentText();
	}

	public Cocos2dxEditText getCocos2dxEditText() {
		return this.mCocos2dxEditText;
	}

	public void setCocos2dxEditText(final Cocos2dxEditText pCocos2dxEditText) 
	{
		this.mCocos2dxEditText = pCocos2dxEditText;
		// A null edit text is stored but not wired; wiring gives the editor its action listener
		// and a back-reference to this view.
		if (this.mCocos2dxEditText != null && sCocos2dxTextInputWraper != null) 
		{
			this.mCocos2dxEditText.setOnEditorActionListener(sCocos2dxTextInputWraper);
			this.mCocos2dxEditText.setGameGLSurfaceView(this);
			this.requestFocus();
		}
	}
	
	public void ExternalRequestRender()
	{
		if (MobiBuildConfig.DEBUG) Log.v("requestRender()", "requested...");
		requestRender();
	}
	
	
	//perform a garbage collection then call sleep
	public void GarbageCollector ( int sleep_delay )
	{
		java.lang.System.gc() ;
		// Exceptions from sleep, such as an interrupt or a negative delay, are swallowed, so the
		// method always returns normally.
		try { Thread.sleep(sleep_delay) ; } catch(Exception e) {}
	}
	

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		if (MobiBuildConfig.DEBUG) Log.v("GameGLSurfaceView", "OnSizeChanged("+w+","+h+","+oldw+","+oldh+")");
		// Only a height change reaches the renderer: 800x480 to 480x800 is forwarded, while
		// 800x480 to 1024x480 is not.
		if (oldh != h)
		{
			mRenderer.SetSurfaceSize(w, h);
		}
	}
	@Override 
	public boolean onTouchEvent ( MotionEvent event ) 
	{
		final int N = event.getPointerCount() ;
		// The native side gets the current pointer count before every dispatch, including for
		// actions ignored below.
		setTouchCount ( N ) ;
		// Masking keeps the low action bits, so a second finger going down (0x0105) is handled as
		// ACTION_POINTER_DOWN (0x05).
		final int action = event.getAction() & MotionEvent.ACTION_MASK;
		switch ( action ) 
		{
			case MotionEvent.ACTION_DOWN :
				                     {
				                    	 final int id = event.getPointerId(0) ;
				                    	 final float x = event.getX ( 0 ) , y = event.getY ( 0 ) ;
				                        nativeTouch( id , MotionEvent.ACTION_DOWN , x , y ) ;
				                    }
				                     break ;
			case MotionEvent.ACTION_MOVE :
				                      {
				                    	 // only the first pointer unless multitouch is enabled
				                    	 int nb_pointer = 1;
				                    	 if (m_MultitouchEnabled) nb_pointer = N;
                                           for (int id = 0; id < nb_pointer; id++)
                                           {
	                                    		nativeTouch( event.getPointerId(id) , MotionEvent.ACTION_MOVE , event.getX ( id ) , event.getY ( id ) ) ;
                                           }
				                      }
				                     break ;
			case MotionEvent.ACTION_CANCEL :
				                      {
				                    	 int nb_pointer = 1;
				                    	 if (m_MultitouchEnabled) nb_pointer = N;
                                           for (int id = 0; id < nb_pointer; id++)
                                           {
	                                    		nativeTouch( event.getPointerId(id) , MotionEvent.ACTION_CANCEL , event.getX ( id ) , event.getY ( id ) ) ;
                                           }
				                      }
				                     break ;
			case MotionEvent.ACTION_UP :
				                     {
					                     final int id = event.getPointerId(0) ;
					                     final float x = event.getX ( 0 ) , y = event.getY ( 0 ) ;
					                     nativeTouch( id , MotionEvent.ACTION_UP , x , y ) ;
				                     }
				                     break ;
			case MotionEvent.ACTION_POINTER_DOWN: 
				                     if (m_MultitouchEnabled){
					                     // The high byte holds the pointer index: for 0x0105 the
					                     // shift gives index 1, which is mapped to its stable
					                     // pointer id before being reported to native as a plain
					                     // ACTION_DOWN.
					                     final int indexPointerDown = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
					                     final int idPointerDown = event.getPointerId(indexPointerDown);
					                     final float xPointerDown = event.getX(indexPointerDown);
					                     final float yPointerDown = event.getY(indexPointerDown);
					                     nativeTouch( idPointerDown , MotionEvent.ACTION_DOWN , xPointerDown , yPointerDown ) ;
				                     }
				                     break;
			case MotionEvent.ACTION_POINTER_UP:
				                     if ( m_MultitouchEnabled )
				                     {
				                    	 final int indexPointUp = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
					                     final int idPointerUp = event.getPointerId(indexPointUp);
					                     final float xPointerUp = event.getX(indexPointUp);
					                     final float yPointerUp = event.getY(indexPointUp);
					                     nativeTouch( idPointerUp , MotionEvent.ACTION_UP , xPointerUp , yPointerUp ) ;
				                     }
				                     else
				                     {
				                    	 // Without multitouch only index 0 is reported, and it is
				                    	 // sent with id 0 instead of its pointer id.
				                    	 final int indexPointUp = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
					                     if (indexPointUp == 0) 
					                     {
					                    	 final float xPointerUp = event.getX(indexPointUp);
										     final float yPointerUp = event.getY(indexPointUp);
										     nativeTouch( indexPointUp , MotionEvent.ACTION_UP , xPointerUp , yPointerUp ) ; 
					                     }
				                     }
				                     break;
			default :
		} 
		// Every touch event is consumed, whether or not native was told about it.
		return true ;
	}

	
	
}
