/*
 * Opens and closes the player's SQLite database and closes cursors, printing and swallowing SQLite
 * errors instead of throwing them. openDatabase picks the file location from the app's shared
 * preferences and sets the static PlayerDBOperate.mbDatabaseLocked flag, which closeDatabase
 * clears. While that flag is set, openDatabase opens nothing and returns this instance's current
 * handle, so each open should be paired with a close.
 */
package lormedor.player.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;

import lormedor.player.PlayerDBOperate;

public class DB {
	private Context mContext = null;
	private SQLiteDatabase mDatabase = null;
	public DB(Context ctx) {
		mContext = ctx;
	}
	/**
	 * On any caught SQLite exception the flag stays unset and the method returns mDatabase
	 * unchanged, which is null on a first attempt.
	 */
	public SQLiteDatabase openDatabase() {
		if (PlayerDBOperate.mbDatabaseLocked) {
			return mDatabase;
		}
		try {
			SharedPreferences msp = this.mContext.getSharedPreferences(this.mContext.getPackageName(), Context.MODE_PRIVATE);
			int ndatabaseLocation = msp.getInt("set_storage_location", 0);
			// 1 = internal storage, otherwise the SD card
			if(ndatabaseLocation == 1){
				mDatabase = mContext.openOrCreateDatabase("radio.db", Context.MODE_PRIVATE, null);
			}else{
				mDatabase = SQLiteDatabase.openOrCreateDatabase("/sdcard/lormedor/radio.db", null);
			}			
			PlayerDBOperate.mbDatabaseLocked = true;
		} catch (SQLiteDiskIOException e) {
			e.printStackTrace();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return mDatabase;
	}
	public void closeDatabase() {
		if (mDatabase == null)
			return;
		try {
			mDatabase.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		mDatabase = null;
		// Cleared only after the handle is dropped, so a later openDatabase opens the file again
		// rather than returning the null field.
		PlayerDBOperate.mbDatabaseLocked = false;
	}
	public void closeCursor(Cursor cur) {
		if (cur == null)
			return;
		try {
			cur.close();
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
