/*
 * Stores and removes favorites (stations, genres and locations keyed by number, province or city)
 * in a "favorite" table of an SQLite file whose location comes from a shared preference. Every
 * public operation follows the same sequence: checkFavoriteAvailable opens the database, makes
 * sure the table can be queried (recreating it if not) and closes it again. The operation then
 * reopens the database, runs its query or statement, and closes it before returning. Opening and
 * closing set and clear the shared flag PlayerDBOperate.mbDatabaseLocked, and while that flag is
 * set checkFavoriteAvailable refuses to go on. SQLite failures are printed and reported as a false
 * result rather than thrown.
 */
package lormedor.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;

public class PlayerFavorite {
	/**
	 * Used both to read the storage preference and to open the app-private database file.
	 */
	private Context mContext = null;
	/**
	 * Non-null only between openDatabase and closeDatabase; each public method closes it again
	 * before returning.
	 */
	private SQLiteDatabase mDatabase = null;
	/**
	 * Holds the most recent cursor from mDatabase; closeDatabase closes it and resets it to null.
	 */
	private Cursor mCuror = null;
	
	PlayerFavorite(Context ctx)
	{
		mContext = ctx;
	}
	
	/**
	 * Uses the app-private radio.db when the preference set_storage_location is 1, and the fixed
	 * external path for any other value, including the default 0 when the preference is absent.
	 * Any SQLite exception is printed and gives false.
	 */
	private boolean openDatabase()
	{
		boolean result = true;
		try {
			SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
			int nLocation = prefs.getInt("set_storage_location", 0);
			
			if(nLocation == 1)
			{
				mDatabase = mContext.openOrCreateDatabase("radio.db", Context.MODE_PRIVATE, null);
			}
			else
			{
				mDatabase = SQLiteDatabase.openOrCreateDatabase("/sdcard/lormedor/radio.db", null);
			}
			
			// Set only after the open succeeded, so a failed open leaves the flag as it was.
			PlayerDBOperate.mbDatabaseLocked = true;
		} catch (SQLiteDiskIOException e) {
			e.printStackTrace();
			result = false;
		} catch (SQLiteException e) {
			e.printStackTrace();
			result = false;
		} catch (SQLException e) {
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Closes the cursor before its database, and clears the lock flag only when a database was
	 * actually open, so a second call does nothing.
	 */
	private void closeDatabase()
	{
		if(mCuror != null)
		{
			mCuror.close();
			mCuror = null;
		}
		
		if(mDatabase != null)
		{
			mDatabase.close();
			mDatabase = null;
			PlayerDBOperate.mbDatabaseLocked = false;
		}
		
	}
	
	/**
	 * Returns true when the favorite table can be queried, creating it when needed. On every path
	 * past the lock check it leaves the database closed, so callers must call openDatabase again
	 * afterwards.
	 */
	private boolean checkFavoriteAvailable()
	{
		boolean result = false;
		
		//check if db is locked by others
		if(PlayerDBOperate.mbDatabaseLocked)
			return false;
		//first close loaded db
		if(mDatabase != null)
		{
			closeDatabase();
		}
		//second open db
		if(mDatabase == null)
		{
			if(!openDatabase())
			{
				return false;
			}
		}
		
		String SqlStr = "SELECT loc_id FROM favorite";
		
		try {
			// A missing table makes rawQuery throw SQLiteException, which leads to the recreation
			// below; a disk I/O error is not retried and gives false at once.
			mCuror = mDatabase.rawQuery(SqlStr, null);
		} catch (SQLiteDiskIOException e) {
			e.printStackTrace();
			closeDatabase();
			return false;
		} catch (SQLiteException e) {
			// This column order is what every positional INSERT in this class relies on: loc_id,
			// prov_id, city_id, gen_id, rad_id, sub_id, time, sequence.
			SqlStr = "CREATE TABLE favorite ("
				+ "loc_id INTEGER NOT NULL DEFAULT '0',"
				+ " prov_id TEXT COLLATE NOCASE NOT NULL DEFAULT '',"
				+ " city_id TEXT COLLATE NOCASE NOT NULL DEFAULT '',"
				+ " gen_id INTEGER NOT NULL DEFAULT '0',"
				+ " rad_id INTEGER NOT NULL DEFAULT '0',"
				+ " sub_id INTEGER NOT NULL DEFAULT '0',"
				+ " time TEXT COLLATE NOCASE NOT NULL DEFAULT '',"
				+ " sequence INTEGER NOT NULL DEFAULT '0');";
			
			//create tables
			try {
				
				// Dropping first keeps CREATE TABLE from failing on a name that already exists,
				// and discards any rows an unqueryable table held.
				mDatabase.execSQL("DROP TABLE IF EXISTS " + "favorite");
				
				mDatabase.execSQL(SqlStr);
				
				//add indexes
				mDatabase.execSQL("CREATE INDEX idx_time ON favorite(time)");
				mDatabase.execSQL("CREATE INDEX idx_sequence ON favorite(sequence)");
				
				SqlStr = "SELECT loc_id FROM favorite";
			} catch (SQLiteDiskIOException ex) {
				ex.printStackTrace();
				closeDatabase();
				return false;
			} catch (SQLiteException ex) {
				ex.printStackTrace();
				closeDatabase();
				return false;
			}
			
			//check again to make sure table create right
			try {
				// Re-probes the new table; if this still fails the database is closed and false
				// returned.
				mCuror = mDatabase.rawQuery(SqlStr, null);
			} catch (SQLiteDiskIOException ex) {
				ex.printStackTrace();
				closeDatabase();
				return false;
			} catch (SQLiteException ex) {
				ex.printStackTrace();
				closeDatabase();
				return false;
			}
			
			
		} catch (SQLException e) {
			SqlStr = "CREATE TABLE favorite ("
				+ "loc_id INTEGER NOT NULL DEFAULT '0',"
				+ " prov_id TEXT COLLATE NOCASE NOT NULL DEFAULT '',"
				+ " city_id TEXT COLLATE NOCASE NOT NULL DEFAULT '',"
				+ " gen_id INTEGER NOT NULL DEFAULT '0',"
				+ " rad_id INTEGER NOT NULL DEFAULT '0',"
				+ " sub_id INTEGER NOT NULL DEFAULT '0',"
				+ " time TEXT COLLATE NOCASE NOT NULL DEFAULT '',"
				+ " sequence INTEGER NOT NULL DEFAULT '0');";
			
			//create tables
			try {
				mDatabase.execSQL("DROP TABLE IF EXISTS " + "favorite");
				
				mDatabase.execSQL(SqlStr);
				
				//add indexes
				mDatabase.execSQL("CREATE INDEX idx_time ON favorite(time)");
				mDatabase.execSQL("CREATE INDEX idx_sequence ON favorite(sequence)");
				
				SqlStr = "SELECT loc_id FROM favorite";
			} catch (SQLException ex) {
				ex.printStackTrace();
				closeDatabase();
				return false;
			}
			
			//check again to make sure table create right
			try {
				mCuror = mDatabase.rawQuery(SqlStr, null);
			} catch (SQLException ex) {
				ex.printStackTrace();
				closeDatabase();
				return false;
			}
			
			
		}
		
		// The probe only needs the cursor to be obtainable, not to have rows; closeDatabase then
		// releases it.
		result = true;
		
		closeDatabase();
		
		return result;
	}
	
	/**
	 * Checks for one key, with priority genre, location, province, city, then station: nGenId 7
	 * with nLocId 3 queries only gen_id = 7. False is returned when no key is given, when the
	 * table check or open fails, or on any query error, so false does not separate "absent" from
	 * "could not check".
	 */
	public boolean findInFavorite(int nRadId, int nGenId, int nLocId, String sProvId, String sCityId)
	{
		String SqlStr = "";
		String[] args = null;
		boolean result = false;
		boolean bInFavorite = false;
		
		if( ( nGenId > 0 ) || ( nLocId > 0 ) || ( sProvId != null ) || ( sCityId != null ) || ( nRadId > 0 ) )
		{
			result = checkFavoriteAvailable();
			
			if(result)
			{
				result = openDatabase();
				if(result)
				{
					if(nGenId > 0)
						SqlStr = "SELECT gen_id FROM favorite WHERE gen_id = " + nGenId;
					else if(nLocId > 0)
						SqlStr = "SELECT loc_id FROM favorite WHERE loc_id = " + nLocId;
					else if(sProvId != null)
					{
						// Text keys are bound as arguments, and the column's NOCASE collation
						// makes the match case-insensitive, so "abc" finds a stored "ABC".
						SqlStr = "SELECT prov_id FROM favorite WHERE prov_id = ?";
						args = new String[]{sProvId};
					}
					else if(sCityId != null)
					{
						SqlStr = "SELECT city_id FROM favorite WHERE city_id = ?";
						args = new String[]{sCityId};
					}
					else
						SqlStr = "SELECT rad_id FROM favorite WHERE rad_id = " + nRadId;
					
					try {
						mCuror = mDatabase.rawQuery(SqlStr, args);
						
						// Any number of matching rows, duplicates included, counts as found.
						if(mCuror.getCount() > 0 )
							bInFavorite = true;
						
						mCuror.close();
						mCuror = null;

					} catch (SQLiteDiskIOException e) {
						e.printStackTrace();
						closeDatabase();
						return false;
					} catch (SQLiteDatabaseCorruptException e) {
						e.printStackTrace();
						closeDatabase();
						return false;
					} catch (SQLiteException e) {
						e.printStackTrace();
						closeDatabase();
						return false;
					} catch (SQLException e) {
						e.printStackTrace();
						closeDatabase();
						return false;
					}
					
					closeDatabase();
				}
			}
		}
		
		return bInFavorite;
	}
	
	/**
	 * Adds a station row unless one with the same rad_id already exists, in which case it returns
	 * true without inserting. When nRad_id is not positive and a name is given, rad_id is first
	 * looked up in the radio table of the same file. False means nothing was inserted: no id was
	 * found, nSub_id was negative, or a database step failed.
	 */
	public boolean addStationToFavorite(int nRad_id, int nSub_id, String sRad_Name, long lTime, int nSequence)
	{
		String SqlStr = "";
		boolean result = false;
		
		if(nRad_id <= 0) {
			if(sRad_Name != null) {
				
				// Reuses a handle that is already open, or opens one for the lookup; either way
				// the lookup closes it before the favorite check, which needs the lock flag
				// cleared.
				if(mDatabase == null) {
					if(!openDatabase()) {
						return false;
					}
				}
				
				int nCount = 0;
				
				try {
					// Matches the bound name with either the given sub_id or an empty sub_id; with
					// nSub_id 2, rows whose sub_id is 2 or '' qualify, and only the first row is
					// used.
					mCuror = mDatabase.query("radio", new String[]{"rad_id"}, "rad_name=? AND (sub_id=" + nSub_id + " OR sub_id='')", new String[]{sRad_Name}, null, null, null);
				} catch (SQLiteDiskIOException e1) {
					e1.printStackTrace();
				} catch (SQLiteException e1) {
					e1.printStackTrace();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				
				// A null cursor means the lookup could not be run, so the method stops with false.
				if(mCuror == null) {
					closeDatabase();
					return false;
				}
				
				try {
					nCount = mCuror.getCount();
					if(nCount > 0) {
						mCuror.moveToFirst();
					}
				} catch (SQLiteDiskIOException e) {
					nCount = 0;
				} catch (SQLiteException e) {
					nCount = 0;
				}
				
				// With no match nRad_id keeps its non-positive value, so the insertion block below
				// is skipped and false is returned.
				if(nCount > 0) {
					nRad_id = mCuror.getInt(mCuror.getColumnIndex("rad_id"));
				}
				
				closeDatabase();
			}
		}
		
		// nSub_id must be non-negative even when nRad_id was supplied directly.
		if( ( nRad_id > 0 ) && ( nSub_id >= 0 ) )
		{
			boolean bHasRad_id = false;
			result = checkFavoriteAvailable();
			
			if(result)
			{
				result = openDatabase();
				if(result)
				{
					// Only rad_id is compared, so a station already stored under another sub_id
					// also counts as present.
					SqlStr = "SELECT rad_id, sub_id FROM favorite WHERE rad_id = " + nRad_id;
					
					int nCursorCount = 0;
					
					try {
						mCuror = mDatabase.rawQuery(SqlStr, null);
					} catch (SQLiteDiskIOException e) {
						e.printStackTrace();
						closeDatabase();
						return false;
					} catch (SQLiteException e) {
						e.printStackTrace();
						closeDatabase();
						return false;
					} catch (SQLException e) {
						e.printStackTrace();
						closeDatabase();
						return false;
					}
					
					try{
						nCursorCount = mCuror.getCount();
					}catch(SQLiteDiskIOException e){
						nCursorCount = 0;
					}catch(SQLiteException e){
						nCursorCount = 0;
					}
					bHasRad_id =(nCursorCount > 0);
					
					// An existing entry counts as success; its stored time and sequence are left
					// unchanged.
					if(bHasRad_id)
					{
						result = true;
						closeDatabase();
						return result;
					}
						
					
					// Values follow the table's column order; the location and genre columns get
					// their empty values, and lTime is stored as decimal text in the TEXT time
					// column.
					SqlStr = "INSERT INTO favorite VALUES("
						+ "'0',"
						+ "'',"
						+ "'',"
						+ "'0',"
						+ "'" + nRad_id + "',"
						+ "'" + nSub_id + "',"
						+ "'" + lTime + "',"
						+ "'" + nSequence + "');";
					
					try {
						mDatabase.execSQL(SqlStr);
					} catch (SQLiteDiskIOException e) {
						e.printStackTrace();
						closeDatabase();
						return false;
					} catch (SQLiteException e) {
						e.printStackTrace();
						closeDatabase();
						return false;
					} catch (SQLException e) {
						e.printStackTrace();
						closeDatabase();
						return false;
					}
					
					result = true;
					
					closeDatabase();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Adds one location favorite keyed by the first present of nLoc_id, sProv_id and sCity_id,
	 * leaving the other two empty: nLoc_id 0 with both strings set stores only the province. An
	 * existing row with that key gives true without inserting.
	 */
	public boolean addLocationToFavorite(int nLoc_id, String sProv_id, String sCity_id, long lTime, int nSequence)
	{
		String SqlStr = "";
		String SqlInsertStr = "";
		String[] queryArgs = null;
		// Starts as an empty array because SQLiteDatabase.execSQL with bind arguments rejects
		// null; the numeric loc_id branch binds nothing.
		Object[] insertArgs = new Object[0];
		boolean result = false;
		
		if( ( nLoc_id > 0 ) || ( sProv_id != null ) || ( sCity_id != null ) )
		{
			result = checkFavoriteAvailable();
			
			if(result)
			{
				result = openDatabase();
				if(result)
				{
					if(nLoc_id > 0)
					{
						SqlStr = "SELECT loc_id FROM favorite WHERE loc_id = " + nLoc_id;
						SqlInsertStr = "INSERT INTO favorite VALUES("
								+ "'" + nLoc_id + "',"
								+ "'',"
								+ "'',"
								+ "'0',"
								+ "'0',"
								+ "'0',"
								+ "'" + lTime + "',"
								+ "'" + nSequence + "');";
					}
					else if(sProv_id != null)
					{
						SqlStr = "SELECT prov_id FROM favorite WHERE prov_id = ?";
						queryArgs = new String[]{sProv_id};
						SqlInsertStr = "INSERT INTO favorite VALUES("
							+ "'0',"
							+ "?,"
							+ "'',"
							+ "'0',"
							+ "'0',"
							+ "'0',"
							+ "'" + lTime + "',"
							+ "'" + nSequence + "');";
						insertArgs = new Object[]{sProv_id};
					}
					else
					{
						// Reached only with sCity_id non-null, because the guard above needs at
						// least one key and the earlier branches take the other two.
						SqlStr = "SELECT city_id FROM favorite WHERE city_id = ?";
						queryArgs = new String[]{sCity_id};
						SqlInsertStr = "INSERT INTO favorite VALUES("
							+ "'0',"
							+ "'',"
							+ "?,"
							+ "'0',"
							+ "'0',"
							+ "'0',"
							+ "'" + lTime + "',"
							+ "'" + nSequence + "');";
						insertArgs = new Object[]{sCity_id};
					}
					
					int nCursorCount = 0;
					
					try {
						mCuror = mDatabase.rawQuery(SqlStr, queryArgs);
					} catch (SQLiteDiskIOException e) {
						e.printStackTrace();
						closeDatabase();
						return false;
					} catch (SQLiteException e) {
						e.printStackTrace();
						closeDatabase();
						return false;
					} catch (SQLException e) {
						e.printStackTrace();
						closeDatabase();
						return false;
					}
					
					try{
						nCursorCount = mCuror.getCount();
					}catch(SQLiteDiskIOException e){
						nCursorCount = 0;
					}catch(SQLiteException e){
						nCursorCount = 0;
					}
					
					boolean bHasId =(nCursorCount > 0);
					
					if(bHasId)
					{
						result = true;
						closeDatabase();
						return result;
					}
					
					try {
						mDatabase.execSQL(SqlInsertStr, insertArgs);
					} catch (SQLiteDiskIOException e) {
						e.printStackTrace();
						closeDatabase();
						return false;
					} catch (SQLiteException e) {
						e.printStackTrace();
						closeDatabase();
						return false;
					} catch (SQLException e) {
						e.printStackTrace();
						closeDatabase();
						return false;
					}					
						
					result = true;
					
					closeDatabase();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Adds a genre favorite when Gen_id is positive and no row with that gen_id exists; an
	 * existing row gives true without a second insert, and a non-positive id gives false.
	 */
	public boolean addGenreToFavorite(int Gen_id, long lTime, int nSequence)
	{
		String SqlStr = "";
		boolean result = false;
		
		if( ( Gen_id > 0 ) )
		{
			result = checkFavoriteAvailable();
			
			if(result)
			{
				result = openDatabase();
				if(result)
				{
					SqlStr = "SELECT gen_id FROM favorite WHERE gen_id = " + Gen_id;
					
					int nCursorCount = 0;
					
					try {
						mCuror = mDatabase.rawQuery(SqlStr, null);
					} catch (SQLiteDiskIOException e) {
						e.printStackTrace();
						closeDatabase();
						return false;
					} catch (SQLiteException e) {
						e.printStackTrace();
						closeDatabase();
						return false;
					} catch (SQLException e) {
						e.printStackTrace();
						closeDatabase();
						return false;
					}
					
					try{
						nCursorCount = mCuror.getCount();
					}catch(SQLiteDiskIOException e){
						nCursorCount = 0;
					}catch(SQLiteException e){
						nCursorCount = 0;
					}
					
					boolean bHasGenId =(nCursorCount > 0);
					
					if(bHasGenId)
					{
						result = true;
						closeDatabase();
						return result;
					}
					
					SqlStr = "INSERT INTO favorite VALUES("
						+ "'0',"
						+ "'',"
						+ "'',"
						+ "'" + Gen_id + "',"
						+ "'0',"
						+ "'0',"
						+ "'" + lTime + "',"
						+ "'" + nSequence + "');";
					
					try {
						mDatabase.execSQL(SqlStr);
					} catch (SQLiteDiskIOException e) {
						e.printStackTrace();
						closeDatabase();
						return false;
					} catch (SQLiteException e) {
						e.printStackTrace();
						closeDatabase();
						return false;
					} catch (SQLException e) {
						e.printStackTrace();
						closeDatabase();
						return false;
					}					
						
					result = true;
					
					closeDatabase();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Removes favorites for a station, resolving its id from sRad_Name through the radio table
	 * when nRad_id is not positive, the same way addStationToFavorite does. nSub_id only filters
	 * that name lookup and must be non-negative. True means the delete ran, even if no row
	 * matched.
	 */
	public boolean deleteStationFromFavorite(int nRad_id, int nSub_id, String sRad_Name)
	{
		String SqlStr = "";
		boolean result = false;
		
		if(nRad_id <= 0) {
			if(sRad_Name != null) {
				
				if(mDatabase == null) {
					if(!openDatabase()) {
						return false;
					}
				}
				
				int nCount = 0;
				
				try {
					mCuror = mDatabase.query("radio", new String[]{"rad_id"}, "rad_name=? AND (sub_id=" + nSub_id + " OR sub_id='')", new String[]{sRad_Name}, null, null, null);
				} catch (SQLiteDiskIOException e1) {
					e1.printStackTrace();
				} catch (SQLiteException e1) {
					e1.printStackTrace();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				
				if(mCuror == null) {
					closeDatabase();
					return false;
				}
				
				try {
					nCount = mCuror.getCount();
					if(nCount > 0) {
						mCuror.moveToFirst();
					}
				} catch (SQLiteDiskIOException e) {
					nCount = 0;
				} catch (SQLiteException e) {
					nCount = 0;
				}
				
				if(nCount > 0) {
					nRad_id = mCuror.getInt(mCuror.getColumnIndex("rad_id"));
				}
				
				closeDatabase();
			}
		}
		
		if( ( nRad_id > 0 ) && ( nSub_id >= 0 ) )
		{
			result = checkFavoriteAvailable();
			
			if(result)
			{
				result = openDatabase();
				if(result)
				{
					// Every row with this rad_id goes, whatever its sub_id.
					SqlStr = "DELETE FROM favorite WHERE rad_id = " + nRad_id;
					
					try {
						mDatabase.execSQL(SqlStr);
					} catch (SQLiteDiskIOException e) {
						e.printStackTrace();
						closeDatabase();
						return false;
					} catch (SQLiteException e) {
						e.printStackTrace();
						closeDatabase();
						return false;
					} catch (SQLException e) {
						e.printStackTrace();
						closeDatabase();
						return false;
					}					
					
					result = true;
					
					closeDatabase();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Deletes location favorites matching the first present key among nLoc_id, sProv_id and
	 * sCity_id; province and city are bound and compared case-insensitively through NOCASE. True
	 * means the statement ran, not that a row was removed.
	 */
	public boolean deleteLocationFromFavorite(int nLoc_id, String sProv_id, String sCity_id)
	{
		String SqlStr = "";
		Object[] args = new Object[0];
		boolean result = false;
		
		if( ( nLoc_id > 0 ) || ( sProv_id != null ) || ( sCity_id != null ) )
		{
			result = checkFavoriteAvailable();
			
			if(result)
			{
				result = openDatabase();
				if(result)
				{
					// The guard above ensures one branch below always completes this WHERE clause.
					SqlStr = "DELETE FROM favorite WHERE ";
					if(nLoc_id > 0)
					{
						SqlStr += "loc_id = " + nLoc_id;
					}
					else if(sProv_id != null)
					{
						SqlStr += "prov_id = ?";
						args = new Object[]{sProv_id};
					}
					else if(sCity_id != null)
					{
						SqlStr += "city_id = ?";
						args = new Object[]{sCity_id};
					}
					
					try {
						mDatabase.execSQL(SqlStr, args);
					} catch (SQLiteDiskIOException e) {
						e.printStackTrace();
						closeDatabase();
						return false;
					} catch (SQLiteException e) {
						e.printStackTrace();
						closeDatabase();
						return false;
					} catch (SQLException e) {
						e.printStackTrace();
						closeDatabase();
						return false;
					}					
					
					result = true;
					
					closeDatabase();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Deletes all rows with a positive gen_id; a non-positive id returns false without touching
	 * the database, and true does not imply any row existed.
	 */
	public boolean deleteGenreFromFavorite(int nGen_id)
	{
		String SqlStr = "";
		boolean result = false;
		
		if( ( nGen_id > 0 ) )
		{
			result = checkFavoriteAvailable();
			
			if(result)
			{
				result = openDatabase();
				if(result)
				{
					SqlStr = "DELETE FROM favorite WHERE gen_id = " + nGen_id;
					
					try {
						mDatabase.execSQL(SqlStr);
					} catch (SQLiteDiskIOException e) {
						e.printStackTrace();
						closeDatabase();
						return false;
					} catch (SQLiteException e) {
						e.printStackTrace();
						closeDatabase();
						return false;
					} catch (SQLException e) {
						e.printStackTrace();
						closeDatabase();
						return false;
					}					
					
					result = true;
					
					closeDatabase();
				}
			}
		}
		
		return result;
	}
}
