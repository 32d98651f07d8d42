/*
 * Builds and runs the player's settings screen: a preference tree for the media account, scheduled
 * play, buffering, auto-reconnect, database updates, station-list storage location and an about
 * entry. Two stores take part. The private store named after the package holds typed values (ints,
 * booleans, a tab-joined account string). The screen's own store receives the strings that the
 * list and text dialogs write. onSharedPreferenceChanged listens on the screen's store, parses
 * each edit, compares it with the package value and broadcasts a command to the service through
 * the parent Player activity. Replies come back through UpdateReceiver and
 * onCheckMyMymediaUComplete, which update the package store, summaries and titles.
 */
package lormedor.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.File;

import lormedor.player.schedulePlay.PlayerSchedulePlayPref;

/**
 * Must run as a child of a Player activity. onCreate casts getParent() to Player, and dialogs,
 * command sending and back-key handling all go through that parent.
 */
public class PlayerPreference
    extends PreferenceActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener
{
    // life cycle
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        int nBufferingTime;
        SharedPreferences prefs;
        Resources res;
        String sMyMediaU;
        boolean bShowPwd;
        String sAccount;
        String sPwd;
        String[] sMyMediaUArray;
        String[] sBuffering_times;
        String[] sBuffering_times_value;
        int nLocation;
        int nIndex;

        super.onCreate(savedInstanceState);

        // The package-named private store supplies every start-up value. The widgets created below
        // are filled from it rather than from their own keys.
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // 设置初始值
        sMyMediaU = prefs.getString(msKey_MediaU, "");
        bShowPwd = prefs.getBoolean(msKey_MediaU_Show_Pwd, false);
        mbAutoUpdate = prefs.getBoolean(msKey_AutoUpdate, mDB_AUTO_UPDATE_DEFAULT);
        // -1 marks a location that has never been stored; below it is treated the same as 0.
        nLocation = prefs.getInt(msKey_SetStationListStorageLocation, -1);
        boolean bAutoReconnect = prefs.getBoolean(msKey_Auto_Reconnect, mAUTO_RECONNECT_DEFAULT);
        nBufferingTime = prefs.getInt(msKey_BufferingTime, mBUFFERING_TIME_DEFAULT);

        // create prefereence screen
        setPreferenceScreen(createPreferenceHierarchy());

        // 更新其初始值
        if (nBufferingTime == 0)
        {
            // A stored 0 means no buffering value was ever chosen, so the 2 * 1000 default is
            // shown instead.
            nBufferingTime = mBUFFERING_TIME_DEFAULT;
        }

        // account and password are stored tab-separated
        sAccount = null;
        sPwd = null;
        // Account and password are joined by one tab, so "user" and "pass" split into account
        // "user" and password "pass". The loop ignores any further fields. An empty stored string
        // gives account "" and no password, so the hint summary is shown.
        sMyMediaUArray = sMyMediaU.split("\t");
        for (int i = 0; i < sMyMediaUArray.length; i++)
        {
            if ((i != 0) && (i != 1))
            {
                break;
            }
            if (i == 0)
            {
                sAccount = sMyMediaUArray[i];
            }
            else
            {
                sPwd = sMyMediaUArray[i];
            }
        }

        if ((sAccount == null) || (sAccount.length() == 0))
        {
            mEtp_MyMediaU.setSummary(R.string.my_media_u_summary);
        }
        else
        {
            mEtp_MyMediaU.setSummary(R.string.has_been_set);
        }

        // Field 0 of the two-field dialog is the account and field 1 the password.
        mEtp_MyMediaU.setText(0, sAccount);
        mEtp_MyMediaU.setText(1, sPwd);
        mEtp_MyMediaU.setShowPassword(bShowPwd);

        // 给key设值，实际上是给SharedPreferences.set
        {
            // This runs before the change listener is registered, so copying the package value
            // into the screen's store here does not start an account check.
            syncPreference(msKey_MediaU);
        }

        // set buffering time
        res = getResources();
        sBuffering_times = null;
        sBuffering_times_value = null;
        if (res != null)
        {
            sBuffering_times = res.getStringArray(R.array.buffering_time);
            sBuffering_times_value = res.getStringArray(R.array.buffering_time_value);
        }
        // The buffering list is matched by value, not by label. If the stored value is 3000 and
        // "3000" sits at position 2 of the value array, index 2 is selected and label 2 becomes
        // the summary. A value missing from the array falls back to index 0.
        nIndex = 0;
        if (sBuffering_times_value != null)
        {
            for (nIndex = 0; nIndex < sBuffering_times_value.length; nIndex++)
            {
                if (nBufferingTime == Integer.valueOf(sBuffering_times_value[nIndex]))
                {
                    break;
                }
            }
            if (nIndex >= sBuffering_times_value.length)
            {
                nIndex = 0;
            }
        }
        if ((sBuffering_times != null) && (nIndex < sBuffering_times.length))
        {
            mPref_SetBuffering.setSummary(sBuffering_times[nIndex]);
        }
        // setValueIndex writes the entry value into the screen's store. The listener is not
        // registered yet, so this does not send a buffering command.
        mPref_SetBuffering.setValueIndex(nIndex);

        // set auto reconnect
        mCheckBoxPref_AutoReconnect.setChecked(bAutoReconnect);
        // set auto update db
        mCheckBoxPref_AutoUpdateDB.setChecked(mbAutoUpdate);
        // Manual update is offered only when auto update is off and no update is running.
        // mbUpdating is still false at this point; UpdateReceiver sets it later.
        mPref_ManualUpdateDB.setEnabled(!mbAutoUpdate && !mbUpdating);

        // set SetStationListStorageLocation
        if ((nLocation == -1) || (nLocation == 0))
        {
            // Entry 0 is the sdcard choice and entry 1 the flash choice, so an unset location (-1)
            // shows as sdcard.
            mPref_SetStationListStorageLocation.setTitle(R.string.save_to_sdcard);
            mPref_SetStationListStorageLocation.setValueIndex(0);
        }
        else
        {
            mPref_SetStationListStorageLocation.setTitle(R.string.save_to_flash);
            mPref_SetStationListStorageLocation.setValueIndex(1);
        }

        // 监测prerence变化
        getPreferenceScreen().getSharedPreferences()
                             .registerOnSharedPreferenceChangeListener(this);

        // create and register receiver
        mUpdateReceiver = new UpdateReceiver();
        // Service reports arrive as broadcasts on this action. Only senders holding
        // Player.msPermission_Broadcast are delivered.
        IntentFilter filter = new IntentFilter();
        filter.addAction("lormedor.player.to_activity");
        registerReceiver(mUpdateReceiver, filter, Player.msPermission_Broadcast, null);

        ((Player) getParent()).setChild(this, 3);
    }

    /**
     * Builds five top-level categories; playing and general settings are nested screens opened
     * from their category. Every widget field that onCreate and the listeners use is assigned
     * here, so this must run first. Only mEtp_MyMediaU, mPref_SetBuffering and
     * mPref_SetStationListStorageLocation get keys. Only those three write into the screen's store
     * and reach onSharedPreferenceChanged; the checkboxes and plain entries are handled by
     * mOnPreferenceClickListener instead.
     */
    private PreferenceScreen createPreferenceHierarchy()
    {
        // Root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

        {
            PreferenceCategory PrefCat_MyMediaU = new PreferenceCategory(this);
            PrefCat_MyMediaU.setTitle(R.string.my_media_u);
            root.addPreference(PrefCat_MyMediaU);
            {
                // The key makes a saved dialog write the tab-joined account into the screen's
                // store, which starts the account check in onSharedPreferenceChanged.
                mEtp_MyMediaU = new MultiEditTextPreference(this);
                mEtp_MyMediaU.setDialogTitle(R.string.my_media_u);
                mEtp_MyMediaU.setKey(msKey_MediaU);
                mEtp_MyMediaU.setTitle(R.string.my_media_u);
                mEtp_MyMediaU.setSummary(R.string.my_media_u_summary);
                mEtp_MyMediaU.setPositiveButtonText(getString(R.string.save));
                mEtp_MyMediaU.setNegativeButtonText(getString(android.R.string.cancel));
                PrefCat_MyMediaU.addPreference(mEtp_MyMediaU);
            }
        }

        {
            PreferenceCategory PrefCat_Schedule_Play = new PreferenceCategory(this);
            PrefCat_Schedule_Play.setTitle(R.string.schedule_play);
            root.addPreference(PrefCat_Schedule_Play);
            {
                // Kept in a field so onResume and UpdateReceiver can ask it to refresh.
                mP_SchedulePlay = new PlayerSchedulePlayPref(this, null);
                PrefCat_Schedule_Play.addPreference(mP_SchedulePlay);
            }
        }

        {
            PreferenceCategory PrefCat_PlayingSetting = new PreferenceCategory(this);
            PrefCat_PlayingSetting.setTitle(R.string.playing_setting);
            root.addPreference(PrefCat_PlayingSetting);
            {
                PreferenceScreen prefS_PlayingSetting = getPreferenceManager()
                        .createPreferenceScreen(this);
                prefS_PlayingSetting.setTitle(R.string.playing_setting);
                PrefCat_PlayingSetting.addPreference(prefS_PlayingSetting);
                {
                    {
                        PreferenceCategory PrefCat_Buffering = new PreferenceCategory(this);
                        PrefCat_Buffering.setTitle(R.string.buffer_setting);
                        prefS_PlayingSetting.addPreference(PrefCat_Buffering);
                        {
                            mPref_SetBuffering = new ListPreference(this);
                            mPref_SetBuffering.setTitle(R.string.buffer_length);
                            mPref_SetBuffering.setEntries(R.array.buffering_time);
                            mPref_SetBuffering.setEntryValues(R.array.buffering_time_value);
                            mPref_SetBuffering.setDialogTitle(R.string.buffer_setting);
                            mPref_SetBuffering.setKey(msKey_BufferingTime);
                            // The click listener returns false for this list, so its own selection
                            // dialog still opens.
                            mPref_SetBuffering.setOnPreferenceClickListener(mOnPreferenceClickListener);
                            PrefCat_Buffering.addPreference(mPref_SetBuffering);
                        }
                    }
                    {
                        PreferenceCategory PrefCat_AutoReconnect = new PreferenceCategory(this);
                        PrefCat_AutoReconnect.setTitle(R.string.auto_reconnect);
                        prefS_PlayingSetting.addPreference(PrefCat_AutoReconnect);
                        {
                            // No key is set, so the checked state is saved to the package store by
                            // the click listener, not by the preference itself.
                            mCheckBoxPref_AutoReconnect = new CheckBoxPreference(this);
                            mCheckBoxPref_AutoReconnect.setTitle(R.string.auto_reconnect);
                            mCheckBoxPref_AutoReconnect.setSummary(R.string.auto_reconnect_summary);
                            mCheckBoxPref_AutoReconnect.setOnPreferenceClickListener(mOnPreferenceClickListener);
                            PrefCat_AutoReconnect.addPreference(mCheckBoxPref_AutoReconnect);
                        }
                    }
                }
            }
        }

        {
            PreferenceCategory PrefCat_General = new PreferenceCategory(this);
            PrefCat_General.setTitle(R.string.General);
            root.addPreference(PrefCat_General);
            {
                PreferenceScreen prefS_General = getPreferenceManager().createPreferenceScreen(this);
                prefS_General.setTitle(R.string.General);
                PrefCat_General.addPreference(prefS_General);
                {
                    {
                        PreferenceCategory PrefCat_DBUdate = new PreferenceCategory(this);
                        PrefCat_DBUdate.setTitle(R.string.update_database);
                        prefS_General.addPreference(PrefCat_DBUdate);
                        {
                            mCheckBoxPref_AutoUpdateDB = new CheckBoxPreference(this);
                            mCheckBoxPref_AutoUpdateDB.setTitle(R.string.auto_update_database);
                            mCheckBoxPref_AutoUpdateDB.setOnPreferenceClickListener(mOnPreferenceClickListener);
                            PrefCat_DBUdate.addPreference(mCheckBoxPref_AutoUpdateDB);
                            // This plain entry only reacts to clicks. UpdateReceiver changes its
                            // title and enabled state while an update runs.
                            mPref_ManualUpdateDB = new Preference(this);
                            mPref_ManualUpdateDB.setTitle(R.string.manually_update_database);
                            mPref_ManualUpdateDB.setOnPreferenceClickListener(mOnPreferenceClickListener);
                            PrefCat_DBUdate.addPreference(mPref_ManualUpdateDB);
                        }
                    }
                    {
                        PreferenceCategory PrefCat_SetStationListStorageLocation = new PreferenceCategory(
                                this);
                        PrefCat_SetStationListStorageLocation
                                .setTitle(R.string.set_station_list_storage_location);
                        prefS_General.addPreference(PrefCat_SetStationListStorageLocation);
                        {
                            mPref_SetStationListStorageLocation = new ListPreference(this);
                            // This title is a placeholder; onCreate and onDBMoveComplete replace
                            // it to match the stored location.
                            mPref_SetStationListStorageLocation.setTitle(R.string.save_to_sdcard);
                            mPref_SetStationListStorageLocation.setSummary(R.string.set_storage_location_hint);
                            mPref_SetStationListStorageLocation
                                    .setEntries(R.array.station_list_storage_location);
                            mPref_SetStationListStorageLocation
                                    .setEntryValues(R.array.station_list_storage_location_value);
                            mPref_SetStationListStorageLocation
                                    .setDialogTitle(R.string.set_station_list_storage_location);
                            mPref_SetStationListStorageLocation
                                    .setKey(msKey_SetStationListStorageLocation);
                            mPref_SetStationListStorageLocation
                                    .setOnPreferenceClickListener(mOnPreferenceClickListener);
                            PrefCat_SetStationListStorageLocation
                                    .addPreference(mPref_SetStationListStorageLocation);
                        }
                    }
                }
            }
        }

        {
            PreferenceCategory PrefCat_About = new PreferenceCategory(this);
            PrefCat_About.setTitle(R.string.about);
            root.addPreference(PrefCat_About);
            {
                mPref_About = new Preference(this);
                mPref_About.setTitle(R.string.about);
                mPref_About.setOnPreferenceClickListener(mOnPreferenceClickListener);
                PrefCat_About.addPreference(mPref_About);
            }
        }

        return root;
    }

    @Override
    protected void onResume()
    {
        // Each time the screen returns to the foreground, the schedule-play preference is asked to
        // check whether its settings changed.
        super.onResume();

        if (mP_SchedulePlay != null)
        {
            mP_SchedulePlay.checkSchedulePlayChanged();
        }
    }

    @Override
    protected void onDestroy()
    {
        if (mUpdateReceiver != null)
        {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. That case is ignored so destruction continues.
            try
            {
                unregisterReceiver(mUpdateReceiver);
                mUpdateReceiver = null;
            }
            catch (IllegalArgumentException e)
            {
            }
        }

        // Stops change callbacks so edits to the store no longer reach this activity after it is
        // gone.
        getPreferenceScreen().getSharedPreferences()
                             .unregisterOnSharedPreferenceChangeListener(this);
        
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // A first, non-repeated back press is handed to the hosting parent, which decides what
        // back does. Repeats, other keys, and the case with no parent get default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            if (isChild())
            {
                return getParent().onKeyDown(keyCode, event);
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Finishes a location move that mHandler started. It closes the parent's dialog 1, then either
     * flips the stored location or restores the list to the old value and explains the failure.
     * Whatever the status, it ends by clearing mbSendMoveDBCmd and re-enabling the list.
     */
    private void onDBMoveComplete(int nStatus)
    {
        boolean bDeleteSyncDate;

        if (isChild())
        {
            Player parentActivity = ((Player) getParent());
            if (parentActivity != null)
            {
                parentActivity.dismissDialogEx(1);
            }
        }

        SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        // -1 if the location was never stored.
        int nDBStorageLocation = prefs.getInt(msKey_SetStationListStorageLocation, -1);
        boolean bLocationChanged = true;
        int nOldDBStorageLocation;

        bDeleteSyncDate = false;

        // Only MOVE_DB_OK counts as success; each listed failure keeps the old location. A status
        // not listed here keeps the initial true.
        switch (nStatus)
        {
            case Player.MOVE_DB_OK:
                bLocationChanged = true;
                break;
            case Player.MOVE_DB_FAIL_NO_SDCARD:
                bLocationChanged = false;
                break;
            case Player.MOVE_DB_FAIL_NO_FILE:
                bLocationChanged = false;
                break;
            case Player.MOVE_DB_FAIL_NO_ENOUGH_SPACE:
                bLocationChanged = false;
                break;
            case Player.MOVE_DB_FAIL_OTHER:
                bLocationChanged = false;
                break;
        }

        if (bDeleteSyncDate)
        {
            String mDBPath = PlayerDBOperate.getInternalDBPath(this);
            String fname = mDBPath + "SyncDate.ini";
            File fp = new File(fname);
            if (fp.exists())
            {
                try
                {
                    fp.delete();
                }
                catch (SecurityException e)
                {
                    bLocationChanged = false;
                }
            }
        }

        // The stored location is flipped, not taken from the request: 0 or -1 becomes 1 (flash),
        // and 1 becomes 0 (sdcard). The screen's store already holds the chosen string, so only
        // the package store and the title need updating.
        if (bLocationChanged)
        {
            if (nDBStorageLocation != 1)
            {
                nDBStorageLocation = 1;
                mPref_SetStationListStorageLocation.setTitle(R.string.save_to_flash);
            }
            else
            {
                nDBStorageLocation = 0;
                mPref_SetStationListStorageLocation.setTitle(R.string.save_to_sdcard);
            }
            prefEditor.putInt(msKey_SetStationListStorageLocation, nDBStorageLocation);
            prefEditor.commit();
        }
        else
        {
            // On failure, -1 is written back as 0 so the next comparison has a real value.
            // setValue puts the old entry back into the list and the screen's store, which fires
            // the change listener again. Old and new then match, so no second move starts.
            nOldDBStorageLocation = (nDBStorageLocation == 1) ? 1 : 0;
            if (nDBStorageLocation == -1)
            {
                prefEditor.putInt(msKey_SetStationListStorageLocation, nOldDBStorageLocation);
                prefEditor.commit();
            }
            mPref_SetStationListStorageLocation.setValue(String.valueOf(nOldDBStorageLocation));
            int nRes;
            // The locked-database message is only used when the failure is the generic one and the
            // database lock flag is still set.
            if ((nStatus == Player.MOVE_DB_FAIL_OTHER)
                    && (PlayerDBOperate.mbDatabaseLocked))
            {
                nRes = R.string.can_not_change_location_while_updating_db;
            }
            else if (nStatus == Player.MOVE_DB_FAIL_NO_FILE)
            {
                nRes = R.string.move_db_fail_no_file;
            }
            else
            {
                nRes = R.string.move_db_fail;
            }
            Toast.makeText(this, nRes, Toast.LENGTH_LONG).show();
        }
        // Clearing the flag makes UpdateReceiver ignore later move statuses until mHandler sends a
        // new move.
        mbSendMoveDBCmd = false;
        mPref_SetStationListStorageLocation.setEnabled(true);
    }

    /**
     * Delegates to the parent Player. Returns false when there is no parent, and callers treat
     * that as not sent.
     */
    private boolean sendBroadcastToService(Intent i)
    {
        boolean bRet = false;
        Player parentActivity = ((Player) getParent());
        if (parentActivity != null)
        {
            bRet = parentActivity.sendBroadcastToService(i);
        }
        return bRet;
    }

    /**
     * Handles clicks on the entries that have no key. It returns true when it handled a click. It
     * returns false for the two list preferences so their dialogs open.
     */
    private Preference.OnPreferenceClickListener mOnPreferenceClickListener = new Preference.OnPreferenceClickListener()
    {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
            boolean bRet = false;
            if (preference == mCheckBoxPref_AutoReconnect)
            {
                bRet = true;
                // A checkbox has already toggled when its click listener runs, so isChecked is the
                // new state. The state is saved in the package store and the service is told to
                // reread it.
                boolean bAutoReconnect = mCheckBoxPref_AutoReconnect.isChecked();
                SharedPreferences.Editor editor = getSharedPreferences(getPackageName(),
                        MODE_PRIVATE).edit();
                editor.putBoolean(msKey_Auto_Reconnect, bAutoReconnect);
                editor.commit();
                mCheckBoxPref_AutoReconnect.setChecked(bAutoReconnect);
                sendCmd(Player.AUTO_RECONNECT_CHANGE, 0, 0, null);
            }
            else if (preference == mCheckBoxPref_AutoUpdateDB)
            {
                bRet = true;
                // mbAutoUpdate also gates the manual-update entry: while auto update is on, the
                // manual entry stays disabled.
                mbAutoUpdate = mCheckBoxPref_AutoUpdateDB.isChecked();

                SharedPreferences.Editor editor = getSharedPreferences(getPackageName(),
                        MODE_PRIVATE).edit();
                editor.putBoolean(msKey_AutoUpdate, mbAutoUpdate);
                editor.commit();
                if (mPref_ManualUpdateDB != null)
                {
                    mPref_ManualUpdateDB.setEnabled(!mbAutoUpdate && !mbUpdating);
                }

                mCheckBoxPref_AutoUpdateDB.setChecked(mbAutoUpdate);

                sendCmd(Player.DB_AUTO_UPDATE_CHANGE, 0, 0, null);
            }
            else if (preference == mPref_ManualUpdateDB)
            {
                bRet = true;
                // Only sends the request. The title and enabled state change when the service
                // answers with DB_UPDATING.
                sendCmd(Player.DB_UPDATE, 0, 0, null);
            }
            else if (preference == mPref_About)
            {
                Intent intent = new Intent();
                intent.setClass(PlayerPreference.this, PlayerAbout.class);
                // If the about screen cannot be started, the exception is swallowed and the click
                // is reported as not handled.
                try
                {
                    startActivity(intent);
                    bRet = true;
                }
                catch (Exception e)
                {
                }
            }

            return bRet;
        }
    };

    /**
     * Sends the move command from the message loop, after onSharedPreferenceChanged has returned.
     * Only if the broadcast goes out does it mark the move as pending, lock the location list and
     * show the parent's dialog 1. onDBMoveComplete undoes all three.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case Player.MOVE_DB_START:
                    if (sendCmd(msg.what, msg.arg1, msg.arg2, msg.obj))
                    {
                        mbSendMoveDBCmd = true;
                        mPref_SetStationListStorageLocation.setEnabled(false);

                        if (isChild())
                        {
                            Player parentActivity = ((Player) getParent());
                            if (parentActivity != null)
                            {
                                parentActivity.showDialogEx(1);
                            }
                        }
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * Packs a command into the reused mIntent and mBundle and broadcasts it on the to_service
     * action through the parent. The bundle is cleared first so keys from an earlier command, such
     * as mediau or argone, don't travel with the next one. Returns false while finishing, for a
     * command not listed, or when the parent cannot send.
     */
    private boolean sendCmd(int cmd, int nArg1, int nArg2, Object obj)
    {
        boolean bRet = false;

        if (isFinishing())
            return bRet;

        if (mIntent == null)
            mIntent = new Intent();
        mIntent.setAction("lormedor.player.to_service");
        if (mBundle == null)
            mBundle = new Bundle();
        else
        {
            mBundle.clear();
        }

        switch (cmd)
        {
            case Player.DB_UPDATE:
            case Player.DB_STOP:
            case Player.DB_AUTO_UPDATE_CHANGE:
            case Player.MY_MEDIAU_CHECK_START:
            case Player.AUTO_RECONNECT_CHANGE:
            {
                String sMyMediaU;

                sMyMediaU = null;
                // obj is only used by MY_MEDIAU_CHECK_START, where it carries the tab-joined
                // account string to check.
                if (obj != null)
                {
                    sMyMediaU = obj.toString();
                }

                mBundle.putInt("cmd", cmd);
                if (cmd == Player.MY_MEDIAU_CHECK_START)
                {
                    mBundle.putString("mediau", sMyMediaU);
                }

                mIntent.putExtra("lormedor.player.opparams", mBundle);

                bRet = sendBroadcastToService(mIntent);

            }
                break;
            case Player.MOVE_DB_START:
            case Player.CHANGE_BUFFERING_TIME:
            {
                // For MOVE_DB_START argone and argtwo are the old and new locations. For
                // CHANGE_BUFFERING_TIME argone is 1 and argtwo the buffering value.
                mBundle.putInt("cmd", cmd);
                mBundle.putInt("argone", nArg1);
                mBundle.putInt("argtwo", nArg2);
                mIntent.putExtra("lormedor.player.opparams", mBundle);
                bRet = sendBroadcastToService(mIntent);
            }
                break;
            default:
            {
            }
                break;
        }

        return bRet;
    }

    /**
     * Called only for writes to the screen's store. Each branch reads the newly written string,
     * compares it with the typed value in the package store and acts only when they differ. That
     * comparison also keeps the writes made by syncPreference and setValue from turning into new
     * commands.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // The package store keeps the last confirmed account. The edited value waits in
        // msCheckMyMediaU until the service reports the check result to onCheckMyMymediaUComplete.
        // If the check is sent, the parent shows dialog 0 in the meantime.
        if (key.equals(msKey_MediaU))
        {
            SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            String sMyMediaU = prefs.getString(msKey_MediaU, "");

            msCheckMyMediaU = sharedPreferences.getString(key, "");

            if (!sMyMediaU.equals(msCheckMyMediaU))
            {
                if (sendCmd(Player.MY_MEDIAU_CHECK_START, 0, 0, msCheckMyMediaU) && isChild())
                {
                    Player parentActivity = ((Player) getParent());
                    if (parentActivity != null)
                    {
                        parentActivity.showDialogEx(0);
                    }
                }
            }
        }
        else if (key.equals(msKey_SetStationListStorageLocation))
        {
            int nNewLocation;
            int nOldLocation;
            int nOldLocationInit;

            SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            // The package value is an int, while the list writes a string into the screen's store,
            // so the two are read with different getters.
            nOldLocationInit = prefs.getInt(key, -1);

            String sNewLocation = sharedPreferences.getString(key, null);

            // A never-set -1 counts as 0, and an unparsable or missing string also becomes 0.
            // Example: stored -1 and the user picks "1" gives old 0 and new 1, so a move is
            // attempted.
            nOldLocation = (nOldLocationInit == -1) ? 0 : nOldLocationInit;
            nNewLocation = 0;
            if (sNewLocation != null)
            {
                try
                {
                    nNewLocation = Integer.valueOf(sNewLocation);
                }
                catch (NumberFormatException e)
                {
                }
            }

            if (nOldLocation != nNewLocation)
            {
                int nRes;
                boolean bLocationChanved = true;

                // A move is refused while an update runs or the database is locked. Otherwise
                // checkStorageState is asked about the target, with true when the target is 0
                // (sdcard). Only a result of 1 allows the move. -1 adds a no-sdcard toast, and any
                // other result refuses silently.
                if ((!mbUpdating) && (!PlayerDBOperate.mbDatabaseLocked))
                {
                    if ((nRes = PlayerDBOperate.checkStorageState((nNewLocation == 0) ? true : false)) != 1)
                    {
                        if (nRes == -1)
                        {
                            Toast.makeText(this, R.string.no_sdcard, Toast.LENGTH_SHORT).show();
                        }
                        bLocationChanved = false;
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.can_not_change_location_while_updating_db,
                            Toast.LENGTH_SHORT).show();
                    bLocationChanved = false;
                }

                if (bLocationChanved)
                {
                    // arg1 is the old location and arg2 the new one when both are 0 or 1: old 0
                    // gives (0, 1) and old 1 gives (1, 0).
                    Message msg = mHandler.obtainMessage(Player.MOVE_DB_START,
                            nOldLocation == 1 ? 1 : 0, nOldLocation == 1 ? 0 : 1, null);
                    mHandler.sendMessage(msg);
                }
                else
                {
                    // When refused, a never-set location is written as 0 and the list is reset to
                    // the old entry. That reset fires this listener again with equal values, so
                    // nothing more happens.
                    if (nOldLocationInit == -1)
                    {
                        SharedPreferences.Editor prefEditor = prefs.edit();
                        prefEditor.putInt(key, nOldLocation);
                        prefEditor.commit();
                    }

                    mPref_SetStationListStorageLocation.setValue(String.valueOf(nOldLocation));
                }
            }
        }
        else if (key.equals(msKey_BufferingTime))
        {
            int nNewValue;
            int nOldValue;

            SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            // Stored as an int; 0 if never stored, so any choice made while unset counts as a
            // change.
            nOldValue = prefs.getInt(key, 0);

            String sNewValue = sharedPreferences.getString(key, null);

            nNewValue = 0;
            if (sNewValue != null)
            {
                try
                {
                    // An unparsable value is logged and dropped without touching either store.
                    nNewValue = Integer.valueOf(sNewValue);
                }
                catch (NumberFormatException e)
                {
                    e.printStackTrace();
                    return;
                }
            }

            if (nOldValue != nNewValue)
            {
                SharedPreferences.Editor prefEditor = prefs.edit();
                prefEditor.putInt(key, nNewValue);

                // The label and the service are updated only after the int has been committed.
                if (prefEditor.commit())
                {
                    Resources res = getResources();
                    String[] sBuffering_times = null;
                    String[] sBuffering_times_value = null;
                    if (res != null)
                    {
                        sBuffering_times = res.getStringArray(R.array.buffering_time);
                        sBuffering_times_value = res.getStringArray(R.array.buffering_time_value);
                    }
                    // Same value-to-label lookup as in onCreate, falling back to index 0 when the
                    // value is not in the array.
                    int nIndex = 0;
                    if (sBuffering_times_value != null)
                    {
                        for (nIndex = 0; nIndex < sBuffering_times_value.length; nIndex++)
                        {
                            int nTmp;
                            try
                            {
                                nTmp = Integer.valueOf(sBuffering_times_value[nIndex]);
                            }
                            catch (NumberFormatException e)
                            {
                                e.printStackTrace();
                                return;
                            }
                            if (nNewValue == nTmp)
                            {
                                break;
                            }
                        }
                        if (nIndex >= sBuffering_times_value.length)
                        {
                            nIndex = 0;
                        }
                    }

                    // A value of 0 is sent to the service as the 2 * 1000 default, although 0
                    // itself stays stored.
                    if (nNewValue == 0)
                    {
                        nNewValue = PlayerPreference.mBUFFERING_TIME_DEFAULT;
                    }

                    if ((sBuffering_times != null) && (nIndex < sBuffering_times.length))
                    {
                        mPref_SetBuffering.setSummary(sBuffering_times[nIndex]);
                    }

                    // Example: choosing 3000 over a stored 2000 commits 3000, shows the label at
                    // 3000's index and sends argone 1, argtwo 3000.
                    sendCmd(Player.CHANGE_BUFFERING_TIME, 1, nNewValue, null);
                }
            }
        }
    }

    /**
     * Key names in the package store. Changing a string here leaves values already saved under the
     * old name unread.
     */
    public static final String msKey_SetStationListOrder = "set_station_list_order";
    public static final String msKey_SetStationListFilter = "set_station_list_filter";
    public static final String msKey_SetStationListStorageLocation = "set_storage_location";
    public static final String msKey_Listen_History = "listen_histroy";
    public static final String msKey_MediaU = "mediau";
    public static final String msKey_MediaU_Show_Pwd = "mediau_show_pwd";
    public static final String msKey_Account = "account";
    public static final String msKey_Password = "password";
    public static final String msKey_HavEverGotDB = "got database";
    public static final String msKey_Current_Version = "current_version";
    public static final String msKey_AutoUpdate = "autoupdate";
    /**
     * Default buffering value, 2 * 1000 = 2000. It is also used wherever a stored or chosen 0
     * appears.
     */
    public static final int mBUFFERING_TIME_DEFAULT = 2 * 1000;
    public static final boolean mDB_AUTO_UPDATE_DEFAULT = true;
    public static final boolean mAUTO_RECONNECT_DEFAULT = true;
    public static final String msKey_BufferingTime = "buffering_time";
    public static final String msKey_Auto_Reconnect = "auto_reconnect";
    public static final String msKey_StopAsHeadsetUnplugged = "StopAsHeadsetUnplugged";

    public static final String msKey_Widget_Presets = "widget_presets";
    /**
     * Ten extra widget preset keys, numbered 1 to 10.
     */
    public static final String[] msKey_Widget_Presets_ex = { "widget_presets_ex1",
            "widget_presets_ex2", "widget_presets_ex3", "widget_presets_ex4", "widget_presets_ex5",
            "widget_presets_ex6", "widget_presets_ex7", "widget_presets_ex8", "widget_presets_ex9",
            "widget_presets_ex10", };
    public static final String msKey_ManageWidgetHint = "widget_hint";

    public static final int mFAULT_TOLERANT_MAX = 5;

    /**
     * Assigned in createPreferenceHierarchy and null before it runs.
     */
    private MultiEditTextPreference mEtp_MyMediaU = null;
    private PlayerSchedulePlayPref mP_SchedulePlay = null;
    private ListPreference mPref_SetBuffering = null;
    private CheckBoxPreference mCheckBoxPref_AutoReconnect = null;
    private CheckBoxPreference mCheckBoxPref_AutoUpdateDB = null;
    private Preference mPref_ManualUpdateDB = null;
    private ListPreference mPref_SetStationListStorageLocation = null;
    private Preference mPref_About = null;

    /**
     * mbAutoUpdate mirrors the auto-update checkbox. mbUpdating is true between the DB_UPDATING
     * and DB_UPDATE_COMPLETE reports. mbSendMoveDBCmd is true while a move sent by mHandler awaits
     * its result.
     */
    private boolean mbAutoUpdate = false;
    private boolean mbUpdating = false;
    private boolean mbSendMoveDBCmd = false;

    /**
     * Account string waiting for the service's verdict. The listener sets it, and
     * onCheckMyMymediaUComplete reads it.
     */
    private String msCheckMyMediaU = null;

    /**
     * Receives service reports on the to_activity action while registered between onCreate and
     * onDestroy. Reports are ignored once the activity is finishing.
     */
    public class UpdateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (isFinishing())
            {
                return;
            }

            String sAction;
            sAction = intent.getAction();
            if (sAction == null)
            {
                return;
            }

            if (sAction.equalsIgnoreCase("lormedor.player.to_activity"))
            {
                // A schedule-play change takes precedence: when that flag is set, the status extra
                // is not read at all.
                boolean bSPStatusChanged = intent.getBooleanExtra(
                        "lormedor.player.sp_status_changed", false);
                if (bSPStatusChanged)
                {
                    mP_SchedulePlay.checkSPStatusChanged();
                }
                else
                {
                    int nPlayStatus = intent.getIntExtra("lormedor.player.status", -1);
                    switch (nPlayStatus)
                    {
                        case Player.MOVE_DB_OK:
                        case Player.MOVE_DB_FAIL_NO_SDCARD:
                        case Player.MOVE_DB_FAIL_NO_FILE:
                        case Player.MOVE_DB_FAIL_NO_ENOUGH_SPACE:
                        case Player.MOVE_DB_FAIL_OTHER:
                            // Move results count only while a move sent from this screen is
                            // pending; others are dropped.
                            if (mbSendMoveDBCmd)
                            {
                                onDBMoveComplete(nPlayStatus);
                            }
                            break;
                        case PlayerDBOperate.DB_UPDATING:
                        {
                            // While an update runs, manual update is disabled and retitled.
                            // Completion restores the title and re-enables the entry unless auto
                            // update is on.
                            mbUpdating = true;
                            mPref_ManualUpdateDB.setTitle(R.string.updating_database);
                            mPref_ManualUpdateDB.setEnabled(false);
                            break;
                        }
                        case PlayerDBOperate.DB_UPDATE_COMPLETE:
                        {
                            mbUpdating = false;
                            mPref_ManualUpdateDB.setEnabled(!mbAutoUpdate);
                            mPref_ManualUpdateDB.setTitle(R.string.manually_update_database);
                            break;
                        }
                    }
                }
            }
        }
    }

    private UpdateReceiver mUpdateReceiver = null;

    /**
     * Reused by every sendCmd call instead of building a new intent and bundle each time.
     */
    Intent mIntent = null;
    Bundle mBundle = null;

    /**
     * Applies the service's verdict on the account held in msCheckMyMediaU. GET_MEDIA_U_OK saves
     * it, or removes the key when it is empty; GET_MEDIA_U_ERR_ACCOUNT_EMPTY removes it; any other
     * result leaves the package store alone. In every case the dialog fields and the screen's
     * store are reset from the resulting value, so a rejected edit is undone. Returns true only
     * when the stored account changed.
     */
    public boolean onCheckMyMymediaUComplete(int nRes)
    {
        boolean bSettingChanged = false;
        SharedPreferences prefs;
        SharedPreferences.Editor prefEditor;
        String sMyMediaU;
        String sAccount;
        String sPwd;
        String[] sMyMediaUArray;

        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        sMyMediaU = prefs.getString(msKey_MediaU, "");
        prefEditor = prefs.edit();

        // 0: saved, 1: deleted
        if ((nRes == Player.GET_MEDIA_U_OK)
                || (nRes == Player.GET_MEDIA_U_ERR_ACCOUNT_EMPTY))
        {
            if (nRes == Player.GET_MEDIA_U_ERR_ACCOUNT_EMPTY)
            {
                msCheckMyMediaU = "";
            }
            if ((msCheckMyMediaU == null) || (msCheckMyMediaU.length() <= 0))
            {
                prefEditor.remove(msKey_MediaU);
                // Removing counts as a change only if an account was stored. An empty value, or a
                // lone tab (empty account and password), counts as nothing stored.
                if ((sMyMediaU == null) || (sMyMediaU.length() == 0) || (sMyMediaU.equals("\t")))
                {
                    bSettingChanged = false;
                }
                else
                {
                    bSettingChanged = true;
                }
            }
            else
            {
                bSettingChanged = true;
                prefEditor.putString(msKey_MediaU, msCheckMyMediaU);
            }
            prefEditor.commit();
            // From here on the checked value, not the old stored one, fills the dialog fields.
            sMyMediaU = (msCheckMyMediaU != null) ? msCheckMyMediaU : "";
        }

        sAccount = null;
        sPwd = null;
        // Same tab split as in onCreate: the first field is the account and the second the
        // password.
        sMyMediaUArray = sMyMediaU.split("\t");
        for (int i = 0; i < sMyMediaUArray.length; i++)
        {
            if ((i != 0) && (i != 1))
            {
                break;
            }
            if (i == 0)
            {
                sAccount = sMyMediaUArray[i];
            }
            else
            {
                sPwd = sMyMediaUArray[i];
            }
        }

        // The summary only changes when the stored account changed, so a rejected check keeps the
        // current text.
        if (bSettingChanged)
        {
            if ((sAccount == null) || (sAccount.length() <= 0))
            {
                mEtp_MyMediaU.setSummary(R.string.my_media_u_summary);
            }
            else
            {
                mEtp_MyMediaU.setSummary(R.string.has_been_set);
            }
        }

        mEtp_MyMediaU.setText(0, sAccount);
        mEtp_MyMediaU.setText(1, sPwd);

        // This write fires onSharedPreferenceChanged, but the package value now equals it, so no
        // new check starts. After a rejection the screen's store goes back to the old package
        // value.
        syncPreference(msKey_MediaU);

        return bSettingChanged;
    }

    // copies the package preference value into the preference screen's preferences
    private void syncPreference(String sKey)
    {
        String sPackagePref;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        SharedPreferences packagePrefs;
        PreferenceScreen prefScreen;

        // A missing package value reads as "" and removes the key from the screen's store instead
        // of storing an empty string.
        sPackagePref = "";
        packagePrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        if (packagePrefs != null)
        {
            sPackagePref = packagePrefs.getString(sKey, "");
        }

        prefScreen = getPreferenceScreen();
        if (prefScreen != null)
        {
            prefs = prefScreen.getSharedPreferences();
            if (prefs != null)
            {
                editor = prefs.edit();
                // The screen's store is written only when the values differ, so an equal value
                // makes no change and triggers no listener callback.
                if (!prefs.getString(sKey, "").equals(sPackagePref))
                {
                    if ((sPackagePref == null) || (sPackagePref.length() <= 0))
                    {
                        editor.remove(sKey);
                    }
                    else
                    {
                        editor.putString(sKey, sPackagePref);
                    }
                    editor.commit();
                }
            }
        }
    }
}
