/*
 * Shows a preferences row that lets the user turn a scheduled play on or off, pick its start time,
 * and open a separate screen for its other settings. All state lives in the app's private
 * SharedPreferences file named after the package, under keys shared with SchedulePlayReceiver.
 * onBindView and checkSchedulePlayChanged read that state into the bound views. The toggle and the
 * time dialog write it back and then call SchedulePlayReceiver.setAlarm so the alarm follows the
 * stored values. The start time is stored as local minutes since the epoch, from which hour and
 * minute are taken with /60%24 and %60. The repeat setting is a seven-bit weekday mask, Monday in
 * bit 0 through Sunday in bit 6.
 */
package lormedor.player.schedulePlay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

import lormedor.player.PlayerPreference;
import lormedor.player.R;

public class PlayerSchedulePlayPref extends Preference implements View.OnClickListener
{
	private Context mContext = null;
	private ImageButton mImgSchedulePlayOn = null;
	private TextView mTVSchedulePlayTime = null;
	private LinearLayout mLLSchedulePlay = null; 
	private TextView mTVSchedulePlayRadName = null; 
	private TextView mTVSchedulePlayRepeat = null; 
	private boolean mbSchedulePlayOn = false;
	private String msRadName = null;
	private int mnRepeat = 0;
	/**
	 * Holds the value stored under key_sp_starttime, a count of local minutes since the epoch
	 * rather than minutes into the day; values of 0 or less are treated as unset here.
	 */
	private int mnStartTime = 0; // Local start time in minutes
	
	private TimePicker mTimePicker = null;
    /**
     * The dialog and its picker are built on first use in showTimeSetDialog and reused on later
     * openings.
     */
    private AlertDialog mTimeSetDialog = null;
    
    
	public PlayerSchedulePlayPref(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		mContext = context;
		// The widget layout supplies the toggle, time, station and repeat views that onBindView
		// looks up; the base class places it in the row's widget area.
		setWidgetLayoutResource(R.layout.pref_item_schedule_play);
	}

	
	@Override
	protected void onBindView(View view)
	{
		// A row can be rebound whenever the list redraws, so the view fields are fetched again
		// here and then refreshed from stored preferences.
		super.onBindView(view);

		// "Schedule Play" On/Off
		mImgSchedulePlayOn = (ImageButton)view.findViewById(R.id.ImgSchedulePlayOn);
		mImgSchedulePlayOn.setOnClickListener(this);
		
		// Schedule Play Time
		mTVSchedulePlayTime = (TextView)view.findViewById(R.id.TVSchedulePlayTime);
		mTVSchedulePlayTime.setOnClickListener(this);
		
		mLLSchedulePlay = (LinearLayout)view.findViewById(R.id.LLSchedulePlay);
		mLLSchedulePlay.setOnClickListener(this);
		
		mTVSchedulePlayRadName = (TextView)view.findViewById(R.id.TVSchedulePlayRadName);
		mTVSchedulePlayRepeat = (TextView)view.findViewById(R.id.TVSchedulePlayRepeat);
		
		// Must run after all four views are assigned, because checkSchedulePlayChanged writes into
		// the station and repeat text views without a null check.
		checkSchedulePlayChanged();
	}
	
	@Override
	protected void onClick()
	{
		// Clicks are handled by the widget's own views.
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index)
	{
		// Reads android:defaultValue as an integer, giving 0 when none is declared.
		return ta.getInteger(index, 0);
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		if(!restoreValue)
		{ 
			// Use the default value given by onGetDefaultValue()
			int value = (Integer)defaultValue;
			// Stores the default only on first use; when restoring, nothing is read here, since
			// the row's content is loaded from the package-named preferences file instead.
			persistInt(value);
		}
	}
	
	@Override
	protected Parcelable onSaveInstanceState()
	{
		final Parcelable superState = super.onSaveInstanceState();
		// A persistent Preference has nothing extra to save.
		if (isPersistent())
		{
			return superState;
		}
		final SavedState myState = new SavedState(superState);
		return myState;
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		// Only a SavedState carries an extra field; any other state goes straight to the base
		// class.
		if(!state.getClass().equals(SavedState.class))
		{
			super.onRestoreInstanceState(state);
		}
		else
		{
			SavedState myState = (SavedState) state;
			super.onRestoreInstanceState(myState.getSuperState());
			// Asks the list to rebind the row, which reloads its views from stored preferences.
			notifyChanged();
		}
	}
	
	
	private static class SavedState extends BaseSavedState
	{
		int clickCounter;
		public SavedState(Parcel source)
		{
			super(source);
			// The int follows the base state in the parcel, matching the write order in
			// writeToParcel.
			clickCounter = source.readInt();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);
			dest.writeInt(clickCounter);
		}

		
		public SavedState(Parcelable superState)
		{
			super(superState);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = 
				new Parcelable.Creator<SavedState>()
				{
					public SavedState createFromParcel(Parcel in)
					{
						return new SavedState(in);
					}
	
					public SavedState[] newArray(int size)
					{
						return new SavedState[size];
					}
				};
	}

	
	@Override
	public void onClick(View v)
	{
		if (v == mImgSchedulePlayOn)
		{
			Context context = getContext();
			SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
			// A station id of 0 means no station is chosen, and the toggle is then ignored;
			// checkSchedulePlayChanged also disables the button in that case.
			int nRadId = sp.getInt(context.getString(R.string.key_sp_id), 0);
			
			// Just in case.
			if (nRadId == 0)
				return;
			
			mbSchedulePlayOn = !mbSchedulePlayOn;
			if (mbSchedulePlayOn)
				v.setBackgroundResource(R.drawable.img_schedule_play_on);
			else 
				v.setBackgroundResource(R.drawable.img_schedule_play_off);
			
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(context.getString(R.string.key_sp_on), mbSchedulePlayOn);
			// Committed before setAlarm, because setAlarm reads key_sp_on back from the same file
			// to decide whether to set or cancel the alarm and notification.
			editor.commit();

			LogI("onClick()-mImgSchedulePlayOn");
			// With bNew true, setAlarm does not switch off an enabled one-time schedule; it
			// cancels existing alarms and sets the next one when the flag is on.
			SchedulePlayReceiver.setAlarm(context, true, false);
		}
		else if (v == mTVSchedulePlayTime)
		{
			LogI("onClick()-mTVSchedulePlayTime");
			showTimeSetDialog();
		}
		else if (v == mLLSchedulePlay)
		{
			LogI("onClick()-mLLSchedulePlay");
			// The context must be a PlayerPreference activity, since the cast fails otherwise.
			Intent intent = new Intent((PlayerPreference)getContext(), PlayerSchedulePlayPrefActivity.class);
			getContext().startActivity(intent);
		}
	}

	
	private void showTimeSetDialog()
    {
    	if (mTimeSetDialog == null)
    	{
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout ll = (LinearLayout)inflater.inflate(R.layout.time_picker, null);
    		
			if (ll != null)
			{
				mTimePicker = (TimePicker)ll.findViewById(R.id.timePicker);
			}

    		mTimeSetDialog = new AlertDialog.Builder(getContext())
    		.setIcon(R.drawable.img_schedule_play_on)
    		.setTitle(R.string.start_time)
    		.setView(ll)
    		.setPositiveButton(R.string.save, 
    			new DialogInterface.OnClickListener() 
    			{
    				public void onClick(DialogInterface dialog, int whichButton) 
    				{
    					// Clearing focus commits any value still being typed into the picker
    					// fields before they are read.
    					mTimePicker.clearFocus();
    					if (mTVSchedulePlayTime != null)
    					{
    						int nHour = mTimePicker.getCurrentHour();
    						int nMin = mTimePicker.getCurrentMinute();

    						LogI("showTimeSetDialog()-1");
    						// With bGMT false the result is epoch millis plus the zone offset, so
    						// dividing by 60000 gives local minutes since the epoch. For 07:30
    						// local, the result N satisfies N/60%24 == 7 and N%60 == 30. It also
    						// lands on the next day allowed by mnRepeat, which lets setAlarm at
    						// boot recognise a one-time time that has already passed.
    						mnStartTime = (int)(SchedulePlayReceiver.getNewStartTime(nHour, nMin, mnRepeat, false)/1000/60);
    						
    						updateSchedulePlayTime(nHour, nMin);

							Context context = getContext();
							SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							
							int nRadId = sp.getInt(context.getString(R.string.key_sp_id), 0);
							if (nRadId != 0)
							{
								// If the channel is valid, then turn on SP if set time.
								editor.putBoolean(context.getString(R.string.key_sp_on), true);
								// Synchronize the user interface.
								mbSchedulePlayOn = true;
								if (mImgSchedulePlayOn != null)
								{
									mImgSchedulePlayOn.setBackgroundResource(R.drawable.img_schedule_play_on);
								}
							}
							
							editor.putInt(context.getString(R.string.key_sp_starttime), mnStartTime);
							editor.commit();
	
							// Reading the flag back after commit gives either the value just set
							// or the earlier stored one, so the alarm is rescheduled only when the
							// schedule is on.
							if (sp.getBoolean(context.getString(R.string.key_sp_on), false))
							{
								LogI("showTimeSetDialog()-1");
	    						SchedulePlayReceiver.setAlarm(context, true, false);
							}
    					} // end - if (mTVSchedulePlayTime != null)
    				}
    			}
    		)
    		.setNegativeButton(android.R.string.cancel, 
    			new DialogInterface.OnClickListener() 
    			{
    				public void onClick(DialogInterface dialog, int whichButton) 
    				{
    				}
    			}
    		)
    		.create();
    	}
    		
    	// 12/24 hour
    	String sTimeFormat = Settings.System.getString(mContext.getContentResolver(), Settings.System.TIME_12_24);
    	boolean bIs24Hour = true;
    	if (sTimeFormat != null)
    	{
    		// Any value other than "24" selects the 12-hour picker, while a missing setting keeps
    		// the 24-hour default.
    		bIs24Hour = sTimeFormat.equals("24");
    	}
    	mTimePicker.setIs24HourView(bIs24Hour);

    	// Time
    	if (mnStartTime <= 0)
    	{
	    	// With no stored time, the picker starts at the current clock time.
	    	Calendar cld = Calendar.getInstance();
			int nHour = cld.get(Calendar.HOUR_OF_DAY);
			int nMin = cld.get(Calendar.MINUTE);
			
			mTimePicker.setCurrentHour(nHour);
			mTimePicker.setCurrentMinute(nMin);
    	}
    	else
    	{
    		// The same split used elsewhere applies, local minutes since the epoch with hours
    		// taken modulo 24.
    		mTimePicker.setCurrentHour(mnStartTime/60%24);
			mTimePicker.setCurrentMinute(mnStartTime%60);
    	}

    	mTimeSetDialog.show();
    }

	
	private void updateSchedulePlayTime(int nHour, int nMin)
	{
		// Update time on the preference view.
		if (mTVSchedulePlayTime != null)
		{
			// 12/24 hour
	    	String sTimeFormat = Settings.System.getString(mContext.getContentResolver(), Settings.System.TIME_12_24);
	    	boolean bIs24Hour = true;
	    	if (sTimeFormat != null)
	    	{
	    		bIs24Hour = sTimeFormat.equals("24");
	    	}
		
			String sTime = null;
			if (bIs24Hour)
			{
				sTime = String.format("%02d:%02d", nHour, nMin);
			}
			else 
			{
				boolean bIsAM;
				// In 12-hour mode hour 0 shows as 12 AM, 12 becomes 0 and shows as 12 PM, and 13
				// shows as 01 PM; the marker goes on a second line.
				if (nHour >= 0 && nHour < 12)
				{
					bIsAM = true;
				}
				else 
				{
					bIsAM = false;

					nHour %= 12;
				}
				
				sTime = String.format("%02d:%02d", nHour==0?12:nHour, nMin);

				if (bIsAM)
				{
					sTime += "\nAM";
				}
				else
				{
					sTime += "\nPM";
				}
			}
			
			mTVSchedulePlayTime.setText(sTime);
		}
	}


	public void checkSPStatusChanged()
	{
		// Does nothing until onBindView has assigned the views, so callers may invoke it before
		// the row is bound.
		if (mImgSchedulePlayOn != null)
		{
			Context context = getContext();
			if (context == null)
				return;
			
			SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
			mbSchedulePlayOn = sp.getBoolean(context.getString(R.string.key_sp_on), false);
			if (mbSchedulePlayOn)
				mImgSchedulePlayOn.setBackgroundResource(R.drawable.img_schedule_play_on);
			else 
				mImgSchedulePlayOn.setBackgroundResource(R.drawable.img_schedule_play_off);
		}
	}
	
	
	public void checkSchedulePlayChanged()
	{
		checkSPStatusChanged();
		
		if (mImgSchedulePlayOn != null)
		{
			Context context = getContext();
			if (context == null)
				return;
			
			SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
			
			int nRadId = sp.getInt(context.getString(R.string.key_sp_id), 0);
			mImgSchedulePlayOn.setEnabled(nRadId != 0);
			
			msRadName = sp.getString(context.getString(R.string.key_sp_station), context.getString(R.string.not_set));
			mTVSchedulePlayRadName.setText(msRadName);
			
			// Cached here so the time dialog passes the current repeat mask to getNewStartTime.
			mnRepeat = sp.getInt(context.getString(R.string.key_sp_repeat), 0);
			if (mnRepeat == 0)
			{
				mTVSchedulePlayRepeat.setText(R.string.once);
			}
			else if (mnRepeat == 127)
			{
				mTVSchedulePlayRepeat.setText(R.string.every_day);
			}
			else 
			{
				// 127 has all seven bits set; any other mask lists its days in Monday-first order,
				// so 21 (bits 0, 2 and 4) gives the localized Mon, Wed and Fri.
				String[] sWeekDays = new String[] {context.getString(R.string.mon), context.getString(R.string.tue), context.getString(R.string.wed), context.getString(R.string.thu), context.getString(R.string.fri), context.getString(R.string.sat), context.getString(R.string.sun)};
				String sRepeat = null;
				for (int i=0; i<sWeekDays.length; i++)
				{
					if ((mnRepeat&(1<<i)) != 0)
					{
						if (sRepeat != null)
							sRepeat += " ";
						else
							sRepeat = "";

						sRepeat += sWeekDays[i];
					}
				}
				mTVSchedulePlayRepeat.setText(sRepeat);
			}
			
			// A missing start time reads as -1 and, like 0, displays as 00:00, or 12:00 AM in
			// 12-hour mode.
			mnStartTime = sp.getInt(context.getString(R.string.key_sp_starttime), -1);
			int nHour = 0, nMin = 0;
			if (mnStartTime > 0)
			{
				nHour = mnStartTime/60%24;
				nMin = mnStartTime%60;
			}
			updateSchedulePlayTime(nHour, nMin);
		}
	}
	
	
    /**
     * Logging hook with an empty body, so calls to it have no effect.
     */
    @SuppressWarnings("unused")
	private void LogI(String s)
    {
    }
}
