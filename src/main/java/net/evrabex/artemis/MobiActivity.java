/*
 * Hosts a native game engine inside an Android activity: it builds a GL surface view with a
 * text-entry view beneath it, passes file directories and screen density to native code, and
 * forwards gamepad keys and axes, accelerometer readings and lifecycle changes to native
 * callbacks. Static helpers let native code show alerts, schedule local notifications, read device
 * facts and run in-app purchases, through either the Google IabHelper flow or the Amazon
 * PurchasingManager, chosen by MobiBuildConfig.TARGET_VENDOR. Most statics go through mInstance,
 * mHelper and googleStoreInitialized, so they work only after onCreate has run and, for the Google
 * store, after the asynchronous setup has succeeded. Resume work is held back until the window
 * regains focus.
 */
package net.evrabex.artemis;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.flurry.android.FlurryAgent;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.evrabex.artemis.amazon.AmazonPurchasingObserver;
import net.evrabex.artemis.storetools.IabHelper;
import net.evrabex.artemis.storetools.IabResult;
import net.evrabex.artemis.storetools.Inventory;
import net.evrabex.artemis.storetools.Purchase;
import net.evrabex.artemis.storetools.SkuDetails;

import org.fmod.FMODAudioDevice;

/**
 * The activity is its own sensor listener and its own receiver for IabHelper purchase, consume and
 * inventory results, so those callbacks all land in the methods below.
 */
@SuppressLint("NewApi")
public class MobiActivity extends Activity implements SensorEventListener, IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnConsumeFinishedListener, IabHelper.QueryInventoryFinishedListener {

    private boolean m_ActivityStopped;

    /**
     * Set at the start of onCreate; almost every static helper below dereferences it, so calling
     * them before onCreate throws a NullPointerException.
     */
    public static MobiActivity mInstance = null;

    /**
     * Passed to launchPurchaseFlow and compared in onActivityResult; the two uses must stay equal
     * or purchase results are never handed back to mHelper.
     */
    private static final int STORE_REQUEST_CODE = 123;
    /**
     * Created in setupGoogleInAppPurchase and set to null in onDestroy; onQueryInventoryFinished
     * checks for null to detect that teardown happened while a query was in flight.
     */
    private static IabHelper mHelper = null;
    /**
     * Holds the last inventory delivered to onQueryInventoryFinished (null after a query that
     * returned no inventory); getSkuPrice reads prices from it.
     */
    private static Inventory mInventory = null;

    /**
     * Joins and splits the entries of a stored notification record. String.split treats it as a
     * regular expression, and no stored entry may contain it, or the record splits in the wrong
     * places.
     */
    private static final String CUSTOM_SEPARATOR        = "\u951f\u65a4\u62f7\u951f\ufffd";
    /**
     * Falls back to MobiActivity in onCreate when no subclass registered itself through
     * setActivityExtendedClass.
     */
    private static Class<? extends Activity>    m_activityClass             = null;
    /**
     * Broadcast receiver that the scheduled alarms target; it must be set before
     * scheduleLocalNotification or clearLocalNotifications builds its Intent.
     */
    private static Class<? extends BroadcastReceiver> m_LocalNotifAlarmReceiverClass = null;

    /**
     * Set by initFlurry; onStop ends an analytics session only when one was started.
     */
    private static boolean flurryIsRunning = false;

    // Audio
    private FMODAudioDevice mFMODAudioDevice = new FMODAudioDevice();

    /**
     * Static so SetMultitouchEnabled can reach it without an instance; replaced on each onCreate.
     */
    static GameGLSurfaceView mGLView;

    /**
     * Read only when onCreate constructs the GL view, so Set32bitsRendering has to run before that
     * point, for example in a subclass before it calls super.onCreate.
     */
    private boolean m32bitsRendering = false;

    /**
     * Handed to the IabHelper constructor during onCreate, so setIabPublicKey must be called
     * before onCreate reaches the store setup.
     */
    private String iabPublicKey;

    /**
     * Non-null only between startAccelerometer and stopAccelerometer; onResume and onPause use
     * that as the sign that accelerometer events are wanted.
     */
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    public int notificationIcon;

    protected FrameLayout mFrameLayout = null;

    /**
     * True when onResume ran while the window had no focus; onWindowFocusChanged then completes
     * the resume once and clears it.
     */
    public boolean mToBeResumed = false;
    /**
     * Mirrors the last focus change; onResume copies it into mToBeResumed to decide whether to
     * resume now or later.
     */
    protected boolean mLostFocus = false;

    public void Set32bitsRendering(boolean val) {
        m32bitsRendering = val;
    }
    /**
     * Public entry to the private native failure callback, so purchase code outside this class can
     * report a failed product.
     */
    public static void externCallNativeOnPurchaseFailed(String sku) {
        nativeOnPurchaseFailed(sku);
    }
    /**
     * Public entry to the private native success callback for purchase code outside this class.
     */
    public static void externCallNativeOnPurchaseFinished(String sku) {
        nativeOnPurchaseFinished(sku);
    }

    /**
     * Matches product names such as "sdk", "x_sdk" or "sdk_x86"; a null product counts as a real
     * device.
     */
    private static boolean isAndroidEmulator() {
    	boolean isEmulator = false;
        String product  = Build.PRODUCT;
        if (product != null) {
            isEmulator = product.equals("sdk") || product.contains("_sdk") || product.contains("sdk_");
        }
        return isEmulator;
    }

    public static native void nativeExit();
    private static native void nativePressedEvent(int deviceId, int event, boolean press);
    private static native void nativeDraggedEvent(int deviceId, int event, float dx, float dy);

    // Joystick axes: left stick, right stick, hat and triggers
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Only joystick move events are consumed. Y axes are negated so pushing up gives a
        // positive value: a stick held fully up reports AXIS_Y of -1 and reaches native code as 1.
        // Channels 0 to 2 carry left stick, right stick and hat as x/y pairs, while channel 3
        // packs left trigger as x and right trigger as y. Any other event returns false without
        // going through super.
        boolean ret = true;
        if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0 && event.getAction() == MotionEvent.ACTION_MOVE) {
            float lx = event.getAxisValue(MotionEvent.AXIS_X);
            float ly = -event.getAxisValue(MotionEvent.AXIS_Y);
            float rx = event.getAxisValue(MotionEvent.AXIS_Z);
            float ry = -event.getAxisValue(MotionEvent.AXIS_RZ);
            float dx = event.getAxisValue(MotionEvent.AXIS_HAT_X);
            float dy = -event.getAxisValue(MotionEvent.AXIS_HAT_Y);
            float l2 = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
            float r2 = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
            nativeDraggedEvent(event.getDeviceId(), 0, lx, ly);
            nativeDraggedEvent(event.getDeviceId(), 1, rx, ry);
            nativeDraggedEvent(event.getDeviceId(), 2, dx, dy);
            nativeDraggedEvent(event.getDeviceId(), 3, l2, r2);
        }
        else
            ret = false;
        return ret;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = true;
        // Stays -1 for keys outside the gamepad table; that value routes the event to the default
        // handling below.
        int event_id = -1;

        // Buttons
        if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A)
            event_id = 1;
        else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B)
            event_id = 2;
        else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_C)
            event_id = 3;
        else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_X)
            event_id = 4;
        else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_Y)
            event_id = 5;
        else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_Z)
            event_id = 6;
        else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_START)
            event_id = 7;
        else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_SELECT)
            event_id = 8;
        else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_MODE)
            event_id = 9;
        else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_THUMBR)
            event_id = 10;
        else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_THUMBL)
            event_id = 11;
        else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L1)
            event_id = 12;
        else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_R1)
            event_id = 13;
        else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L2)
            event_id = 14;
        else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_R2)
            event_id = 15;
        // DPad
        else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP)
            event_id = 16;
        else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN)
            event_id = 17;
        else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT)
            event_id = 18;
        else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT)
            event_id = 19;
        else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            event_id = 20;
        }

        // Mapped keys are consumed on both press and release; every action other than ACTION_DOWN
        // is reported as a release.
        if (event_id >= 0) {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                nativePressedEvent(event.getDeviceId(), event_id, true);
            else
                nativePressedEvent(event.getDeviceId(), event_id, false);
        }
        else
            ret = super.dispatchKeyEvent(event);
        return ret;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (MobiBuildConfig.DEBUG)
            Log.e("", "onWindowFocusChanged(" + hasFocus + ")");
        // Regaining focus, for example after a dialog or the notification shade, re-hides the
        // system bars.
        if (hasFocus) {
            setImmersive(true);
        }
        mLostFocus = !hasFocus;
        // Completes a resume that onResume deferred: if onResume ran while focus was lost,
        // MobiActivityResume runs here exactly once and the flag is cleared.
        if (mToBeResumed && hasFocus) {
            mToBeResumed = false;
            MobiActivityResume();
        }

    }

    @Override
    public void setImmersive(boolean flag) {
        // Overrides the platform setImmersive; the flag only appears in the debug log. On API 19
        // and above the system bars are hidden with sticky immersive flags, and on older versions
        // nothing changes.
        if (MobiBuildConfig.DEBUG)
            Log.e("MobiActivity", "setImmersive " + flag);
        // SetImmersive
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().
                    setSystemUiVisibility( View.SYSTEM_UI_FLAG_FULLSCREEN |
                                           View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                           View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                                           View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                           View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                           View.SYSTEM_UI_FLAG_LAYOUT_STABLE );
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Published before super.onCreate so static helpers called during the remaining setup
        // already see this instance.
        mInstance = this;

        if (MobiBuildConfig.DEBUG) {
            Log.e("", "onCreate UUID=" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        }

        // Window features have to be requested before any content is set, so this runs before
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        MobiApplication.getInstance().AttachMobiActivity(this);
        // Subclasses are expected to register their own class first; otherwise this base class is
        // recorded.
        if (m_activityClass == null) {
            if (MobiBuildConfig.DEBUG) {
                Log.e("MobiActivity", "the activity class is not set!!!! revert to default");
            }
            setActivityExtendedClass(MobiActivity.class);
        }

        // getFilesDir() may return null
        if(getFilesDir()!=null){
            // Created before its path is handed to native code so native file access finds an
            // existing directory.
            getFilesDir().mkdirs(); // Need to create this folder now since it will be used at another levels
            nativeSetFilesDir(this.getFilesDir().getAbsolutePath());
        }

        // External storage may be unavailable, in which case native code never receives an
        // external path.
        if (getExternalFilesDir(null)!=null) {
            getExternalFilesDir(null).mkdirs(); // Need to create this folder now since it will be used at another levels
            nativeSetExternalFilesDir(this.getExternalFilesDir(null).getAbsolutePath());
        }
        // Runs after both directory paths have been handed over, so native code knows every path
        // it may need to create.
        nativeMakeFilesDirIfNeeded();

        // Send DPI
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Passes the density bucket, for example 320 on an xhdpi screen, so native code can scale
        // its UI.
        nativeSetDisplayDpi(dm.densityDpi);

        // Uses m32bitsRendering, so the surface format is fixed here and later calls to
        // Set32bitsRendering have no effect on this view.
        mGLView = new GameGLSurfaceView(this, m32bitsRendering);
        // Kept in a static so code without a reference to the activity can open packaged assets.
        sAssetManager = getAssets();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ViewGroup.LayoutParams framelayout_params =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT);
        mFrameLayout = new FrameLayout(this);
        mFrameLayout.setLayoutParams(framelayout_params);

        ViewGroup.LayoutParams edittext_layout_params =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

        Cocos2dxEditText edittext = new Cocos2dxEditText(this);
        edittext.setLayoutParams(edittext_layout_params);

        // The text field is added first and the GL view second; a FrameLayout draws later children
        // on top, so the GL view covers the field while the field stays available for text input.
        mFrameLayout.addView(edittext);
        mFrameLayout.addView(mGLView);
        // Links the view to the text field so the engine can route keyboard input through it.
        mGLView.setCocos2dxEditText(edittext);
        setContentView(mFrameLayout);

        setImmersive(true);
        // When the user swipes the bars back in, the fullscreen bit clears and this listener
        // re-enters immersive mode.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                setImmersive(true);
                            }
                        }
                    });
        }

        // Reset on every create; only a successful asynchronous Google setup callback sets it back
        // to true.
        googleStoreInitialized = false;

        // The store is fixed by a build constant: Amazon registers an observer, Google starts
        // IabHelper setup, ZPLAY sets up nothing here, and any other value only logs an error.
        if (MobiBuildConfig.TARGET_VENDOR == MobiBuildConfig.TARGET_VENDOR_AMAZON) { // AMAZON
            setupAmazonInAppPurchase();
        }
        else if (MobiBuildConfig.TARGET_VENDOR == MobiBuildConfig.TARGET_VENDOR_GOOGLE) { // GOOGLE
            setupGoogleInAppPurchase();
        }
        else if (MobiBuildConfig.TARGET_VENDOR == MobiBuildConfig.TARGET_VENDOR_ZPLAY) { // ZPLAY
        }
        else {
            Log.e("MobiActivity", "No In App Purchase system initialized!");
        }
    }

    public void setNotificationIcon(int iconId) {
        this.notificationIcon = iconId;
    }

    public int getNotificationIcon() {
        return this.notificationIcon;
    }


    /**
     * Protected and static so a subclass can register itself before this class's onCreate checks
     * it.
     */
    protected static void setActivityExtendedClass(Class<? extends Activity> activity_class) {
        m_activityClass = activity_class;
    }

    public static MobiActivity getInstance() {
        return mInstance;
    }

    public static Class<? extends Activity> getActivityClass() {
        // Same fallback as onCreate, so callers get a class even before any activity was created.
        return m_activityClass != null ? m_activityClass : MobiActivity.class;
    }

    public static void SetLocalNotifAlarmReceiverClass(Class<? extends BroadcastReceiver> receiverClass)
    {
        m_LocalNotifAlarmReceiverClass = receiverClass;
    }

    public static Class<? extends BroadcastReceiver> GetLocalNotifAlarmReceiverClass()
    {
        // Only logs when unset; callers still receive null.
        if (m_LocalNotifAlarmReceiverClass == null)
        {
            Log.e("MobiActivity", "GetLocalNotifAlarmReceiverClass is not sell!");
        }
        return m_LocalNotifAlarmReceiverClass;
    }


    public static Inventory getInventory() {
        return mInventory;
    }
    public static void setInventory(Inventory inv) {
        mInventory = inv;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (MobiBuildConfig.DEBUG)
            Log.e("MobiActivity", "onConfigurationChanged(" + newConfig + ")");
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Starts true so the first resume after launch calls nativeOnResume; CallNativeOnStop sets it
     * back so the next resume does so again.
     */
    private boolean m_WasInBackground = true;

    /**
     * Public so other code can report a stop; within this class MobiActivityStop calls it only
     * when the application reports no lifecycle callbacks of its own.
     */
    public void CallNativeOnStop() {
        if (MobiBuildConfig.DEBUG) {
            Log.e("MobiActivity", "CallNativeOnStop");
        }
        nativeOnStop();
        m_WasInBackground = true;
    }

    public static int GetAndroidSdkVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    public static  String GetAndroidSystemVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * The GL view resumes on every call, but nativeOnResume runs only after a stop. A pause
     * without a stop, such as a dialog over the game, calls nativeOnPause in onPause and then
     * skips nativeOnResume here. The accelerometer is re-registered with the normal delay, slower
     * than the game delay used by startAccelerometer.
     */
    private void MobiActivityResume() {

        mGLView.onResume();

        if (m_WasInBackground)
        {
            if (MobiBuildConfig.DEBUG)
                Log.e("MobiActivity", "MobiActivityResume was in background, call nativeOnResume");
            nativeOnResume();
            m_WasInBackground = false;
        } else {
            if (MobiBuildConfig.DEBUG)
                Log.e("MobiActivity", "MobiActivityResume was not in background, don't call nativeOnResume");
        }

        if (MobiBuildConfig.TARGET_VENDOR == MobiBuildConfig.TARGET_VENDOR_AMAZON) {
            // On Amazon builds the user id is requested again on every resume.
            PurchasingManager.initiateGetUserIdRequest();
        }

        if (mSensorManager != null)
            mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);

    }

    /**
     * Delegates the native stop so it happens exactly once per stop: here when the application has
     * no lifecycle callbacks, otherwise from wherever those callbacks call CallNativeOnStop.
     */
    private void MobiActivityStop() {

        if (!MobiApplication.getInstance().HasMobiActivityLifecycleCallbacks())
        {
            CallNativeOnStop();
        }
    }

    @Override
    protected void onResume() {
        if (MobiBuildConfig.DEBUG)
            Log.e("mobi-activity", "onResume()");
        super.onResume();
        // SCREEN_ORIENTATION_SENSOR_LANDSCAPE exists from API 9, hence the check for versions
        // above API 8; the game is kept landscape but may flip between the two landscape sides.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        // Resume is deferred until the window gets the focus back
        mToBeResumed = mLostFocus;

        // With focus present the resume runs now; without it, onWindowFocusChanged runs it later
        // through mToBeResumed.
        if (! mLostFocus) {
            if (MobiBuildConfig.DEBUG)
                Log.e("mobi-activity", "mLostFocus is false, will resume all");
            MobiActivityResume();
        } else {
            if (MobiBuildConfig.DEBUG)
                Log.e("mobi-activity", "mLostFocus is true, won't resume");
        }
        // Re-applied on every resume, since the system may show the bars again while the activity
        // is in the background.
        setImmersive(true);
    }

    @Override
    protected void onPause() {

        if (MobiBuildConfig.DEBUG)
            Log.e("mobi-activity", "onPause()");

        // Native code is paused before the GL view so the engine stops before its render thread is
        // suspended.
        nativeOnPause();
        mGLView.onPause();

        // Only unregisters the listener; mSensorManager stays set, so the next resume registers it
        // again.
        if (mSensorManager != null)
            mSensorManager.unregisterListener(this);

        super.onPause();
    }

    @Override
    public void onStart() {
        if (MobiBuildConfig.DEBUG)
            Log.e("mobi-activity", "onStart()");
        super.onStart();
        // The audio device follows the visible lifetime: started here and stopped in onStop.
        mFMODAudioDevice.start();
    }

    @Override
    public void onStop() {
        if (MobiBuildConfig.DEBUG)
            Log.e("mobi-activity", "onStop()");
        // The native stop and the analytics session end both happen before the audio device stops
        // and before super.onStop.
        MobiActivityStop();
        if (flurryIsRunning)
            FlurryAgent.onEndSession(this);

        mFMODAudioDevice.stop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (MobiBuildConfig.DEBUG)
            Log.e("mobi-activity", "onDestroy()");
        try {
            // dispose is called only after a successful setup; any exception is swallowed so
            // destruction continues.
            if (mHelper != null && googleStoreInitialized) {
                mHelper.dispose();
            }
            mHelper = null;
            if (MobiBuildConfig.DEBUG)
                Log.e("mobi-activity", "mHelper destroyed!");
        } catch (Exception e) {
            if (MobiBuildConfig.DEBUG)
                Log.e("mobi-activity", Log.getStackTraceString(e));
        }
        super.onDestroy();
        // Kills the whole process after destruction, so static state such as mInstance, mHelper
        // and the store flag does not survive into a later launch.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    native private static boolean nativeOnBackPressed();

    @Override
    public void onBackPressed() {
        // Native code returns true when it handled back itself; otherwise the default back
        // behaviour runs and finishes the activity.
        if (!nativeOnBackPressed())
            super.onBackPressed();
    }


    public void exitThisGame() {
        if (MobiBuildConfig.DEBUG)
            Log.i("MobiActivity", "call finish()");
        finish();
    }

    /**
     * Static entry for native code; it throws if no activity was created yet.
     */
    public static void exitGame() {
        mInstance.exitThisGame();
    }

    // Multi Touch flag
    public static void SetMultitouchEnabled(boolean val) {
        // Requires mGLView, so it works only after onCreate.
        mGLView.SetMultitouchEnabled(val);
    }

    static public AssetManager sAssetManager;

    // Accelerometer management
    private static native void nativeSetAcceleration(float x, float y, float z);

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Passes the raw x, y and z values from the sensor event in m/s²; no filtering or axis
        // remapping is applied for screen rotation.
        nativeSetAcceleration(event.values[0],event.values[1],event.values[2]);
    }

    /**
     * Idempotent: a second call while the manager is set does nothing. Registration uses the game
     * delay, which is faster than the normal delay that MobiActivityResume uses.
     */
    public static void startAccelerometer() {
        if (mInstance.mSensorManager == null) {
            mInstance.mSensorManager = (SensorManager)mInstance.getSystemService(Context.SENSOR_SERVICE);
            mInstance.mAccelerometer = mInstance.mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mInstance.mSensorManager.registerListener(mInstance, mInstance.mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * Clearing the manager also stops onResume from registering the listener again.
     */
    public static void stopAccelerometer() {
        if (mInstance.mSensorManager != null) {
            mInstance.mSensorManager.unregisterListener(mInstance);
            mInstance.mSensorManager = null;
        }
    }

    private static native void nativeSetDisplayDpi(int dpi);
    public static native void nativeSetFilesDir(String filesdir);
    public static native void nativeSetExternalFilesDir(String externalFilesDir);
    private static native void nativeOnPause();
    private static native void nativeOnResume();
    public static native void nativeMakeFilesDirIfNeeded();


    private static native void nativeOnStop();

    public static String getCountry() {
        // Returns the default locale's region code, for example "US", or an empty string when the
        // locale has none.
        return Locale.getDefault().getCountry();
    }

    public static String getLanguage() {
        // Returns the default locale's language code, for example "en".
        return Locale.getDefault().getLanguage();
    }

    public static String getBundleVersion() {
        // Returned only when the package lookup throws; otherwise the manifest versionName
        // replaces it.
        String s = "0.0.1";
        PackageManager pm;
        PackageInfo pInfo;
        try {
            pm = mInstance.getPackageManager();
            String packageName = mInstance.getPackageName();
            pInfo = pm.getPackageInfo(packageName, 0);
            s = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            if (MobiBuildConfig.DEBUG)
                Log.e("", Log.getStackTraceString(e));
        }
        return s;
    }
    public static void openUrl(String URL)
    {
        // Starts whichever app handles the view action for this URI; the string is parsed without
        // any checks.
        Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(URL));
        mInstance.startActivity(browserIntent);
    } 

    native private static void nativeOnButton1Pressed();
    native private static void nativeOnButton2Pressed();
    native private static void nativeOnButton3Pressed();

    /**
     * Posts to the UI thread so native code may call it from its own thread. The OK handler is
     * empty because pressing an AlertDialog button already dismisses the dialog.
     */
    public static void gameAlert(final String title, final String message) {
        mInstance.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog alertDialog;
                alertDialog = new AlertDialog.Builder(mInstance).create();
                alertDialog.setTitle(title);
                alertDialog.setMessage(message);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show();
            }
        });
    }

    /**
     * Each non-null argument adds its part: button1, button2 and button3 become the positive,
     * neutral and negative buttons and report back through native callbacks 1, 2 and 3; null parts
     * are left out.
     */
    public static void threeButtonsAlert(final String title, final String message, final String button1, final String button2, final String button3)
    {
        mInstance.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog alertDialog = new AlertDialog.Builder(mInstance).create();
                if (title != null)
                {
                    alertDialog.setTitle(title);
                }
                if (message != null)
                {
                    alertDialog.setMessage(message);
                }
                if (button1 != null)
                {
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, button1, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            nativeOnButton1Pressed();
                        }
                    });
                }
                if (button2 != null)
                {
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, button2, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            nativeOnButton2Pressed();
                        }
                    });
                }
                if (button3 != null)
                {
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, button3, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            nativeOnButton3Pressed();
                        }
                    });
                }

                alertDialog.show();
            }
        });
    }

    /**
     * Configures the library with logging off, opens a session on the current activity and records
     * that a session is running so onStop can end it.
     */
    public static void initFlurry(String apiKey) {
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .build(MobiApplication.getInstance(), apiKey);
        FlurryAgent.onStartSession(mInstance);
        Log.e("MobiActivity", "initFlurry() (java)");
        flurryIsRunning = true;
    }

    public static void scheduleLocalNotification(String title, String message, double delta) {
        scheduleLocalNotification(mInstance, title, message, delta);
    }

    /**
     * Stores a record of the alarm under a random int id and sets an alarm delta seconds from now.
     * delta is truncated to whole seconds, so 90.7 fires after 90 seconds. The same id serves as
     * the PendingIntent request code, which lets clearLocalNotifications rebuild a matching
     * PendingIntent and cancel it.
     */
    public static void scheduleLocalNotification(Context context, String title, String message, double delta) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, (int)delta);

        Random rand = new Random();
        // If two calls draw the same id, the later call overwrites the stored record and, because
        // the PendingIntent matches, replaces the earlier alarm.
        Integer id = rand.nextInt();

        // Each entry carries a label prefix because a HashSet keeps no order once the set is
        // joined into one string.
        Set<String> alarm = new HashSet<String>();
        alarm.add("title: " + title );
        alarm.add("message: " + message);
        alarm.add("fireDate: " + calendar.getTimeInMillis());

        SharedPreferences prefs = context.getSharedPreferences("alarms", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(String.valueOf(id), stringSetToString(alarm));
        // commit writes synchronously, so the record exists before the alarm can fire.
        editor.commit();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
  		Intent intent = new Intent(context, GetLocalNotifAlarmReceiverClass());
  		intent.putExtra("title", title);
  		intent.putExtra("message", message);
  		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT );

  		// RTC_WAKEUP fires at the wall-clock time and wakes the device if it is asleep.
  		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

        if (MobiBuildConfig.DEBUG)
            Log.e("", "Notification scheduled with title \"" + title + "\", message \"" + message + "\", will trigger in " + (int)delta + " seconds");
    }

    /**
     * PendingIntent matching ignores extras, so an intent without title or message plus each
     * stored id as request code matches every alarm set earlier. All stored records are then
     * deleted.
     */
    public static void clearLocalNotifications() {
        if (MobiBuildConfig.DEBUG)
            Log.e("", "clearLocalNotifications()");

        Intent intent = new Intent(mInstance, GetLocalNotifAlarmReceiverClass());

        AlarmManager alarmManager = (AlarmManager)mInstance.getSystemService(Context.ALARM_SERVICE);

        SharedPreferences prefs = mInstance.getSharedPreferences("alarms", Context.MODE_PRIVATE);

        Map<String, ?> alarms = prefs.getAll();
        for (String key : alarms.keySet()) {
            // Keys are always written with String.valueOf of an int in this class, so parseInt
            // reads them back; any other key in this preferences file would throw
            // NumberFormatException.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mInstance, Integer.parseInt(key), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Adds the separator after every entry, including the last: {"a", "b"} becomes "a" + separator
     * + "b" + separator, and an empty set becomes an empty string.
     */
    public static String stringSetToString(Set<String> set){
        StringBuilder res = new StringBuilder();
        Iterator<String> it = set.iterator();
        while (it.hasNext()) {
            res.append(it.next());
            res.append( CUSTOM_SEPARATOR );
        }
        return res.toString();
    }

    public static Set<String> stringToStringSet(String string){
        Set<String> res = new HashSet<String>();
        // split drops trailing empty strings, so the final separator adds no empty entry; an empty
        // input still yields a set holding one empty string.
        String[] strings = string.split(CUSTOM_SEPARATOR);
        for (int i = 0; i < strings.length; i++) {
            res.add(strings[i]);
        }
        return res;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (MobiBuildConfig.DEBUG)
        	Log.e("MobiActivity", "onActivityResult()");
        // Only results for the store request code are forwarded to mHelper; other results are
        // dropped and super is not called.
        if (requestCode == STORE_REQUEST_CODE) {
            if (mHelper != null)
                mHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    private static boolean googleStoreInitialized = false;

    public void setIabPublicKey(String key) {
        iabPublicKey = key;
    }

    /**
     * startSetup finishes asynchronously, so purchases attempted before its callback succeeds take
     * the "not connected" branch in purchaseWithGoogle. Exceptions thrown while starting setup are
     * logged even in release builds.
     */
    public void setupGoogleInAppPurchase() {
        if (MobiBuildConfig.DEBUG)
            Log.e("MobiActivity", "setupGoogleInAppPurchase()");
        mHelper = new IabHelper(this, iabPublicKey);
        if (mHelper == null) {
            if (MobiBuildConfig.DEBUG)
                Log.e("MobiActivity", "failed to initialize google play store");
        } else {
            try {
                if (MobiBuildConfig.DEBUG)
                    mHelper.enableDebugLogging(true);
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        if (result == null) {
                            if (MobiBuildConfig.DEBUG)
                                Log.e("", "Problem setting up In-app Billing, result is null");
                        }
                        else if (!result.isSuccess()) {
                            if (MobiBuildConfig.DEBUG)
                                Log.e("", "Problem setting up In-app Billing: " + result);
                        } else if (mHelper != null) {
                            googleStoreInitialized = true;
                        }
                    }
                });
            }
            catch(Exception e) {
                Log.e("MobiActivity", "setupGoogleInAppPurchase Problem setting up In-app Billing with exception: " + e);
            }
        }
    }


    /**
     * Amazon responses arrive through the registered observer, not through the IabHelper callbacks
     * implemented here.
     */
    public void setupAmazonInAppPurchase() {

        if (MobiBuildConfig.DEBUG)
            Log.e("MobiActivity", "setupAmazonInAppPurchase");
        AmazonPurchasingObserver observer = new AmazonPurchasingObserver(this);
        PurchasingManager.registerObserver(observer);
    }

    /**
     * Asks for purchases and product details for the SKUs collected in mHelper.mSkulist, with the
     * answer delivered to onQueryInventoryFinished. Nothing happens until the Google setup has
     * succeeded, so SKUs should be added and this called only after that.
     */
    public static void verifyPurchaseAtInit() {
        if (MobiBuildConfig.DEBUG)
            Log.d("MobiStore", "verifyPurchaseAtInit");

        if (googleStoreInitialized) {
            if (mHelper != null) {
                MobiActivity.mInstance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mHelper.queryInventoryAsync(true, mHelper.mSkulist, mInstance);
                    }
                });
            } else {
                if (MobiBuildConfig.DEBUG)
                    Log.d("MobiStore", "mHelper is null??!!");
            }
        }

    }

    // Store callbacks
    private static native void nativeOnPurchaseFailed(final String productId);
    private static native void nativeOnPurchaseFinished(final String productId);
    private static native void nativeRestoreNonConsumable(final String productId);

    /**
     * The consumable flag travels as the developer payload "consumable" or "restorable";
     * onIabPurchaseFinished and onQueryInventoryFinished read it back to choose between consuming,
     * finishing and restoring. Without a ready store the user sees an alert and native code gets
     * an immediate failure.
     */
    public static void purchaseWithGoogle(final String sku, final boolean consumable){
    	if (MobiBuildConfig.DEBUG)
            Log.i("mobi-info", "start google purchase " + sku + ", consumable: " + String.valueOf(consumable));
    	if (!googleStoreInitialized) {
            if (MobiBuildConfig.DEBUG)
    		    Log.e("", "Cannot buy " + sku + ": store not initialized");
    		gameAlert("Not connected", "You must be connected to the Google Play Store to buy items");
    		nativeOnPurchaseFailed(sku);
    	} else {
    		MobiActivity.mInstance.runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				try {
    					if (mHelper != null) {
    						if (MobiBuildConfig.DEBUG) {
    							mHelper.enableDebugLogging(true);
    						}
	    					mHelper.launchPurchaseFlow(MobiActivity.mInstance, sku, STORE_REQUEST_CODE, MobiActivity.mInstance, consumable ? "consumable" : "restorable");
    				    }
    				}
    				catch (Exception e)
    				{
    					if (MobiBuildConfig.DEBUG)
    						Log.e("", Log.getStackTraceString(e));
    				}
    			}
    		});
    	}
    }

    /**
     * The consumable flag is only logged; the Amazon observer receives the outcome of the request.
     */
    public static void purchaseWithAmazon(final String sku, boolean consumable){

    	if (MobiBuildConfig.DEBUG)
            Log.i("mobi-info", "start amazon purchase " + sku + ", consumable: " + String.valueOf(consumable));
        String requestId = PurchasingManager.initiatePurchaseRequest(sku);

        if (MobiBuildConfig.DEBUG)
            Log.i("mobi-info", "purchaseWithAmazon: requestId (" + requestId + ")");
    }
    
    /**
     * SKUs added before the Google setup has succeeded are ignored.
     */
    public static void addproductID(final String sku) {
    	if (googleStoreInitialized) {
			mHelper.addSku(sku);
		}
    }

    /**
     * Routes by build vendor; ZPLAY builds do nothing and unknown vendors only log.
     */
    public static void purchase(final String sku, final boolean consumable) {
        if (MobiBuildConfig.TARGET_VENDOR == MobiBuildConfig.TARGET_VENDOR_AMAZON) { //AMAZON
            purchaseWithAmazon(sku, consumable);
        }
        else if (MobiBuildConfig.TARGET_VENDOR == MobiBuildConfig.TARGET_VENDOR_GOOGLE) { //GOOGLE
            purchaseWithGoogle(sku, consumable);
        }
        else if (MobiBuildConfig.TARGET_VENDOR != MobiBuildConfig.TARGET_VENDOR_ZPLAY) {
            Log.e("MobiActivity", "purchase: no vendor specified, can't purchase " + sku);
        }

    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        // A failure without purchase data reports the product id "unknown" because the SKU cannot
        // be recovered.
        if (result.isFailure()) {
            // Handle error
            if (purchase == null)
            {
                if (MobiBuildConfig.DEBUG)
                    Log.d("", "Error purchasing: " + result);
                nativeOnPurchaseFailed("unknown");
                return;
            }
            if (MobiBuildConfig.DEBUG)
                Log.d("", "Error purchasing: " +  purchase.getSku() + " " + result);
            nativeOnPurchaseFailed(purchase.getSku());
        }
        else {
            if (MobiBuildConfig.DEBUG)
				Log.d("inapp", "purchasing result: " + result + ", purchase: " + purchase.toString());

            // Consumable item
            if (purchase.getDeveloperPayload().equals("consumable"))
            {
                mHelper.consumeAsync(purchase, this);
            }
            // Restorable item
            else
            {
                nativeOnPurchaseFinished(purchase.getSku());
            }

        }
    }

    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result) {
        // Completes the consumable path started in onIabPurchaseFinished; either result is
        // reported with the SKU from the purchase.
        if (result.isSuccess()) {
            nativeOnPurchaseFinished(purchase.getSku());
        }
        else {
            // handle error
            nativeOnPurchaseFailed(purchase.getSku());
        }
    }

    /**
     * Stores the inventory, then goes through existing purchases by payload. "restorable" items
     * are handed to native code as restored; "consumable" items in purchase state 0 are passed to
     * mHelper.RestorePurchase with this activity as listener; consumables in any other state and
     * other payloads are only logged or skipped.
     */
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
        boolean kDebugStore = MobiBuildConfig.DEBUG;
        if (kDebugStore) Log.d("MobiStore", "Query inventory finished.");
        // Have we been disposed of in the meantime? If so, quit.
        if (mHelper == null) return;

        // Is it a failure?
        if (result.isFailure()) {
            if (MobiBuildConfig.DEBUG)
                Log.e("MobiStore", "Failed to query inventory: " + result);
            return;
        }
        else {
            List<Purchase> purchases = null;
            if (kDebugStore)
                Log.d("MobiStore", "Query inventory was successful.");
            if (inv == null) {
                if (MobiBuildConfig.DEBUG)
                    Log.e("MobiStore", "onQueryInventoryFinished, inventory is null");
            } else {
                purchases = inv.getAllPurchases();
            }
            // Runs even when inv is null, so a query that returns no inventory clears the previous
            // prices.
            setInventory(inv);
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    if (kDebugStore) Log.d("MobiStore", "Purchase state: "+purchase.getPurchaseState() + ", Purchase: "+ purchase);

						//restorable item
						if(purchase.getDeveloperPayload().equals("restorable")){
							nativeRestoreNonConsumable(purchase.getSku());
							continue;
						}

						//non-restorable item
						if(purchase.getDeveloperPayload().equals("consumable")){
							if(purchase.getPurchaseState() == 0){
                                if (kDebugStore)
								    Log.d("MobiStore", "purchase not consumed yet: " + purchase);
								mHelper.RestorePurchase(purchase, this);
								continue;
							}
							if(kDebugStore)
							    Log.d("MobiStore", "purchase not consumed yet in unknown state: " + purchase);
						}

                }
            }
        }
    }

    /**
     * Stores server settings on the helper, so it must run after setupGoogleInAppPurchase has
     * created mHelper.
     */
    public static void setServerParams(String payment_url, long uid) {
        mHelper.mPaymentUrl = payment_url;
        mHelper.mUID = uid;
    }

    /**
     * Returns the store's formatted price string, or an empty string when no inventory has been
     * loaded or the SKU is not in it.
     */
    public static String getSkuPrice(String productId) {
        if (MobiActivity.getInventory() != null) {
            SkuDetails details =  MobiActivity.getInventory().getSkuDetails(productId);
            if (details != null) {
                return details.getPrice();
            }
        }
        return "";
    }

    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the brand: manufacturer "Acme" with model "Acme X1" gives "Acme X1",
        // while model "X1" gives "Acme X1" as well. The match is case-sensitive.
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    public static int getMemoryClass() {
        ActivityManager actManager = (ActivityManager)mInstance.getSystemService(ACTIVITY_SERVICE);
        // Returns the per-app heap limit in megabytes.
        return actManager.getMemoryClass();
    }

    /**
     * Returns width and height in pixels for the current rotation, so a landscape game usually
     * gets the larger value first.
     */
    public static int[] getScreenSize() {
        Display display = getInstance().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int[] retSize = {size.x, size.y};
        return retSize;
    }

}
