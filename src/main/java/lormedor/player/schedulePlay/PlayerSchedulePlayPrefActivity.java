/*
 * Loads the saved Schedule Play values into fields in onCreate, builds rows that only show them,
 * and lets the row clicks open dialogs that change the fields and refresh the summaries. Checkbox
 * rows keep their own checked state until Save reads them. Save packs the seven day boxes into one
 * repeat bitmask, writes every key in one commit, then calls SchedulePlayReceiver.setAlarm. Save
 * and Cancel both close the screen, and only Save writes anything.
 */
package lormedor.player.schedulePlay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lormedor.player.PlayerWidgetData;
import lormedor.player.R;
import lormedor.player.common.Lan;
import lormedor.player.common.Static;

/**
 * Detailed Schedule Play settings, opened from the Settings row: switch, start time, station (from
 * the widget presets), repeat days, duration, alarm volume and the status-bar notice. The rows keep
 * their values in fields; Save writes them into the package store, where the row, the receiver and
 * the service read them, and re-arms the alarm. Cancel and BACK leave the store as it was.
 */
public class PlayerSchedulePlayPrefActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener, View.OnClickListener
{
	/**
	 * The package-named store, read once in onCreate and written only by Save.
	 */
	private SharedPreferences mSp = null;
	
	private CheckBoxPreference mCBPrefOn = null;
	private Preference mPrefStartTime = null;
	private Preference mPrefStation = null;
	private CheckBoxPreference[] mCBPrefDays = new CheckBoxPreference[7];	// Monday first, as the repeat bits
	private Preference mPrefDuration = null;
	private Preference mPrefVolume = null;
	private CheckBoxPreference mCBPrefStatBar = null;
	
	/**
	 * Start hour (0 to 23) and minute, kept here until Save turns them into the next run's
	 * minutes.
	 */
	private int mnHour = 0;
	private int mnMin = 0;
	/**
	 * Preset station id; 0 means no station, which shows "not set" and forces the switch off at
	 * Save.
	 */
	private int mnRadId = 0;
	private String msRadName = null;
	/**
	 * Empty when nothing is stored; otherwise the URL field of the chosen preset.
	 */
	private String msURL = null;
	private int mnDuration = 0;		// Minutes, 0 means no auto-stop
	private int mnVolume = 0;		// Percent
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.schedule_play_setting);
		setContentView(R.layout.schedule_play_preferences);
		
		mSp = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		// The stored value is minutes; -1 when absent. Only a positive value is used, so 0 also
		// falls back to the current time.
		int nStartTime = mSp.getInt(getString(R.string.key_sp_starttime), -1);
		if (nStartTime > 0)
		{
			// Minutes to hour of day and minute, e.g. 1930 gives 1930/60 = 32, 32%24 = 8, and
			// 1930%60 = 10, so 08:10.
			mnHour = nStartTime/60%24;
			mnMin = nStartTime%60;
		}
		else
		{
			// No stored time, so start from the current time.
			Calendar cld = Calendar.getInstance();
			mnHour = cld.get(Calendar.HOUR_OF_DAY);
			mnMin = cld.get(Calendar.MINUTE);
		}
		mnRadId = mSp.getInt(getString(R.string.key_sp_id), 0);
		msRadName = mSp.getString(getString(R.string.key_sp_station), null);
		msURL = mSp.getString(getString(R.string.key_sp_url), "");
		mnDuration = mSp.getInt(getString(R.string.key_sp_duration), 0);
		
		// Until a volume is saved, offer the current music volume.
		AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		// Multiplying before dividing keeps the fraction; e.g. level 7 of 15 gives 700/15 = 46
		// percent.
		mnVolume = mSp.getInt(getString(R.string.key_sp_volume), 
				audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)*100/audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		
		// The rows must exist before updateSummaries writes into them.
		setPreferenceScreen(createPreferenceHierarchy());
		updateSummaries();
		
		// Both buttons go to onClick, which finishes the screen either way.
		findViewById(R.id.BtnSchedulePlaySave).setOnClickListener(this);
		findViewById(R.id.BtnSchedulePlayCancel).setOnClickListener(this);
	}
	
	
	private PreferenceScreen createPreferenceHierarchy()
	{
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		
		mCBPrefOn = newCheckBoxPreference(root, R.string.enable_schedule_play, mSp.getBoolean(getString(R.string.key_sp_on), false));
		mPrefStartTime = newPreference(root, R.string.start_time);
		mPrefStation = newPreference(root, R.string.station);
		
		PreferenceCategory prefCatRepeat = new PreferenceCategory(this);
		prefCatRepeat.setTitle(R.string.repeat);
		root.addPreference(prefCatRepeat);
		int[] nDayIds = new int[] {R.string.monday, R.string.tuesday, R.string.wednesday, R.string.thursday, R.string.friday, R.string.saturday, R.string.sunday};
		int[] nDayKeyIds = new int[] {R.string.key_days_monday, R.string.key_days_tuesday, R.string.key_days_wednesday, R.string.key_days_thursday, R.string.key_days_friday, R.string.key_days_saturday, R.string.key_days_sunday};
		// Bit i stands for day i, Monday first, so 31 (bits 0 to 4) checks Monday to Friday.
		int nRepeat = mSp.getInt(getString(R.string.key_sp_repeat), 0);
		for (int i=0; i<7; i++)
		{
			mCBPrefDays[i] = newCheckBoxPreference(prefCatRepeat, nDayIds[i], (nRepeat&(1<<i)) != 0);
			// The rows are not persistent, so this key is not written to the store.
			mCBPrefDays[i].setKey(getString(nDayKeyIds[i]));
		}
		
		PreferenceCategory prefCatOther = new PreferenceCategory(this);
		prefCatOther.setTitle(R.string.schedule_play_setting);
		root.addPreference(prefCatOther);
		mPrefDuration = newPreference(prefCatOther, R.string.duration);
		mPrefVolume = newPreference(prefCatOther, R.string.alarm_volume);
		// Shown by default when nothing is stored.
		mCBPrefStatBar = newCheckBoxPreference(prefCatOther, R.string.show_on_status_bar, mSp.getBoolean(getString(R.string.key_sp_statbar_show), true));
		mCBPrefStatBar.setSummary(R.string.show_on_status_bar_hint);
		
		return root;
	}
	
	
	/**
	 * Rows are not persistent: nothing reaches the store before Save.
	 */
	private Preference newPreference(PreferenceGroup parent, int nTitleId)
	{
		Preference pref = new Preference(this);
		pref.setTitle(nTitleId);
		pref.setPersistent(false);
		pref.setOnPreferenceClickListener(this);
		parent.addPreference(pref);
		return pref;
	}
	
	
	private CheckBoxPreference newCheckBoxPreference(PreferenceGroup parent, int nTitleId, boolean bChecked)
	{
		CheckBoxPreference pref = new CheckBoxPreference(this);
		pref.setTitle(nTitleId);
		pref.setPersistent(false);
		pref.setChecked(bChecked);
		parent.addPreference(pref);
		return pref;
	}
	
	
	private void updateSummaries()
	{
		mPrefStartTime.setSummary(Static.getDisplayTime(this, mnHour, mnMin));
		// The name shows only when there is both an id and a name.
		mPrefStation.setSummary((mnRadId != 0 && msRadName != null) ? msRadName : getString(R.string.not_set));
		// Minutes as hh:mm, e.g. 95 shows "01:35".
		mPrefDuration.setSummary((mnDuration != 0) ? String.format("%02d:%02d", mnDuration/60, mnDuration%60) : getString(R.string.none));
		mPrefVolume.setSummary(mnVolume + "%");
	}
	
	
	/**
	 * Only the plain rows reach this method; the checkbox rows get no click listener and toggle
	 * themselves.
	 */
	public boolean onPreferenceClick(Preference preference)
	{
		if (preference == mPrefStartTime)
		{
			showTimeSetDialog(false);
		}
		else if (preference == mPrefDuration)
		{
			showTimeSetDialog(true);
		}
		else if (preference == mPrefStation)
		{
			showStationDialog();
		}
		else if (preference == mPrefVolume)
		{
			showVolumeDialog();
		}
		return true;
	}
	
	
	/**
	 * One picker for the start time and for the duration (hours and minutes, always 24-hour).
	 */
	private void showTimeSetDialog(final boolean bDuration)
	{
		LinearLayout ll = (LinearLayout)getLayoutInflater().inflate(R.layout.time_picker, null);
		final TimePicker timePicker = (TimePicker)ll.findViewById(R.id.timePicker);
		// The duration always uses 24 hours, so the hour field reads as a count of hours. The
		// start time follows the system's clock format.
		timePicker.setIs24HourView(bDuration || DateFormat.is24HourFormat(this));
		// The duration splits into hours and minutes, so this picker can hold at most 23:59.
		timePicker.setCurrentHour(bDuration ? mnDuration/60 : mnHour);
		timePicker.setCurrentMinute(bDuration ? mnDuration%60 : mnMin);
		
		new AlertDialog.Builder(this)
		.setTitle(bDuration ? getString(R.string.duration) + " " + getString(R.string.hh_mm) : getString(R.string.start_time))
		.setView(ll)
		.setPositiveButton(R.string.save, 
			new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					// Clears focus so that a value still being typed into a field is taken in
					// before the picker is read.
					timePicker.clearFocus();
					if (bDuration)
					{
						// E.g. 1 hour 35 minutes is stored as 95.
						mnDuration = timePicker.getCurrentHour()*60+timePicker.getCurrentMinute();
					}
					else
					{
						mnHour = timePicker.getCurrentHour();
						mnMin = timePicker.getCurrentMinute();
					}
					updateSummaries();
				}
			}
		)
		.setNegativeButton(android.R.string.cancel, null)
		.show();
	}
	
	
	/**
	 * Lists the filled preset slots with their number; the name, language and URL come from the
	 * presets' display cache ("name\tename\tlan\turl").
	 */
	private void showStationDialog()
	{
		// The index is the preset slot, and the list shows it as slot i+1.
		int[] nRadIds = PlayerWidgetData.getWidgetPresetsRadId(this);
		final List<Map<String, Object>> presets = new ArrayList<Map<String, Object>>();
		for (int i=0; i<nRadIds.length; i++)
		{
			String sPresetsEx = PlayerWidgetData.getPresetsEx(this, i);
			String sName = PlayerWidgetData.getDispRadName(sPresetsEx, new Lan().GetRadioDspISO3LanColumnName(PlayerWidgetData.getLanCode(sPresetsEx)));
			// Leaves out empty slots (id 0) and slots whose cache gives no display name.
			if (nRadIds[i] != 0 && sName != null)
			{
				Map<String, Object> preset = new HashMap<String, Object>();
				preset.put("no", String.valueOf(i+1));
				preset.put("name", sName);
				preset.put("id", nRadIds[i]);
				// The fourth tab-separated field of the cache entry is the URL.
				preset.put("url", sPresetsEx.split(PlayerWidgetData.msPresetsExSplit)[3]);
				presets.add(preset);
			}
		}
		
		// With no filled preset there is no dialog, and the chosen station stays as it was.
		if (presets.isEmpty())
		{
			Toast.makeText(this, R.string.sp_no_presets_station_msg, Toast.LENGTH_LONG).show();
			return;
		}
		
		new AlertDialog.Builder(this)
		.setTitle(R.string.select_from_presets)
		.setAdapter(new SimpleAdapter(this, presets, R.layout.widget_presets_item, new String[] {"no", "name"}, new int[] {R.id.TVWidgetNo, R.id.TVName}), 
			new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					// which indexes the list of filled slots only, so it can differ from the slot
					// number.
					Map<String, Object> preset = presets.get(which);
					mnRadId = (Integer)preset.get("id");
					msRadName = (String)preset.get("name");
					msURL = (String)preset.get("url");
					updateSummaries();
					Toast.makeText(PlayerSchedulePlayPrefActivity.this, R.string.station_selected, Toast.LENGTH_SHORT).show();
				}
			}
		)
		.show();
	}
	
	
	private void showVolumeDialog()
	{
		LinearLayout ll = (LinearLayout)getLayoutInflater().inflate(R.layout.alarm_volume_setting, null);
		final TextView tvVolume = (TextView)ll.findViewById(R.id.TVVolume);
		final SeekBar sbVolume = (SeekBar)ll.findViewById(R.id.SBVolume);
		// A maximum of 100 makes the progress the volume percent directly.
		sbVolume.setMax(100);
		sbVolume.setProgress(mnVolume);
		tvVolume.setText(mnVolume + "%");
		sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		{
			public void onProgressChanged(SeekBar seekBar, int nProgress, boolean bFromUser)
			{
				// Updates only the label; the field changes on Save.
				tvVolume.setText(nProgress + "%");
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		
		new AlertDialog.Builder(this)
		.setTitle(R.string.alarm_volume)
		.setView(ll)
		.setPositiveButton(R.string.save, 
			new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					// Only Save reads the bar, so Cancel keeps the earlier volume.
					mnVolume = sbVolume.getProgress();
					updateSummaries();
				}
			}
		)
		.setNegativeButton(android.R.string.cancel, null)
		.show();
	}
	
	
	public void onClick(View v)
	{
		if (v.getId() == R.id.BtnSchedulePlaySave)
		{
			// Packs the checked days into the bit layout that createPreferenceHierarchy reads
			// back.
			int nRepeat = 0;
			for (int i=0; i<7; i++)
			{
				if (mCBPrefDays[i].isChecked())
				{
					nRepeat |= 1<<i;
				}
			}
			
			SharedPreferences.Editor editor = mSp.edit();
			// Schedule Play stays off while no station is chosen.
			editor.putBoolean(getString(R.string.key_sp_on), mCBPrefOn.isChecked() && mnRadId != 0);
			// Local minutes of the next run, computed with the days that are saved with it.
			editor.putInt(getString(R.string.key_sp_starttime), (int)(SchedulePlayReceiver.getNewStartTime(mnHour, mnMin, nRepeat, false)/1000/60));
			editor.putInt(getString(R.string.key_sp_repeat), nRepeat);
			editor.putInt(getString(R.string.key_sp_id), mnRadId);
			editor.putString(getString(R.string.key_sp_station), msRadName);
			editor.putString(getString(R.string.key_sp_url), msURL);
			editor.putInt(getString(R.string.key_sp_duration), mnDuration);
			editor.putInt(getString(R.string.key_sp_volume), mnVolume);
			editor.putBoolean(getString(R.string.key_sp_statbar_show), mCBPrefStatBar.isChecked());
			editor.commit();
			
			// Called only after commit, so every value above is already stored when it runs.
			SchedulePlayReceiver.setAlarm(this, true, false);
		}
		// Cancel reaches here too, leaving the store untouched.
		finish();
	}
}
