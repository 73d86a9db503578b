/*
 * Connects GL surface callbacks to a native engine and loads assets into native memory. Each
 * onSurfaceCreated clears the init flags and calls internalOnSurfaceInit(true, true), so
 * nativeInit runs once per surface with the size last stored by SetSurfaceSize, which defaults to
 * 10x10. onDrawFrame asks the native side for a target frame rate, sleeps off any time left in the
 * frame, then calls nativeRender. The static helpers read an asset or decode an image to
 * ARGB_8888, get a ByteBuffer of the needed size from nativeAllocateByteBuffer, copy the data into
 * it, and return the width, height and 4 bytes per pixel, or null on failure.
 */
package net.evrabex.artemis;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Implements the package's own GLSurfaceView.Renderer, which adds onExit, logLastSwapDuration and
 * an onSurfaceCreated that takes EglConfigInfo to the usual callbacks.
 */
class GameViewRenderer implements GLSurfaceView.Renderer
{
	// =================================================================================
	// Members
	// =================================================================================

	static volatile String mRendererString = null;
	
	/**
	 * True once nativeInit has run for the current surface. Each onSurfaceCreated clears it, and
	 * until it is set again SetSurfaceSize only stores the size and does not call nativeResize.
	 */
	boolean mNativeInitDone;
	
  /**
   * These are the values passed to nativeInit. They stay 10x10 unless SetSurfaceSize runs before
   * the surface is created.
   */
  int mSurfaceWidth  = 10;
  int mSurfaceHeight = 10;
  
  /**
   * nativeInit needs both of these set. Both onSurfaceCreated variants set them together by
   * calling internalOnSurfaceInit(true, true).
   */
  boolean  mSurfaceResizeOK;
  boolean  mSurfaceCreationOK;

  /**
   * Holds the nanoTime taken just after the previous frame's pacing sleep, and onDrawFrame
   * measures the elapsed frame time against it.
   */
  private long m_StartDrawTime = 0;
  
  /**
   * Returns null until the EglConfigInfo variant of onSurfaceCreated has run, because the
   * EGLConfig variant never sets the string. The field is volatile so a value written on the GL
   * thread can be read from other threads.
   */
  public static String getRendererString()
  {
  	return mRendererString;
  }

	// =================================================================================
	//
	// =================================================================================
  public void internalOnSurfaceInit( boolean bSurfaceInit, boolean bSurfaceResize)
  {
  	Log.i("mobi-info", "internalOnSurfaceInit "+bSurfaceInit+","+bSurfaceResize );
  	
    // After init is done, calls do nothing until onSurfaceCreated clears mNativeInitDone. Before
    // that, each call records the events it reports, and the call that completes the pair runs
    // nativeInit.
    if ( !mNativeInitDone ) {
      if (bSurfaceInit)
        mSurfaceCreationOK = true;
      if (bSurfaceResize)
        mSurfaceResizeOK = true;
              
      // here: we have both surface creation AND resize: do the init (once)
      if ( mSurfaceCreationOK && mSurfaceResizeOK )
      {
      	// Native code gets the asset manager so it can open assets itself.
      	nativeInit(MobiActivity.sAssetManager, mSurfaceWidth, mSurfaceHeight);
        // The flag is set only after nativeInit returns. If nativeInit throws, the flag stays
        // false and a later call tries the init again.
        mNativeInitDone = true;
      }
    }
  }
  
  // =================================================================================
  // surface creation: initialize the gl surface, here we manage both surface creation and resize callbacks
  // =================================================================================
  @Override
  public void onSurfaceCreated(GL10 gl, GLSurfaceView.EglConfigInfo config) {
  	if (MobiBuildConfig.DEBUG) Log.e( "", "onSurfaceCreated(GL10 gl, EglConfigInfo config)" );
  	
  	// The renderer string is read here on the GL thread, while the context is current.
  	mRendererString = gl.glGetString(GL10.GL_RENDERER);
  	
    // Clearing all three flags makes every new surface run nativeInit again instead of reusing the
    // earlier init.
    mSurfaceCreationOK = false;
    mSurfaceResizeOK   = false;
    
    mNativeInitDone = false; 

    internalOnSurfaceInit( true, true );
   }
  
  /**
   * Runs the same reset and init as the variant above but does not capture the renderer string.
   */
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    if (MobiBuildConfig.DEBUG) Log.e( "", "onSurfaceCreated(GL10 gl, EGLConfig config)" );

    mSurfaceCreationOK = false;
    mSurfaceResizeOK   = false;

    mNativeInitDone = false;

    internalOnSurfaceInit( true, true );
  }  

	// =================================================================================
	// surface size initialization
	// =================================================================================
	public void SetSurfaceSize(int w, int h)
	{
		// The size is stored even before init so that nativeInit picks it up. After init, the size
		// also goes straight to nativeResize.
		mSurfaceWidth  = w;
		mSurfaceHeight = h;

		if ( mNativeInitDone )
			nativeResize( w, h );
	}
	
	// =================================================================================
	//  surface change callback: only logged, the size is set through SetSurfaceSize
	// =================================================================================
	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		if (MobiBuildConfig.DEBUG) Log.e( "","onSurfaceChanged(" + w + ", " + h + ")" );
	}

	// =================================================================================
	//  render callback: implement the rendering loop
	// =================================================================================
	@Override
	public void onDrawFrame(GL10 gl) {
		// The rate is asked for on every frame, so the native side can change the pacing at any
		// time. At 60 fps, frame_time is 1e9 / 60, about 16,666,667 ns.
		float desired_fps = nativeGetDesiredFps();

		// max time per frame in ns
		long frame_time = (long) ( (float)1e9 / desired_fps );

		if ( desired_fps == 60.0f) {
			long current_time = System.nanoTime();
			long diff_time    = current_time - m_StartDrawTime;

			// Sleeps for the rest of the frame, cut down to whole milliseconds. For example, with
			// 5,000,000 ns already spent, (16,666,667 − 5,000,000) / 1,000,000 gives 11 ms. If the
			// frame has already run over, there is no sleep.
			if (diff_time < frame_time) {
				try {
					Thread.sleep((frame_time - diff_time) /* ns */ / 1000000  /* 1ms = 1E6 ns */);
				} catch (InterruptedException e) {
					// An interrupt only prints the stack trace, and the frame is still rendered.
					e.printStackTrace();
				}
			}

			// The timestamp is taken after the sleep. The next frame's elapsed time therefore
			// covers nativeRender plus the gap until onDrawFrame is called again.
			m_StartDrawTime = System.nanoTime();
		} else {
			long current_time = System.nanoTime();
			long diff_time    = current_time - m_StartDrawTime;

			if (diff_time < frame_time) {
				try {
					Thread.sleep((frame_time - diff_time) /* ns */ / 1000000  /* 1ms = 1E6 ns */);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			m_StartDrawTime = System.nanoTime();
		}

		// Rendering happens only after pacing, so a frame is drawn at most once per frame_time.
		nativeRender();
	}

  /**
   * This hook is required by the renderer interface and is left empty here.
   */
  @Override
  public void logLastSwapDuration(long nanoTimeBeforeEglSwap, long nanoTimeAfterEglSwap) {
  }

	// =================================================================================
	// exit callback
	// =================================================================================
	@Override
	public void onExit() {
		// On exit the renderer only logs. The native side is not told.
		Log.i( "mobi-info", "GameViewRenderer onExit" );
	}
	
	/**
	 * Reserves a native buffer for a 2048x2048 image at 4 bytes per pixel, which is 16,777,216
	 * bytes. It fills nothing and returns the matching info.
	 */
	static public CImageFileInfo MemTest( long jni_byte_buffer_adr, String asset_path )
	{
		CImageFileInfo image_info = new CImageFileInfo();
		image_info.m_Bpp = 4;

		image_info.m_Width  = 2048;
		image_info.m_Height = 2048;
	
		nativeAllocateByteBuffer( jni_byte_buffer_adr, image_info.m_Bpp * image_info.m_Width * image_info.m_Height );
				
		return image_info;
	}
	
	
	/**
	 * Copies the stream in 1024-byte chunks for as long as available() reports bytes left. A read
	 * that returns -1 also stops the loop. If nothing is available at the start, the result is an
	 * empty array.
	 */
	public static byte[] readBytes(InputStream inputStream) throws IOException {
    // this dynamically extends to take the bytes you read
    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

    // this is storage overwritten on each iteration with bytes
    int bufferSize = 1024;
    byte[] buffer = new byte[bufferSize];

    // we need to know how may bytes were read to write them to the byteBuffer
    int len = 0;
    while (inputStream.available()>0) {
			len = inputStream.read(buffer);
			if (len==-1) break;
			byteBuffer.write(buffer, 0, len);
    }

    // and then we can return your byte array.
    byteBuffer.flush();
    return byteBuffer.toByteArray();
	}

	
	
	/**
	 * Loads a whole asset into native memory. It rewrites the path, reads every byte, closes the
	 * stream, asks for a native buffer of exactly that length and fills it with a single put.
	 * IOException and Error are caught and only logged, so the method always returns normally.
	 */
	public static void getFileDataFromAssets( long jni_byte_buffer_adr, String asset_path )
	{
		try{

			// paths are requested as "./res/..." but the assets are opened as "res/..."
			String s = asset_path.replace( "./res/", "res/" );

			if (MobiBuildConfig.DEBUG) Log.v("mobi-info","getFileDataFromAssets "+s );

			if (MobiBuildConfig.DEBUG) Log.v("mobi-info","going to open input stream in the asset manager " + s );
			// AssetManager.open throws IOException for a missing asset, which skips straight to
			// the catch below.
			InputStream asset_stream = MobiActivity.sAssetManager.open( s );
			if (MobiBuildConfig.DEBUG) Log.v("getFileDataFromAssets","ok it's opened..." );

			if (asset_stream == null && MobiBuildConfig.DEBUG) {
		    Log.e("error","sAssetManager.open(" + s + ") is null");
		  }

			if (MobiBuildConfig.DEBUG) Log.v("getFileDataFromAssets","going to read bytes from is" );
			byte[] bytes = readBytes(asset_stream);
			if (MobiBuildConfig.DEBUG) Log.v("getFileDataFromAssets","bytes readen: "+bytes.length );

			if(bytes==null) {
				if (MobiBuildConfig.DEBUG) Log.e("error","getFileDataFromAssets readBytes failed" );		
			} else {
				asset_stream.close();
				if (MobiBuildConfig.DEBUG) Log.v("getFileDataFromAssets","stream closed" );

				// The requested size equals bytes.length, so one put fills the whole buffer.
				ByteBuffer jni_buffer = (ByteBuffer) nativeAllocateByteBuffer( jni_byte_buffer_adr, bytes.length );	
				jni_buffer.put( bytes );
				if (MobiBuildConfig.DEBUG) Log.v("getFileDataFromAssets","jni_buffer written" );
			}
	
		}catch(IOException e){
			if (MobiBuildConfig.DEBUG) Log.e("getFileDataFromAssets","IOException: "+ Log.getStackTraceString(e) );

		}catch(Error e){
			// Catching Error also catches OutOfMemoryError from reading a large asset.
			if (MobiBuildConfig.DEBUG) Log.e("getFileDataFromAssets","Error: "+ Log.getStackTraceString(e) );

		}
	}
	
	/**
	 * Decodes an image asset and copies its pixels into a native buffer of 4 × width × height
	 * bytes. A 256x128 image, for example, needs 131,072 bytes. Returns null if decoding fails or
	 * an IOException or Error is thrown.
	 */
	static public CImageFileInfo GetImageInfoFromAsset( long jni_byte_buffer_adr, String asset_path )
	{
		try{
			// paths are requested as "./res/..." but the assets are opened as "res/..."
			String s = asset_path.replace( "./res/", "res/" );
			
			if (MobiBuildConfig.DEBUG) Log.v("GetImageInfoFromAsset","GetImageInfoFromAsset "+s );

			if (MobiBuildConfig.DEBUG) Log.v("GetImageInfoFromAsset","going to open input stream in the asset manager " + s );
			InputStream asset_stream = MobiActivity.sAssetManager.open( s );
			if (MobiBuildConfig.DEBUG) Log.v("GetImageInfoFromAsset","ok it's opened..." );
		
			if (asset_stream == null && MobiBuildConfig.DEBUG) {
		    Log.e("error","BulletProof.sAssetManager.open(" + s + ") is null");
		  }
		
			// decode
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inDither   = false;
			opts.inPurgeable = true;
			// ARGB_8888 uses 4 bytes per pixel, which is what makes m_Bpp = 4 and the buffer size
			// match the bitmap's byte count.
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap asset_bitmap = BitmapFactory.decodeStream( asset_stream, null, opts );
			if ( asset_bitmap == null ) {
				if (MobiBuildConfig.DEBUG) Log.e("error","bitmap decoding failed" );		
				// The stream is closed on the decode-failure path too, before returning null.
				asset_stream.close();
				return null;
			} else {
				if (MobiBuildConfig.DEBUG) Log.v("GetImageInfoFromAsset","bitmap decoded" );
			}
		
			// done from stream
			asset_stream.close();
			if (MobiBuildConfig.DEBUG) Log.v("GetImageInfoFromAsset","stream closed" );

			CImageFileInfo image_info = new CImageFileInfo();
			image_info.m_Bpp = 4;
			image_info.m_Width  = asset_bitmap.getWidth();
			image_info.m_Height = asset_bitmap.getHeight();
						
			if (MobiBuildConfig.DEBUG) Log.v("GetImageInfoFromAsset","going to create the native buffer" );
			ByteBuffer pixels = (ByteBuffer) nativeAllocateByteBuffer( jni_byte_buffer_adr, image_info.m_Bpp * image_info.m_Width * image_info.m_Height );
			if (MobiBuildConfig.DEBUG) Log.v("GetImageInfoFromAsset","native buffer ok" );
			
			// copyPixelsToBuffer writes from the buffer's current position and needs enough space
			// left for every pixel, which 4 × width × height provides for ARGB_8888.
			asset_bitmap.copyPixelsToBuffer( pixels );
			// The bitmap is not used after the copy, so its pixel memory is released right away.
			asset_bitmap.recycle();
						
			if (MobiBuildConfig.DEBUG) Log.v("GetImageInfoFromAsset","bitmap loaded, no error" );
			return image_info;
		}catch(IOException e){
			if (MobiBuildConfig.DEBUG) Log.e("GetBufferFromAsset","IOException: "+ Log.getStackTraceString(e) );
			return null;

		}catch(Error e){
			if (MobiBuildConfig.DEBUG) Log.e("GetBufferFromAsset","Error: "+ Log.getStackTraceString(e) );
			return null;
		}	
	}
  
  /**
   * Works like GetImageInfoFromAsset but decodes from a byte array, which must be non-null, and
   * can shrink the image to power-of-two sides first. Only Error is caught here, so any exception
   * is passed on to the caller.
   */
  static public CImageFileInfo GetImageInfoFromBuffer( long jni_byte_buffer_adr, byte[] buffer,
      boolean scaleDown)
  {
    try{
      // decode
      BitmapFactory.Options opts = new BitmapFactory.Options();
      opts.inDither   = false;
      opts.inPurgeable = true;
      opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
      
      Bitmap asset_bitmap = BitmapFactory.decodeByteArray(buffer,0,buffer.length, opts);
      if ( asset_bitmap == null ) {
        if (MobiBuildConfig.DEBUG) Log.e("error","bitmap decoding failed" );    
        return null;
      } else {
        if (MobiBuildConfig.DEBUG) Log.v("GetImageInfoFromBuffer","bitmap decoded" );
      }

      // non power of two sizes are scaled down to the power of two below them
      if(scaleDown
          && ( ( ( asset_bitmap.getWidth() & (asset_bitmap.getWidth()-1) ) != 0 )
          || ( ( asset_bitmap.getHeight() & (asset_bitmap.getHeight()-1) ) != 0))) {
        // This branch runs only when scaleDown is set and at least one side fails the x & (x − 1)
        // == 0 power-of-two test. Each side is then reduced to the largest power of two that does
        // not exceed it, so 300x256 becomes 256x256.
        int newWidth = 1;
        while (newWidth < asset_bitmap.getWidth())
          newWidth <<= 1;
        // The loop stops at the first power of two not below the size; when that overshoots, one
        // shift back gives the one below it. For example 300 goes to 512, then 256. A side that is
        // already a power of two, 1 included, keeps its size.
        if (newWidth > asset_bitmap.getWidth())
          newWidth >>= 1;

        int newHeight = 1;
        while (newHeight < asset_bitmap.getHeight())
          newHeight <<= 1;
        if (newHeight > asset_bitmap.getHeight())
          newHeight >>= 1;

        if(newWidth < asset_bitmap.getWidth() || newHeight < asset_bitmap.getHeight())
        {
          if (MobiBuildConfig.DEBUG) Log.v("GetImageInfoFromBuffer","Scaling down bitmap: "+
              asset_bitmap.getWidth()+"x"+asset_bitmap.getHeight()+" => "+newWidth+"x"+newHeight);

          // With filter set to true, the shrink is smoothed. The scaled bitmap replaces the
          // reference, and the rest of the method uses it.
          asset_bitmap = Bitmap.createScaledBitmap(asset_bitmap, newWidth, newHeight, true);
        }
      }
            
      // The size is read after any scaling, so it matches the pixels that are copied.
      CImageFileInfo image_info = new CImageFileInfo();
      image_info.m_Bpp = 4;
      image_info.m_Width  = asset_bitmap.getWidth();
      image_info.m_Height = asset_bitmap.getHeight();
            
      if (MobiBuildConfig.DEBUG) Log.v("GetImageInfoFromBuffer","going to create the native buffer" );
      // The native buffer is sized from the possibly scaled dimensions. A 512x256 result, for
      // example, needs 524,288 bytes.
      ByteBuffer pixels = (ByteBuffer) nativeAllocateByteBuffer( jni_byte_buffer_adr, image_info.m_Bpp * image_info.m_Width * image_info.m_Height );
      if (MobiBuildConfig.DEBUG) Log.v("GetImageInfoFromBuffer","native buffer ok" );
      
      asset_bitmap.copyPixelsToBuffer( pixels );
      asset_bitmap.recycle();
            
      if (MobiBuildConfig.DEBUG) Log.v("GetImageInfoFromBuffer","bitmap loaded, no error" );
      return image_info;
    }catch(Error e){
      if (MobiBuildConfig.DEBUG) Log.e("GetImageInfoFromBuffer","Error: "+ Log.getStackTraceString(e) );
      return null;
    } 
  }

	// =================================================================================
	// JNI functions
	// =================================================================================

	private static native void nativeResize(int width, int height);
	private static native void nativeRender();
	private static native void nativeDone();
	
	/**
	 * Read by onDrawFrame on every frame to set the frame length.
	 */
	private static native float nativeGetDesiredFps();
  
  // returns a ByteBuffer of the given size backed by the native buffer at the given address
	private static native Object nativeAllocateByteBuffer( long jni_byte_buffer_adr, int size );
		
/**
 * Called once per surface, from internalOnSurfaceInit.
 */
private static native void nativeInit(AssetManager assetManager,
		int width, int height);
}
