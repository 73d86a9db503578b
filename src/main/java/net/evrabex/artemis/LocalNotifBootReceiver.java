/*
 * Schedules again every alarm kept in the "alarms" shared preferences; the received intent itself
 * is never read. For each stored entry, the title, message and fire time are parsed, and
 * MobiActivity.scheduleLocalNotification is called with the seconds left until that time.
 */
package net.evrabex.artemis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;
import java.util.Set;

public class LocalNotifBootReceiver extends BroadcastReceiver
{		    
    @Override
    public void onReceive(Context context, Intent receivedIntent)
    {
        if (MobiBuildConfig.DEBUG) Log.e("mobi","LocalNotifBootReceiver.onReceive()");
        
        SharedPreferences alarms = context.getSharedPreferences("alarms", Context.MODE_PRIVATE);
        Map<String, ?> alarmsMap = alarms.getAll();
        
		for(String key : alarmsMap.keySet())
		{
			// Each value must be a String in the form stringToStringSet reads, with items that
			// start with "title: ", "message: " or "fireDate: ".
			String alarm = (String)alarmsMap.get(key);
			Set<String> stringSet = MobiActivity.stringToStringSet(alarm);
			String title = "";
	        String message = "";
			String fireDate = "";
			
	        for(String str : stringSet)
	        {
	            if(str.startsWith("title: "))
	            {
	                title = str.replaceFirst("title: ", "");
	            }
	            else if(str.startsWith("message: "))
	            {
	                message = str.replaceFirst("message: ","");
	            }
	            if(str.startsWith("fireDate: "))
	            {
	            	fireDate = str.replaceFirst("fireDate: ", "");
	            }
	        }
            
	        // fireDate is in epoch milliseconds. A time already past gives a negative delay: 5,000
	        // ms ago gives −5.0. A missing fireDate stays "", and Long.parseLong then throws
	        // NumberFormatException.
	        double delayInSeconds = (Long.parseLong(fireDate)-System.currentTimeMillis())/1000.0;
	        
	        // The alarm receiver class is set before each schedule call, so a subclass can change
	        // it through GetLocalNotifAlarmReceiverClass.
	        MobiActivity.SetLocalNotifAlarmReceiverClass(GetLocalNotifAlarmReceiverClass());
            
            MobiActivity.scheduleLocalNotification(context, title, message, delayInSeconds);
		}
        
    }
    
	protected Class<? extends BroadcastReceiver> GetLocalNotifAlarmReceiverClass() {
		return LocalNotifAlarmReceiver.class;
	}
	
}
