package net.evrabex.Edge;

import android.os.Bundle;

import net.evrabex.artemis.LocalNotifAlarmReceiver;
import net.evrabex.artemis.MobiActivity;

public class EdgeActivity extends MobiActivity
{
	static {
		// The engine: every native of the artemis classes lives in this library.
		System.loadLibrary("artemis");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setActivityExtendedClass(EdgeActivity.class);
		SetLocalNotifAlarmReceiverClass(LocalNotifAlarmReceiver.class);
		super.onCreate(savedInstanceState);
	}
}
