package net.evrabex.artemis;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

/**
 * Application that tracks how many activities are started or resumed and stops the native side
 * when none are left.
 */
public class MobiApplication extends Application {
  
	public static final String MOBI_SHARED_PREFS_FILENAME = "mobi_shared_pref";
	
	private static MobiApplication mInstance = null;
	
	/**
	 * Lifecycle callbacks only exist from Ice Cream Sandwich on, so older versions get no
	 * counting.
	 */
	public static final boolean PRE_ICS = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	public static final boolean POST_ICS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	
	private static Class<? extends Activity> m_activityClass = null;
	
	protected static MobiActivityLifecycleListener m_ActivityLifecycleListener = null;
	
	private MobiActivity m_MobiActivity = null;
	
	public void AttachMobiActivity( MobiActivity mobi_activity ) {
		if (m_MobiActivity != null) {
			if (MobiBuildConfig.DEBUG) Log.e( "MobiApplication", "AttachMobiActivity: activity already attached!" );
		}
		m_MobiActivity = mobi_activity;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Registers the callbacks only for the first instance, so they are not counted twice.
		if (mInstance == null && POST_ICS) {
			registerActivityLifecycleCallbacks( new MobiActivityLifecycleCallbacks() );
		}
		
		mInstance = this;
	}
  
	public boolean HasMobiActivityLifecycleCallbacks() {
		return POST_ICS;
	}
	
  protected static void setActivityClass( Class<? extends Activity> activity_class ) {
  	m_activityClass = activity_class;
  }
  
  public static Class<? extends Activity> getActivityClass() {
  	
  	Class<? extends Activity> activity_class;
  	
  	// Falls back to MobiActivity when setActivityClass was never called.
  	if ( MobiApplication.m_activityClass != null ) {
  		activity_class = MobiApplication.m_activityClass;
  	} else {
  		Log.e( "MobiApplication", "no activity class!!!!" );
  		// default fallback
  		activity_class = MobiActivity.class;
  	}
  	
  	return activity_class;
  }
  	
  public static MobiApplication getInstance() {
  	if (mInstance == null)
    {
  		Log.e( "MobiApplication", "MobiApplication instance is null!!");
    }
  	
    return mInstance;
  }
  
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private static final class MobiActivityLifecycleCallbacks
		implements Application.ActivityLifecycleCallbacks {

		/**
		 * Goes up on both start and resume and down on both stop and pause, so one visible,
		 * resumed activity counts 2. The count only reaches 0 once every activity is both paused
		 * and stopped.
		 */
		int m_ActiveActivityCount = 0;
			
    // EN: Called when the activity is first created.
    @Override
    public void onActivityCreated( Activity activity, Bundle bundle ) {
    	if (MobiBuildConfig.DEBUG) { Log.i( "MobiApplication", "onActivityCreated:" + activity.getLocalClassName()); }
    }

    // EN: Called just before the activity is destroyed.
    @Override
    public void onActivityDestroyed( Activity activity ) {
			if (MobiBuildConfig.DEBUG) { Log.i( "MobiApplication", "onActivityDestroyed:" + activity.getLocalClassName()); }
    } 
    
    // EN: Called as part of the activity lifecycle when an activity is going into the background, but has not (yet) been killed.
    @Override
    public void onActivityPaused( Activity activity ) {
			m_ActiveActivityCount--;
    	
    	if (MobiBuildConfig.DEBUG) { Log.i( "MobiApplication", "onActivityPaused:" + activity.getLocalClassName() + " active activity count: " + m_ActiveActivityCount); }

    	// forward the pause to the listener
			if (m_ActivityLifecycleListener != null) m_ActivityLifecycleListener.onActivityPaused( activity );
    }
    
    // EN: Called when the activity starts interacting with the user.
    @Override
    public void onActivityResumed(Activity activity) {
			m_ActiveActivityCount++;
    	
    	if (MobiBuildConfig.DEBUG) { Log.i( "MobiApplication", "onActivityResumed:" + activity.getLocalClassName() + " active activity count: " + m_ActiveActivityCount); }

			// forward the resume to the listener
    	if (m_ActivityLifecycleListener != null) m_ActivityLifecycleListener.onActivityResumed( activity );
    }

    // EN: Called to retrieve per-instance state from an activity before being killed.
    @Override 
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    	if (MobiBuildConfig.DEBUG) { Log.i( "MobiApplication", "onActivitySaveInstanceState:" + activity.getLocalClassName()); }
    }
    
    // EN: Called when the activity is becoming visible to the user.
    @Override
    public void onActivityStarted( Activity activity ) {
			m_ActiveActivityCount++;

			if (MobiBuildConfig.DEBUG) { Log.i( "MobiApplication", "onActivityStarted:" + activity.getLocalClassName() + " active activity count: " + m_ActiveActivityCount); }
    }

    // EN: Called when the activity is no longer visible to the user.
    @Override
    public void onActivityStopped( Activity activity ) {
			m_ActiveActivityCount--;

			if (MobiBuildConfig.DEBUG) { Log.i( "MobiApplication", "onActivityStopped:" + activity.getLocalClassName() + " active activity count: " + m_ActiveActivityCount); }

			// no activity left active: stop the native side
			if ( m_ActiveActivityCount == 0) {
				if (MobiBuildConfig.DEBUG) { Log.e( "MobiApplication", "onActivityStopped No more active activity! ZombieTsunami is really stopped" ); }
				
				// Stays null unless AttachMobiActivity has been called.
				if ( MobiApplication.getInstance().m_MobiActivity != null ) {
					MobiApplication.getInstance().m_MobiActivity.CallNativeOnStop();
				}
			}
		}
	}
	
	public interface MobiActivityLifecycleListener {
		void onActivityResumed( Activity activity );
		void onActivityPaused( Activity activity );
	}
	
	public static void SetActivityLifecycleListener( MobiActivityLifecycleListener listener )	{
		m_ActivityLifecycleListener = listener;
	}
	
}
