/*
 * Runs a background countdown of six timers, one tick per second, and posts a notification as each
 * timer passes zero. The first tick of a service instance loads the timers from the "TimeToNotify"
 * preferences. Each tick then decrements every timer and writes it back, so the stored values
 * follow the countdown. Setting the static StopService flag makes the next tick zero all six
 * stored timers and stop the service. Otherwise the service stops itself once every timer is past
 * its notification window, and reschedules the tick if any is not.
 */
package com.melviren.fuelPushManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service 
{
	/**
	 * Stays false until the first tick loads the timers; onCreate resets it so a recreated service
	 * reloads them from preferences.
	 */
	public static boolean isServiceActive = false;
	/**
	 * Checked on every tick; it takes effect on the next tick, not immediately.
	 */
	public static boolean StopService = false;

	public static String ReminderText;
	public static String EnergyText;
	/**
	 * Held in milliseconds and reduced by 1000 per tick; the other five timers drop by one per
	 * tick.
	 */
	int energyPushTimeLeft;
	int reminderTimeLeft;
	int healthTimeLeft;
	int dailyTimeLeft;
	int weaklyTimeLeft;
	int monthlyTimeLeft;
	/**
	 * Used to look up both the notification icon and the launch intent that opens when a
	 * notification is tapped.
	 */
	public final String PackageName = "com.aag.blocky.battlefieldextreme";

	@Override
	public void onCreate() 
	{
		super.onCreate();
		isServiceActive = false;
		StopService = false;
		// The handler is static and shared by every instance, so this clears ticks still queued by
		// an earlier instance before the new chain starts.
		stopTimer();
		Log.e("", " Service Start");
		mHandler.postDelayed(mUpdateTime, 1000);
	}
	
    @Override
    public int onStartCommand(Intent p_intent, int p_flags, int p_startId) 
    {
       // START_STICKY asks the system to recreate the service after it is killed; onCreate then
       // starts a new tick chain that reloads the stored timers.
       return START_STICKY;
    }

	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}

	private static final Handler mHandler = new Handler();

	// Ticks once per second; any failure stops the service
	Runnable mUpdateTime = new Runnable() 
	{
		public void run() 
		{
			try 
			{
				updateTime();
			} 
			catch (Exception e) 
			{
				stopSelf();
			}
		}
	};

	void updateTime() 
	{
		Log.e("", " timer started ");
		if (StopService) 
		{
			mHandler.removeCallbacks(mUpdateTime);
			Log.e("", " pause service called");
			SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt("TimeInMilis", 0);
			prefEditor.commit();
			prefEditor.putInt("ReminderCallDuration", 0);
			prefEditor.commit();
			prefEditor.putInt("healthTimer", 0);
			prefEditor.commit();
			prefEditor.putInt("dailyLeaderBoardTimer", 0);
			prefEditor.commit();
			prefEditor.putInt("weaklyLeaderBoardTimer", 0);
			prefEditor.commit();
			prefEditor.putInt("MonthlyLeaderBoardTimer", 0);
			prefEditor.commit();
			isServiceActive = false;
			stopSelf();
		}
		else 
		{
			// The timers load only once per instance; later ticks use the in-memory values.
			if (!isServiceActive) 
			{
				isServiceActive = true;
				SharedPreferences settings = getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
				energyPushTimeLeft = settings.getInt("TimeInMilis", 0);
				Log.e("", " energyPushTime = " + energyPushTimeLeft);
				reminderTimeLeft = settings.getInt("ReminderCallDuration", 0);
				Log.e("", " timeReminder = " + reminderTimeLeft);
				healthTimeLeft = settings.getInt("healthTimer", 0);
				dailyTimeLeft  = settings.getInt("dailyLeaderBoardTimer", 0);
				weaklyTimeLeft  = settings.getInt("weaklyLeaderBoardTimer", 0);
				monthlyTimeLeft  = settings.getInt("MonthlyLeaderBoardTimer", 0);
			}

			// Long arithmetic with a floor stops the value wrapping: Integer.MIN_VALUE + 500
			// becomes Integer.MIN_VALUE rather than a large positive number.
			energyPushTimeLeft = (int) Math.max((long) energyPushTimeLeft - 1000, Integer.MIN_VALUE);
			Log.e("", "" + energyPushTimeLeft);
			SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt("TimeInMilis", energyPushTimeLeft);
			prefEditor.commit();

			reminderTimeLeft -= 1;
			Log.e("", "" + reminderTimeLeft);
			prefEditor.putInt("ReminderCallDuration", reminderTimeLeft);
			prefEditor.commit();
			
			healthTimeLeft -= 1;
			Log.e("Health Time Left", "" + healthTimeLeft);
			prefEditor.putInt("healthTimer", healthTimeLeft);
			prefEditor.commit();
			
			dailyTimeLeft -= 1;
			Log.e("Daily Time Left", "" + dailyTimeLeft);
			prefEditor.putInt("dailyLeaderBoardTimer", dailyTimeLeft);
			prefEditor.commit();
			
			weaklyTimeLeft -= 1;
			Log.e("Weekly Time Left", "" + weaklyTimeLeft);
			prefEditor.putInt("weaklyLeaderBoardTimer", weaklyTimeLeft);
			prefEditor.commit();
			
			monthlyTimeLeft -= 1;
			Log.e("Monthly Time Left", "" + monthlyTimeLeft);
			prefEditor.putInt("MonthlyLeaderBoardTimer", monthlyTimeLeft);
			prefEditor.commit();

			// The window is one tick wide, so each push fires once: 2500 goes to 1500, 500, then
			// -500 (fires), then -1500 (no push). For the unit timers, 2 goes to 1, 0, then -1
			// (fires). A stored 0 fires on the first tick.
			if (energyPushTimeLeft < 0 && energyPushTimeLeft >= -1000) 
			{
				showPush("Energy is Full", "Your energy is full. Lets destroy  some enemy tanks!!", 1);
			}
			if (reminderTimeLeft < 0 && reminderTimeLeft >= -1) 
			{
				showPush("Come Back!", "Your enemies are gaining strength. Lets attack on their Base !", 2);
			}
			if (healthTimeLeft < 0 && healthTimeLeft >= -1) 
			{
				showPush("Your purchase is complete", "Your purchase is complete", 3);
			}
			if (dailyTimeLeft < 0 && dailyTimeLeft >= -1) 
			{
				showPush("Your upgrade is complete", "Your upgrade is complete", 4);
			}
			if (weaklyTimeLeft < 0 && weaklyTimeLeft >= -1) 
			{
				showPush("Weekly competition has ended", "Click to Claim Your Rewards", 5);
			}
			if (monthlyTimeLeft < 0 && monthlyTimeLeft >= -1) 
			{
				showPush("Monthly competition has ended", "Click to Claim Your Rewards", 6);
			}
 
			
			// Each bound sits just past its window, so the service stops only after every
			// notification has had its tick.
			if(monthlyTimeLeft < -1 && weaklyTimeLeft < -1 && dailyTimeLeft < -1 && healthTimeLeft < -1 && reminderTimeLeft < - 1 && energyPushTimeLeft < -1000)
			{
				Log.e("", " Stopping Service "  );
				stopSelf();
			}
			else
			{
				mHandler.postDelayed(mUpdateTime, 1000);
			}
		}
	}

	void showPush(CharSequence title, CharSequence disc, int id) 
	{
		Log.e("showPush",title.toString());
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		int icon;
		try
		{
			// If the package is not installed, the icon falls back to a drawable named "app_icon"
			// resolved by that package name.
			icon = getPackageManager().getApplicationInfo(PackageName, 0).icon;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			icon = getResources().getIdentifier("app_icon", "drawable", PackageName);
			e.printStackTrace();
		}
		Notification notification = new Notification(icon, title, System.currentTimeMillis());
		Intent intent = getPackageManager().getLaunchIntentForPackage(PackageName);
		// The id serves as both the request code and the notification id, so each of the six kinds
		// keeps its own pending intent and replaces only its own earlier notification.
		PendingIntent contentIntent = PendingIntent.getActivity(this, id, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
		notification.setLatestEventInfo(this, title, disc, contentIntent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		if (mNotificationManager != null) 
		{
			mNotificationManager.notify(id, notification);
		}
	}

	public void stopTimer() 
	{
		try 
		{
			// A null token removes all pending callbacks and messages on the shared handler.
			mHandler.removeCallbacksAndMessages(null);
		} 
		catch (Exception e) 
		{

		}
	}
}
