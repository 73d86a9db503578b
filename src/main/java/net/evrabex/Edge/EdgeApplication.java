/*
 * Application entry that registers EdgeActivity as the activity class on MobiApplication and
 * otherwise keeps the parent's startup unchanged.
 */
package net.evrabex.Edge;

import net.evrabex.artemis.MobiApplication;

public class EdgeApplication extends MobiApplication
{
	public EdgeApplication() 
	{
		setActivityClass(EdgeActivity.class);
	}
	
	@Override
    public void onCreate()
	{
    	super.onCreate();
    }
}
