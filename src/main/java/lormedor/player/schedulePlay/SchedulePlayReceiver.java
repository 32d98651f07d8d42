package lormedor.player.schedulePlay;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

import java.util.Calendar;
import java.util.TimeZone;

import lormedor.player.PlayerControlMusicService;
import lormedor.player.PlayerLaunch;
import lormedor.player.R;
import lormedor.player.common.Static;

/**
 * Schedules, fires and reschedules Schedule Play alarms. It also re-arms them after boot and shows
 * the status-bar notice.
 */
public class SchedulePlayReceiver extends BroadcastReceiver 
{
    private static PowerManager.WakeLock mWakeLock = null;	// WakeLock is reference counted by default.
    

    @Override
	public void onReceive(final Context context, final Intent intent)
	{
    	String sAction = intent.getAction();

    	LogI("onReceive-"+sAction);

    	if (Intent.ACTION_BOOT_COMPLETED.equals(sAction))
    	{
			setAlarm(context, true, true);
    	}
		else if (SchedulePlayReceiver.INTENT_ACTION_SCHEDULE_PLAY.equals(sAction))
		{
			// Then acquire the new wakelock
    	    releaseScreenLightWakeLock();
			// Release first so the new 5000 ms timeout starts now instead of the old lock
			// lingering.
			acquireScreenLightWakeLock(context, 5000);
			
			// bNew false marks this as a fired alarm. A one-shot schedule switches itself off
			// here, and a repeating one is rescheduled before playback starts.
			setAlarm(context, false, false);
			
			// Use Music Service to handle all radio play
			Intent serviceIntent = new Intent(context, PlayerControlMusicService.class);
			serviceIntent.setAction( INTENT_ACTION_SCHEDULE_PLAY );
			context.startService(serviceIntent);
		}
		else if (INTENT_ACTION_SCHEDULE_PLAY_SET_ALARM.equals(sAction))
		{
			setAlarm(context, true, false);
		}
    }


    /**
     * The zone's offset at lTime, daylight saving time included.
     */
    private static long getTimeZoneOffset(long lTime)
    {
    	return TimeZone.getDefault().getOffset(lTime);
    }
    
    
    /**
     * Returns the next run at nHour:nMin in epoch millis. Repeat days are taken from the bit mask,
     * where 0 means the next occurrence only. With bGMT false the zone offset at that time is added,
     * so the value divided down to minutes gives local clock minutes.
     */
    public static long getNewStartTime(final int nHour, final int nMin, final int nRepeat, final boolean bGMT)
    {
    	long lNewStartTime = 0;
    	
    	try
    	{
    		Calendar calendar = Calendar.getInstance();
    		int nTime = calendar.get(Calendar.HOUR_OF_DAY)*60+calendar.get(Calendar.MINUTE);
    		final int nWeekday = calendar.get(Calendar.DAY_OF_WEEK);// Sunday is first day and has a value 1
    		int nCurrWeekdayIndex;
    		if (nWeekday == Calendar.SUNDAY)
    		{
    			nCurrWeekdayIndex = 6;
    		}
    		else 
    		{
    			// Maps the day to the repeat-mask index: Monday 0 through Sunday 6.
    			nCurrWeekdayIndex = nWeekday-2;
    		}
    			
    		
    		// Reset these values
    		calendar.set(Calendar.HOUR_OF_DAY, nHour);
    		calendar.set(Calendar.MINUTE, nMin);
    		calendar.set(Calendar.SECOND, 0);
    		
    		lNewStartTime = calendar.getTimeInMillis();
    		
    		
    		// Check if we should set alarm for next day.
    		int nDayOffset = 0;
    		// A time equal to the current minute counts as passed and moves to the next day.
    		if (nHour*60+nMin <= nTime)
    		{
    			nDayOffset = 1;
    		}

    		
    		// This can reach 7 (Sunday plus one day). The %7 below wraps it to Monday.
    		nCurrWeekdayIndex += nDayOffset;
    		
    		if (nRepeat != 0)
			{
    			// Find the first valid day for schedule play.
	    		for (int i=0; i<7; i++)
	    		{
	    			 // Skips days not in the mask. For example, on a Saturday after the time has
	    			 // passed, a Monday-only mask (1) gives nDayOffset 2. A mask with no low seven
	    			 // bits set adds 7 days.
	    			 if ((nRepeat&(1 << (nCurrWeekdayIndex+i)%7)) != 0)
		    		{
		    			break;
		    		}
	    			 
	    			 nDayOffset ++;
	    		}
			}

    		
    		// Check if we should set alarm for next day.
    		if (nDayOffset != 0)
    		{
    			// Calendar days keep the clock time across a daylight saving change.
    			calendar.add(Calendar.DAY_OF_MONTH, nDayOffset);
    			lNewStartTime = calendar.getTimeInMillis();
    		}
    	}
    	catch (IllegalArgumentException e) { return lNewStartTime; }
    	catch (ArrayIndexOutOfBoundsException e) { return lNewStartTime; }
		
		if (!bGMT)
		{
			lNewStartTime += getTimeZoneOffset(lNewStartTime);
		}
		
		LogI("getNewStartTime()-lNewStartTime/1000/60="+lNewStartTime/1000/60);
    	return lNewStartTime;
    }


	/**
	 * Cancels both alarm kinds, then schedules the next one from SharedPreferences, or cancels it
	 * and the notice when the schedule is off. bNew false means the call comes from a fired alarm.
	 * Returns false when context is null or no start time is stored.
	 */
	public static boolean setAlarm(final Context context, final boolean bNew, final boolean bOnBoot)
	{
		boolean bResult;

		if (context == null)
		{
			bResult = false;
		}
		else 
		{
			Context ctx = context.getApplicationContext();
			
			// Clear any pending alarm first, so at most one is ever set.
			cancelAlarms(ctx);
		
			SharedPreferences sp = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
			boolean bEnable = sp.getBoolean(ctx.getString(R.string.key_sp_on), false);
			boolean bShowOnStatusBar = sp.getBoolean(ctx.getString(R.string.key_sp_statbar_show), true);
			int nStartTime = sp.getInt(ctx.getString(R.string.key_sp_starttime), -1);
			int nRepeat = sp.getInt(ctx.getString(R.string.key_sp_repeat), 0);
			
			
			// -1 means a start time was never stored.
			if (nStartTime == -1)
			{
				bResult = false;
			}
			else
			{
				if (bOnBoot && !bEnable)
				{
					bResult = true;
				}
				else 
				{
					LogI("setAlarm()-nStartTime="+nStartTime);
	
					long lUpdateMilis = 0;
					int nHour = nStartTime/60%24;
					int nMin = nStartTime%60;
					long lGMTTimeInMils = getNewStartTime(nHour, nMin, nRepeat, true);

					if (bEnable)
					{
						lUpdateMilis = lGMTTimeInMils;
					}
					
					boolean bAlarmExpired = false;

					// Before doing something, we should check to see if the alarm is expired.
					// For Schedule-Play, if it has expired, we should make an update here---turn it off for not repeat case!!!
					if (bOnBoot && nRepeat == 0)
					{
						// For a one-shot, the stored minutes are kept only while that time still
						// lies ahead. Once it has passed, the recomputed value points a day later
						// and no longer matches.
						int nStartTimeCurrent = (int)((lGMTTimeInMils+getTimeZoneOffset(lGMTTimeInMils))/1000/60);
	
						if (nStartTimeCurrent != nStartTime)
						{
							bAlarmExpired = true;
						}
					}
	
					// Every time when it has reached the time set by user, this method will be called.
					if (bEnable && nRepeat == 0 && !bNew 
							// Do the same thing when device first boots.
							|| bOnBoot && nRepeat == 0 && bAlarmExpired)
					{
						// One-shot schedules switch off after firing, or when they expired while
						// the device was off.
						bEnable = false;
						SharedPreferences.Editor editor = sp.edit();
						editor.putBoolean(ctx.getString(R.string.key_sp_on), false);
						editor.commit();
	
						// A non-repeating SP that expired before boot needs nothing more.
						if (bOnBoot && nRepeat == 0 && bAlarmExpired)
						{
							return true;
						}
					}
					
					boolean bMoreThan12H = false;
					String sTickText = null;
					
					if (bEnable)
					{
						// Do not show next updating alarm, if current SP Time is more than 12 hours!!!
						Calendar calendar = Calendar.getInstance();
						try
						{
							// A run more than 12 hours away gets an intermediate alarm 12 hours
							// early, and no notice is shown yet.
							bMoreThan12H = (lUpdateMilis-calendar.getTimeInMillis() > 12*60*60*1000);
							if (bMoreThan12H)
							{
								lUpdateMilis -= 12*60*60*1000;
							}
						}
						catch (IllegalArgumentException e) {}
						catch (ArrayIndexOutOfBoundsException e) {}
						
						if (bShowOnStatusBar && !bMoreThan12H)
						{
							int nCurrWeekdayIndex = 0, nSpWeekdayIndex = 0;
						
        					try
        					{
        						final int nCurrWeekday = calendar.get(Calendar.DAY_OF_WEEK);
        						if (nCurrWeekday == Calendar.SUNDAY)
        			    		{
        			    			nCurrWeekdayIndex = 6;
        			    		}
        			    		else 
        			    		{
        			    			nCurrWeekdayIndex = nCurrWeekday-2;
        			    		}
        						
        						calendar.setTimeInMillis(lUpdateMilis);
        						final int nSpWeekday = calendar.get(Calendar.DAY_OF_WEEK);
        						if (nSpWeekday == Calendar.SUNDAY)
        						{
        							nSpWeekdayIndex = 6;
        						}
        						else
        						{
        							nSpWeekdayIndex = nSpWeekday-2;
        						}
        					}
			        		catch (IllegalArgumentException e) {}
			        		catch (ArrayIndexOutOfBoundsException e) {}
			        		
			        		String[] sWeekDays = new String[] {ctx.getString(R.string.mon), ctx.getString(R.string.tue), ctx.getString(R.string.wed), ctx.getString(R.string.thu), ctx.getString(R.string.fri), ctx.getString(R.string.sat), ctx.getString(R.string.sun)};
			        		String sDate;
			        		// "Today" or "tomorrow" is relative to the current weekday. Any other
			        		// day shows its name.
			        		if (nCurrWeekdayIndex == nSpWeekdayIndex)
			        		{
			        			sDate = ctx.getString(R.string.today);
			        		}
			        		else if ((nCurrWeekdayIndex+1)%7 == nSpWeekdayIndex)
			        		{
			        			sDate = ctx.getString(R.string.tomorrow);
			        		}
			        		else 
			        		{
			        			sDate = sWeekDays[nSpWeekdayIndex%7];
			        		}
							sTickText = ctx.getString(R.string.schedule_play)+": "+sDate+" "+Static.getDisplayTime(context, nHour, nMin);
						}
					}
					

					Intent spIntent = new Intent();
					// The early alarm only calls setAlarm() again, which recomputes the run and
					// shows the notice once within 12 hours.
					if (bMoreThan12H)
					{
						spIntent.setAction(INTENT_ACTION_SCHEDULE_PLAY_SET_ALARM);
					}
					else
					{
						spIntent.setAction(INTENT_ACTION_SCHEDULE_PLAY);
					}
					spIntent.setClass(ctx, SchedulePlayReceiver.class);
					// Both alarm kinds share request code 0 and this class, so only the action
					// tells their PendingIntents apart.
					PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, spIntent, 0);
					AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
					if (bEnable)
					{
						alarmManager.set(AlarmManager.RTC_WAKEUP, lUpdateMilis, pendingIntent);
						if (bShowOnStatusBar && !bMoreThan12H)
						{
							showNotification(ctx, sTickText);
						}
						else
						{
							cancelNotification(ctx);
						}
					}
					else
					{
						alarmManager.cancel(pendingIntent);
						cancelNotification(ctx);
					}
					
					bResult = true;
				}
			}
		}
		
		return bResult;
	}
	
	
	public static boolean cancelAlarms(final Context context) 
	{
		boolean bResult = false;
		
		if (context == null)
		{
			bResult = false;
		}
		else
		{
			Context ctx = context.getApplicationContext();

			AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
	
			Intent spIntent = new Intent();
			spIntent.setClass(ctx, SchedulePlayReceiver.class);
	
			// Cancel both actions, because either kind may be pending.
			spIntent.setAction(INTENT_ACTION_SCHEDULE_PLAY_SET_ALARM);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, spIntent, 0);
			alarmManager.cancel(pendingIntent);
			
			spIntent.setAction(INTENT_ACTION_SCHEDULE_PLAY);
			pendingIntent = PendingIntent.getBroadcast(ctx, 0, spIntent, 0);
			alarmManager.cancel(pendingIntent);
			
			bResult = true;
		}

		return bResult;
	}

	
	
	private static void showNotification(Context ctx, String tickerText)
	{
		// The extended status bar view
		CharSequence contentTitle = ctx.getString(R.string.app_name);// Title
		CharSequence contentText	= tickerText;// Content

		Intent intent 	= new Intent(ctx, PlayerLaunch.class);
		PendingIntent contentIntent 	= PendingIntent.getActivity(ctx, 0, intent, 0);

		Notification notif 	= new Notification(R.drawable.img_schedule_play_on, tickerText, System.currentTimeMillis());
		notif.setLatestEventInfo(ctx, contentTitle, contentText, contentIntent);
		
		NotificationManager nm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		// Use the string resource as a unique id.
		nm.notify(R.string.schedule_play, notif);
	}
	
	
	private static void cancelNotification(Context ctx)
	{
		NotificationManager nm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	    nm.cancel(R.string.schedule_play);
	}
	
	
	public static void acquireScreenLightWakeLock(Context ctx, long timeout)
	{
		LogI("acquireScreenLightWakeLock-mWakeLock != null?"+(mWakeLock != null));

		if (mWakeLock == null) 
    	{
	        final PowerManager pm = (PowerManager)ctx.getApplicationContext().getSystemService(Context.POWER_SERVICE);
	        // Turn the screen on brightly when the lock is acquired.
	        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, SchedulePlayReceiver.class.getName());
	        // Not reference counted, so one release() ends any number of acquire() calls. The
	        // timeout also ends it.
	        mWakeLock.setReferenceCounted(false);
    	}
	    mWakeLock.acquire(timeout);
	}
	
	
	public static void releaseScreenLightWakeLock()
	{
		LogI("releaseScreenLightWakeLock-mWakeLock != null?"+(mWakeLock != null));

		if (mWakeLock != null) 
		{
	        if (mWakeLock.isHeld()) 
	        {
	            mWakeLock.release();
	        }
	        // Cleared so the next acquire builds a new lock.
	        mWakeLock = null;
		}
	}
	

	private static void LogI(String s)
	{
	}
	
	  
    static final String INTENT_ACTION_SCHEDULE_PLAY		= "lormedor.player.INTENT_ACTION_SCHEDULE_PLAY";
    static final String INTENT_ACTION_SCHEDULE_PLAY_SET_ALARM		= "lormedor.player.INTENT_ACTION_SCHEDULE_PLAY_SET_ALARM";
}
