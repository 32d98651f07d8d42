/*
 * Keeps the home-screen widget's station presets and the station the widget is showing, all in the
 * app's package-named SharedPreferences. The preset list is stored under "widget_presets" as ten
 * comma-separated station IDs: 0 marks an empty slot, positive IDs are rows in the "radio" table
 * of radio.db, and negative IDs are custom stations. Each slot also has a display cache under
 * PlayerPreference.msKey_Widget_Presets_ex, holding four tab-separated fields: name, English name,
 * language code and play URL. The static methods edit these stored lists, and each instance
 * follows them through onAdd, onMove and onDelete so its 1-based slot number stays matched.
 * Database access is guarded by the shared flag PlayerDBOperate.mbDatabaseLocked, which is set
 * while a database is open and cleared when it is closed.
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

import lormedor.player.common.Lan;

/**
 * 记录widget所需数据
 *
 */
public class PlayerWidgetData {
	
	private Context mContext = null;
	/**
	 * Set by initWidget and setData and cleared by deinit; while it is false, switchStation calls
	 * initWidget first.
	 */
	private boolean mbWidgetPresetsInited = false; 		// 本次运行Widget数据是否已被初始化
	
	/**
	 * 获得当前收藏列表中内容
	 * @param ctx
	 * @return 
	 */
	public static int[] getWidgetPresetsRadId(Context ctx)
	{
		// The result always has exactly ten slots, whatever the stored string holds, so every
		// caller can index slots 0 to 9.
		SharedPreferences packagePrefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		String sPresets = packagePrefs.getString("widget_presets", null);
		
		// 电台ID数组
		int[] nPresets = new int[10];
		
		String[] sPresetArray = null;
		if(sPresets != null)
		{
			sPresetArray = sPresets.split(",");	// 根据分隔符分割为字串
		}
		
		if(sPresetArray != null)
		{
			// Extra entries past ten are ignored, and missing entries stay 0; for example "5,-3,x"
			// gives [5,-3,0,0,0,0,0,0,0,0].
			for(int i = 0; i < sPresetArray.length && i < nPresets.length; ++i)
			{
				try
				{
					// An entry that fails to parse leaves its slot at 0, so it reads as empty.
					nPresets[i] = Integer.valueOf(sPresetArray[i]);	// 转换为整数
				}
				catch(NumberFormatException e) {}
			}
		}
		
		return nPresets;
	}
	
	/**
	 * 寻找指定的电台ID在收藏列表中的索引
	 * @param ctx
	 * @param nRadId
	 * @return 如果找到了，返回其位置(0:起始)，如果没找到，返回-1
	 */
	public static int findInWidgetPresets(Context ctx, int nRadId)
	{
		// Stays -1 when the key is missing or no entry matches.
		int nFound = -1;
		
		SharedPreferences packagePrefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		String sPresets = packagePrefs.getString("widget_presets", null);
		
		String[] sPresetArray = null;
		if(sPresets != null)
		{
			sPresetArray = sPresets.split(",");	// 根据分隔符分割为字串
		}
		
		if(sPresetArray != null)
		{
			int nPos = 0;
			// Scans the whole split string and is not capped at ten; the first match wins and
			// unparsable entries are skipped, so searching for 0 finds the first empty slot.
			for(; nPos < sPresetArray.length; ++nPos)
			{
				try
				{
					if(Integer.valueOf(sPresetArray[nPos]).intValue() == nRadId)	// 将字符串转换为整数比较
					{
						break;
					}
				}
				catch(NumberFormatException e) {}
			}
			
			// With no break the loop ends at the array length, so a smaller position means a match
			// was found.
			if(nPos < sPresetArray.length)
			{
				nFound = nPos;
			}
		}
		
		return nFound;
	}
	
	/**
	 * 设置: 收藏列表中加入新的收藏内容
	 * @param ctx
	 * @param nIndex 
	 * @param nRadId
	 * @return 如果成功填加，返回设置后其新的位置(0:起始)，如果失败(如已有足够多的收藏夹或找不到可设的位置)，返回-1
	 */
	public static int addToWidgetPresets(Context ctx, int nIndex, int nRadId, String sRadName, String sURL)
	{
		// 如果已经添加过了
		{
			// A station already in the list keeps its existing slot and the requested index is
			// ignored. For example, with ID 9 at slot 2 and nIndex 5, the station is rewritten at
			// slot 2.
			int nAddIndex = PlayerWidgetData.findInWidgetPresets(ctx, nRadId);
			if(nAddIndex >= 0)
			{
				nIndex = nAddIndex;
			}
		}
		
		SharedPreferences packagePrefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		String sPresets = packagePrefs.getString("widget_presets", null);
		
		// 获得当前收藏列表中电台ID
		int[] nPresets = PlayerWidgetData.getWidgetPresetsRadId(ctx);
		
		// A negative index means take the first empty slot: with [7,0,4,...] the slot chosen is 1.
		if(nIndex < 0)
		{
			for(int i = 0; i < nPresets.length; ++i)
			{
				if(nPresets[i] == 0)
				{
					nIndex = i;
					break;
				}
			}
			
			if(nIndex < 0)
			{
				// All ten slots are taken, so nothing is written.
				return -1; 	// 已经有很多个收藏夹了，已尽
			}
		}
		else
		{
			// 已经指定了新的位置
			if(nIndex >= nPresets.length)
			{
				// An index from 0 to 9 overwrites whatever station is in that slot.
				return -1; 	// 不可以存在于预置的后面
			}
		}
		
		nPresets[nIndex] = nRadId;	// 加入新的电台，放在指定位置
		
		// 生成重排后收藏列表的电台ID内容
		for(int i = 0; i < nPresets.length; ++i)
		{
			// Rebuilds all ten entries, so the stored string always has ten, e.g.
			// "7,9,4,0,0,0,0,0,0,0".
			if(i == 0)
			{
				sPresets = String.valueOf(nPresets[i]);
			}
			else
			{
				sPresets += "," + nPresets[i];	// 添加分隔符
			}
		}
		
		// The list and the slot's cache go into one editor, so a single commit stores both.
		SharedPreferences.Editor prefEditor = packagePrefs.edit();	// 编辑Preference
		prefEditor.putString("widget_presets", sPresets); // 设置收藏列表
		
		// 对应收藏列表中显示缓存
		do
		{
			if(nIndex < 0 || nIndex >= PlayerPreference.msKey_Widget_Presets_ex.length)
			{
				break;
			}
			
			String sOldPresetsEx = packagePrefs.getString(PlayerPreference.msKey_Widget_Presets_ex[nIndex], null);
			String sNewPresetsEx = null;
			// For a database station the cache comes from getPresetsExFromDB. It returns null when
			// the database is locked or the row is missing, and then the old cache is kept.
			if(nRadId > 0)
			{
				sNewPresetsEx = getPresetsExFromDB(ctx, nPresets[nIndex]);
			}
			else if(nRadId < 0)
			{
				// Custom stations have no row, so the caller's name fills both name fields and
				// "eng" is used as the language code. An ID of 0 writes no cache.
				sNewPresetsEx = sRadName + PlayerWidgetData.msPresetsExSplit + sRadName + 
								PlayerWidgetData.msPresetsExSplit + "eng" + 
								PlayerWidgetData.msPresetsExSplit + sURL;
			}
			
			// Writes only when the text differs from what is stored.
			if(sNewPresetsEx != null && 
				!sNewPresetsEx.equals(sOldPresetsEx))
			{
				prefEditor.putString(PlayerPreference.msKey_Widget_Presets_ex[nIndex], sNewPresetsEx);
			}
		}while(false);
		
		prefEditor.commit();	// 提交修改
		
		return nIndex;
	}
	
	/**
	 * 
	 * @param ctx
	 * @param nIndexOne 当前处于的位置，从0开始编号
	 * @param nIndexTwo 新位置，正在被占用没有关系
	 * @return
	 */
	public static boolean move(Context ctx, int nIndexOne, int nIndexTwo)
	{
		boolean bResult = true;
		
		// Moving a slot onto itself succeeds without touching storage.
		if(nIndexOne == nIndexTwo)
		{
			return bResult;
		}
		
		if(nIndexOne < 0 || nIndexTwo < 0)
		{
			bResult = false;
		}
		else
		{
			SharedPreferences packagePrefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
			String sPresets = packagePrefs.getString("widget_presets", null);
			
			// 获得当前收藏列表中电台ID
			int[] nPresets = PlayerWidgetData.getWidgetPresetsRadId(ctx);
			
			// Both slots must lie within the ten presets, or nothing is changed.
			if(!(nIndexTwo < nPresets.length && nIndexOne < nPresets.length))
			{
				bResult = false;
			}
			else
			{
				int nIndex = nIndexOne;
				// The moving station and its cache are saved before the shifting loops overwrite
				// its slot.
				int nRadId = nPresets[nIndexOne];
				
				String sPresetsExOne = packagePrefs.getString(PlayerPreference.msKey_Widget_Presets_ex[nIndexOne], null);
				
				SharedPreferences.Editor prefEditor = packagePrefs.edit(); // 编辑Preference
				String sPresetsExTwo = null;
				
				// Moving right shifts the slots in between one place left: move(0,2) on [A,B,C,D]
				// gives [B,C,A,D].
				if(nIndexOne < nIndexTwo)
				{
					while(nIndex < nIndexTwo)
					{
						nPresets[nIndex] = nPresets[nIndex + 1]; // 后向左移
						
						// Reads go to packagePrefs, not the editor, and pending edits are not
						// visible until commit, so each slot copies its neighbour's cache as it
						// was before the move.
						sPresetsExTwo = packagePrefs.getString(PlayerPreference.msKey_Widget_Presets_ex[nIndex + 1], null);
						if(sPresetsExTwo != null)
						{
							prefEditor.putString(PlayerPreference.msKey_Widget_Presets_ex[nIndex], sPresetsExTwo); // 对应列表中显示缓存后向左移
						}
						else
						{
							// A neighbour with no cache clears this slot, so the slot does not
							// keep a stale entry.
							prefEditor.remove(PlayerPreference.msKey_Widget_Presets_ex[nIndex]); // 对应列表中显示缓存后向左移
						}
						
						++nIndex;
					}
				}
				else
				{
					// Moving left shifts the slots in between one place right: move(3,1) on
					// [A,B,C,D] gives [A,D,B,C].
					while(nIndex > nIndexTwo)
					{
						nPresets[nIndex] = nPresets[nIndex - 1]; // 前向右移
						
						sPresetsExTwo = packagePrefs.getString(PlayerPreference.msKey_Widget_Presets_ex[nIndex - 1], null);
						if(sPresetsExTwo != null)
						{
							prefEditor.putString(PlayerPreference.msKey_Widget_Presets_ex[nIndex], sPresetsExTwo); // 对应列表中显示缓存前向右移
						}
						else
						{
							prefEditor.remove(PlayerPreference.msKey_Widget_Presets_ex[nIndex]); // 对应列表中显示缓存前向右移
						}
						
						--nIndex;
					}
				}
				
				// Both loops stop with nIndex equal to nIndexTwo, which is where the saved station
				// goes.
				nPresets[nIndex] = nRadId;	// 指定位置
				if(sPresetsExOne != null)
				{
					prefEditor.putString(PlayerPreference.msKey_Widget_Presets_ex[nIndex], sPresetsExOne); // 对应列表中显示缓存放到指定位置
				}
				else
				{
					prefEditor.remove(PlayerPreference.msKey_Widget_Presets_ex[nIndex]); // 对应列表中显示缓存放到指定位置
				}
				
				// 生成重排后收藏列表的电台ID内容
				for(int i = 0; i < nPresets.length; ++i)
				{
					if(i == 0)
					{
						sPresets = String.valueOf(nPresets[i]);
					}
					else
					{
						sPresets += "," + nPresets[i];	// 添加分隔符
					}
				}
				
				prefEditor.putString("widget_presets", sPresets); // 设置收藏列表
				
				// The list and every shifted cache are committed together.
				prefEditor.commit();	// 提交修改
			}
		}
		
		return bResult;
	}
	
	/**
	 * 
	 * @param ctx
	 * @param nRadId
	 * @return 返回收藏位置编号，从0开始
	 */
	public static int deleteFromWidgetPresets(Context ctx, int nRadId)
	{
		int nFound = -1;
		
		SharedPreferences packagePrefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		String sPresets = packagePrefs.getString("widget_presets", null);
		
		String[] sPresetArray = null;
		int nDelCount = 0;
		if(sPresets != null)
		{
			sPresetArray = sPresets.split(",");	// 根据分隔符分割为字串
		}
		
		if(sPresetArray != null)
		{
			int nDelIndex = -1;
			
			int nPos = 0;
			// Every slot holding the ID is set to "0", not only the first one; nDelIndex keeps the
			// last match.
			for(; nPos < sPresetArray.length; ++nPos)
			{
				try
				{
					if(Integer.valueOf(sPresetArray[nPos]).intValue() == nRadId)	// 将字符串转换为整数比较
					{
						sPresetArray[nPos] = "0";
						++nDelCount;
						
						nDelIndex = nPos;
					}
				}
				catch(NumberFormatException e) {}
			}
			
			// If nothing matched, it returns -1 and writes nothing.
			if(nDelCount == 0)
			{
				return nFound; // 没有被删除
			}
			
			
			// Joins the entries again as split, so the stored length does not change and no
			// padding to ten is added.
			for(nPos = 0; nPos < sPresetArray.length; ++nPos)
			{
				if(nPos == 0)
				{
					sPresets = sPresetArray[nPos];
				}
				else
				{
					sPresets += "," + sPresetArray[nPos];	// 添加分隔符
				}
			}
			
			nFound = nDelIndex;
			
			// 更新存储
			SharedPreferences.Editor prefEditor = packagePrefs.edit();	// 编辑Preference
			
			prefEditor.putString("widget_presets", sPresets); // 设置收藏列表
			// Only the cache of the slot in nDelIndex, the last match, is removed.
			prefEditor.remove(PlayerPreference.msKey_Widget_Presets_ex[nDelIndex]); // 删除收藏列表中显示缓存
			
			prefEditor.commit();	// 提交修改
			
		}
		
		return nFound;
	}
	
	
	/**
	 * Refreshes the display cache of each slot holding a positive ID from the database. It returns
	 * false only when the database is locked or does not exist.
	 */
	public static boolean updateAllWidgetPresetsEx(Context ctx)
	{
		boolean bResult = true;
		
		// 在非锁定数据库时才允许访问
		if(!PlayerDBOperate.mbDatabaseLocked && PlayerDBOperate.isDBExist(ctx)) 
		{
			// 获得当前收藏列表中电台ID
			int[] nPresets = PlayerWidgetData.getWidgetPresetsRadId(ctx);
			
			if(nPresets != null && nPresets.length > 0)
			{
				int nLen = nPresets.length;
				// Never indexes past the cache key array.
				if(nLen > PlayerPreference.msKey_Widget_Presets_ex.length)
				{
					nLen = PlayerPreference.msKey_Widget_Presets_ex.length;
				}
				
				SharedPreferences packagePrefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
				SharedPreferences.Editor prefEditor = packagePrefs.edit();
				
				for(int nIndex = 0; nIndex < nLen; ++nIndex)
				{
					// Empty and custom slots are skipped, so their caches stay as they are.
					if(nPresets[nIndex] > 0)
					{
						String sOldPresetsEx = packagePrefs.getString(PlayerPreference.msKey_Widget_Presets_ex[nIndex], null);
						String sNewPresetsEx = PlayerWidgetData.getPresetsExFromDB(ctx, nPresets[nIndex]);
						// A null result, such as a missing row, or an unchanged value leaves the
						// stored cache alone.
						if(sNewPresetsEx != null && 
							!sNewPresetsEx.equals(sOldPresetsEx))
						{
							prefEditor.putString(PlayerPreference.msKey_Widget_Presets_ex[nIndex], sNewPresetsEx);	
						}
					}
				}
				
				prefEditor.commit();	// 提交修改
			}
		}
		else
		{
			bResult = false;
		}
		
		return bResult;
	}
	
	/**
	 * Separator between the four cache fields: name, English name, language code and play URL.
	 */
	public final static String msPresetsExSplit = "\t";
	/**
	 * Returns null for an index outside the key array, including the -1 from findInWidgetPresets,
	 * and also when no cache is stored.
	 */
	public static String getPresetsEx(Context ctx, int nIndex)
	{
		String sPresetsEx = null;
		if(nIndex >= 0 && nIndex < PlayerPreference.msKey_Widget_Presets_ex.length)
		{
			SharedPreferences packagePrefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
			sPresetsEx =  packagePrefs.getString(PlayerPreference.msKey_Widget_Presets_ex[nIndex], null); 
		}
		return sPresetsEx;
	}
	
	/**
	 * Returns the third field, or "rad_name" when the cache is null or does not split into exactly
	 * four parts. String.split drops trailing empty fields, so an empty URL also gives the
	 * fallback.
	 */
	public static String getLanCode(String sPresetsEx)
	{
		String[] sPresetParts = null;
		if(sPresetsEx != null)
		{
			sPresetParts = sPresetsEx.split(PlayerWidgetData.msPresetsExSplit);
		}
		return (sPresetParts != null && sPresetParts.length == 4) ? sPresetParts[2] : "rad_name";
	}
	
	/**
	 * Returns null unless the cache has four fields. The "rad_name" column selects the first
	 * field; any other column name selects the English name.
	 */
	public static String getDispRadName(String sPresetsEx, String sRadioColumnName)
	{
		String[] sPresetParts = null;
		if(sPresetsEx != null)
		{
			sPresetParts = sPresetsEx.split(PlayerWidgetData.msPresetsExSplit);
		}
		
		return !(sPresetParts != null && sPresetParts.length == 4) ? 
				null : 
					sRadioColumnName.equals("rad_name") ? sPresetParts[0] : sPresetParts[1];
	}
	
	/**
	 * Builds one cache string from the station's database row. It returns null when the lock is
	 * held, the ID is not positive, the open or query fails, or no row is found.
	 */
	public static String getPresetsExFromDB(Context ctx, int nRadId)
	{
		String sPresetsEx = null;
		
		SQLiteDatabase database = null;
		
		do
		{
			if(PlayerDBOperate.mbDatabaseLocked)
			{
				break;	
			}
			else
			{
				if(nRadId <= 0)
				{
					// 自定义电台，不在数据库中
					break;
				}
			}
			
			try
			{
				SharedPreferences packagePrefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
				// A storage location of 1 selects the app-private database; any other value
				// selects the fixed path on external storage.
				int nLocation = packagePrefs.getInt("set_storage_location", 0); 
				
				if(nLocation == 1)
				{
					database = ctx.openOrCreateDatabase("radio.db", Context.MODE_PRIVATE, null);
				}
				else
				{
					database = SQLiteDatabase.openOrCreateDatabase("/sdcard/lormedor/radio.db", null);
				}
				
				// Reached only if the open did not throw; from here the lock is held until the
				// close below.
				PlayerDBOperate.mbDatabaseLocked = true;
			}
			catch (SQLiteDiskIOException e)
			{
				e.printStackTrace();
				break;
			}
			catch (SQLiteException e)
			{
				e.printStackTrace();
				break;
			}
			catch (SQLException e)
			{
				e.printStackTrace();
				break;
			}
			
			if(database != null)
			{
				PlayerDBOperate.mbDatabaseLocked = true;
			}
			else
			{
				break;
			}
			
			String sTableName = "radio";
			String SqlStr = "SELECT * FROM " + 
							sTableName +
							" WHERE " + "rad_id" + 
							" = " + nRadId;
			
			boolean bWrong = false;
			Cursor curor = null;
			
			// 数据库出现异常时会抛出异常
			try
			{
				curor = database.rawQuery(SqlStr, null);
			}
			catch (SQLiteException e)
			{
				bWrong = true;
			}
			catch (SQLException e)
			{
				bWrong = true;
			}
		
			int nCount = 0;
			
			if(curor == null)
			{
				bWrong = true;
			}
			else
			{
				try
				{
					nCount = curor.getCount(); // 数据库出错的话会抛出异常
				}
				catch (SQLiteDiskIOException e)
				{
					bWrong = true;
				}
				catch (SQLiteDatabaseCorruptException e)
				{
					bWrong = true;
				}
			}
			
			// nCount also stays 0 when the cursor is null or getCount threw, so all those cases
			// are marked wrong here.
			if(nCount == 0)
			{
				bWrong = true;
			}
			
			if(!bWrong)
			{
				curor.moveToFirst();	// 读取第一条数据，其实curor中也只有一条数据
				
				String sLan_code = curor.getString(curor.getColumnIndex("lan_code"));
				String sRadName = curor.getString(curor.getColumnIndex("rad_name"));
				String sRadEName = curor.getString(curor.getColumnIndex("rad_ename"));
				String sPlayPath = curor.getString(curor.getColumnIndex("url_play"));
			
				// The field order must match what getLanCode, getDispRadName and initRadInfo split
				// out.
				sPresetsEx = sRadName + PlayerWidgetData.msPresetsExSplit + sRadEName + 
							 PlayerWidgetData.msPresetsExSplit + sLan_code + 
							 PlayerWidgetData.msPresetsExSplit + sPlayPath;
			}
			
			if(curor != null)
			{
				curor.close();
			}
			
			// Closing releases the shared lock for other readers.
			if(database != null)
			{
				database.close();
				database = null;
				PlayerDBOperate.mbDatabaseLocked = false;
			}
		}while(false);
		
		return sPresetsEx;
		
	}
	
	/**
	 * Positive for a database station, negative for a custom one, 0 for none.
	 */
	private int mnRadId = 0;
	private int mnSubId = 0;
	private String msRadName = null;			// 电台名称
	private boolean mbEncrypted = true;			// 是否为加密地址
	private boolean mbURLParse = false;			// 是否需要进行Mediaplayer的判断
	private String msPlayPath = null;			// 播放地址
	/**
	 * 1-based slot number; 0 means the current station is not among the presets.
	 */
	private int mnWidgetNo = 0;					// 当前为收藏中第几个
	
	private PlayerListenHistory mListenHistory = null; // 收听历史
	
	private Lan mLan = null;		// 语言文字处理工具
	
	/**
	 * The database and cursor exist only during initRadInfo; closeDatabase releases both.
	 */
	private SQLiteDatabase mDatabase = null;
	private Cursor mCuror = null;
	
	/**
	 * Builds its own listen history when none is passed.
	 */
	PlayerWidgetData(Context ctx, PlayerListenHistory listenHistory)
	{
		mContext = ctx;
		
		// 取到收听历史数据
		if(listenHistory == null)
		{
			mListenHistory = new PlayerListenHistory(mContext);
		}
		else
		{
			mListenHistory = listenHistory;
		}
		
		mLan = new Lan();
	}
	
	
	/**
	 * 根据传入的Radio id, 获取该Radio的更多信息并填充到相应的内部变量中去
	 * @param nRadId
	 * @return 如果成功更新了信息，返回true，else返回false
	 */
	private boolean initRadInfo(int nRadId)
	{
		// Loads the station's fields from its database row, or falls back to its slot's cache.
		// Fields change only on success, and an ID of 0 always returns false.
		boolean bResult = false;
		
		boolean bFindInDB = false;
		
		// 自定义电台则不需要查找，它们一定在收藏夹中
		if(nRadId != 0)
		{
			// 在非锁定数据库时才允许访问
			if(nRadId > 0 && !PlayerDBOperate.mbDatabaseLocked)
			{
				openDatabase();
			}
			
			if(mDatabase != null)
			{
				PlayerDBOperate.mbDatabaseLocked = true;
				
				String sTableName = "radio";
				String SqlStr = "SELECT * FROM " + 
								sTableName +
								" WHERE " + "rad_id" + 
								" = " + nRadId;
				
				// 数据库出现异常时会抛出异常
				try
				{
					mCuror = mDatabase.rawQuery(SqlStr, null);
				}
				catch (SQLiteException e)
				{
					e.printStackTrace();
					// Closing here also nulls mCuror, so the null check below is what skips
					// reading a row.
					closeDatabase();	// 内部对数据库的异常会造成数据库不可用
				}
				catch (SQLException e)
				{
					e.printStackTrace();
					closeDatabase();	// 内部对数据库的异常会造成数据库不可用
				}
				
				// 查询返回为null时，数据库一定有问题
				if(mCuror == null)
				{
					closeDatabase();
				}
				
				int nCount = 0;
				
				if(mCuror != null)
				{
					try
					{
						nCount = mCuror.getCount(); // 数据库出错的话会抛出异常
					}
					catch (SQLiteDiskIOException e) {}
					catch (SQLiteDatabaseCorruptException e) {}
				}
				
				// A getCount that throws leaves nCount at 0, which sends the lookup to the cache
				// fallback.
				if(nCount > 0)
				{
					mCuror.moveToFirst();	// 读取第一条数据，其实mCuror中也只有一条数据
					
					mnRadId = mCuror.getInt(mCuror.getColumnIndex("rad_id"));
					mnSubId = mCuror.getInt(mCuror.getColumnIndex("sub_id"));
					String sLan_code = mCuror.getString(mCuror.getColumnIndex("lan_code"));
					// Lan maps the language code to the column that holds the display name, and
					// the name is read from that column.
					String sRadioColumnName = mLan.GetRadioDspISO3LanColumnName(sLan_code);
					
					msRadName = mCuror.getString(mCuror.getColumnIndex(sRadioColumnName)); 
					mbEncrypted = true;		// 数据库内电台都需要加密
					// Text-based parsing is needed when the parse column is "Y", in any case.
					mbURLParse = mCuror.getString(mCuror.getColumnIndex("parse")).equalsIgnoreCase("Y");
					msPlayPath = mCuror.getString(mCuror.getColumnIndex("url_play"));
					
					bFindInDB = true;
				}
				
				closeDatabase();
			}
			
			// The cache is found through the station's slot. A station not in the presets gets
			// index -1, then a null cache, so the method returns false.
			if(!bFindInDB)
			{
				// 从收藏列表显示缓存中读取
				String sPresetsEx = PlayerWidgetData.getPresetsEx(mContext, 
						findInWidgetPresets(mContext, nRadId));
				
				if(sPresetsEx == null)
				{
					return bResult;
				}
				
				String[] sPresetParts = sPresetsEx.split(PlayerWidgetData.msPresetsExSplit);
				
				if(!(sPresetParts != null && sPresetParts.length == 4))
				{
					return bResult;
				}
				
				mnRadId = nRadId;
				mnSubId = 0;
				String sLan_code = sPresetParts[2];
				String sRadioColumnName = mLan.GetRadioDspISO3LanColumnName(sLan_code);
				
				// Same choice of name field as getDispRadName.
				msRadName = sRadioColumnName.equals("rad_name") ? sPresetParts[0] : sPresetParts[1];
				mbEncrypted = nRadId > 0;		// 自定义电台地址不加密
				mbURLParse = true;
				msPlayPath = sPresetParts[3];
			}
			
			bResult = true;
		}
		
		return bResult;
	}
	
	/**
	 * Runs only until it succeeds once, until deinit. First it uses the last-played station if it
	 * is in a preset slot. Otherwise it uses the listen history's play path with slot 0. Otherwise
	 * it uses the first non-empty preset. It returns false only when none of these works.
	 */
	public boolean initWidget()
	{
		boolean bReturn = true;
		
		if(!mbWidgetPresetsInited)
		{
			int[] nWidgetPresetsRadIds = PlayerWidgetData.getWidgetPresetsRadId(mContext);
	
			int nWidgetNo = 0;
			boolean bInited = false;
			
			PlayerListenHistory.ListenHistory lastLH = mListenHistory.getListenHistory();
			
			int nLastPlayRadId = 0;
			boolean bHasPlayPath = false;
			
			if(lastLH != null)
			{
				nLastPlayRadId = lastLH.mnRadId;
				bHasPlayPath = lastLH.msPlayPath != null && lastLH.msPlayPath.length() > 0;
			}
			
			if(nWidgetPresetsRadIds != null)
			{
				for(int i = 0; i < nWidgetPresetsRadIds.length; ++i)
				{
					if(nLastPlayRadId != 0 && 
						nWidgetPresetsRadIds[i] == nLastPlayRadId)
					{
						// Slot numbers are 1-based, so index i becomes i + 1.
						nWidgetNo = i + 1;
						nLastPlayRadId = nWidgetPresetsRadIds[i];
						bInited = initRadInfo(nLastPlayRadId);
						break;
					}
				}
			}
			
			if(!bInited)
			{
				nWidgetNo = 0;
				
				// This is also reached when a matching preset failed to load; the history data is
				// then used with slot 0.
				if(bHasPlayPath)
				{
					mnRadId = nLastPlayRadId;
					mnSubId = 0;
					// Positive IDs are database stations, so their addresses are treated as
					// encrypted.
					mbEncrypted = (nLastPlayRadId > 0);
					mbURLParse = true;
					if(lastLH != null)
					{
						msRadName = lastLH.msRadName;
						msPlayPath = lastLH.msPlayPath;
					}
				}
				else
				{
					if(nWidgetPresetsRadIds != null)
					{
						for(int i = 0; i < nWidgetPresetsRadIds.length; ++i)
						{
							if(nWidgetPresetsRadIds[i] != 0)
							{
								nWidgetNo = i + 1;
								nLastPlayRadId = nWidgetPresetsRadIds[i];
								bInited = initRadInfo(nLastPlayRadId);
								break;
							}
						}
					}
					
					if(!bInited)
					{
						bReturn = false;
					}
				}
			}
			
			// The state is marked initialised only on success, so a failed call is retried next
			// time.
			if(bReturn)
			{
				mnWidgetNo = nWidgetNo;
				
				mbWidgetPresetsInited = true;
			}
		}
		
		return bReturn;
	}
	
	/**
	 * Setting the data marks the state as initialised, so initWidget will not overwrite it.
	 */
	public void setData(int nWidgetNo,
		 int nRadId,
		 int nSubId,
		 String sRadName,
		 boolean bEncrypted,
		 boolean bURLParse,
		 String sPlayPath)
	{
		mnWidgetNo = nWidgetNo;		    // 当前为收藏中第几个
		mnRadId = nRadId;
		mnSubId = nSubId;
		msRadName = sRadName;			// 电台名称
		mbEncrypted = bEncrypted;		// 是否为加密地址
		mbURLParse = bURLParse;			// 是否需要进行Mediaplayer的判断
		msPlayPath = sPlayPath;			// 播放地址
		
		mbWidgetPresetsInited = true;
	}
	
	/**
	 * Restores the field defaults; the next initWidget call reads from storage again.
	 */
	public void deinit()
	{
		mnWidgetNo = 0;		    // 当前为收藏中第几个
		mnRadId = 0;
		mnSubId = 0;
		msRadName = null;			// 电台名称
		mbEncrypted = true;		// 是否为加密地址
		mbURLParse = false;			// 是否需要进行Mediaplayer的判断
		msPlayPath = null;			// 播放地址
		
		mbWidgetPresetsInited = false;
	}
	
	/**
	 * 在widget中切换收听电台，重新填充Widget参数
	 * @param bNext
	 * @return 
	 */
	public boolean switchStation(boolean bNext)
	{
		// Steps to the next or previous non-empty slot, wrapping around the list. With slots
		// [5,0,8,0,...] and current slot 1, next skips slot 2 and lands on slot 3. Previous from
		// slot 1 wraps to slot 10 and walks back to slot 3.
		boolean bRet = false;
		int[] nWidgetPresetsRadIds = null;
		
		int nRadId = 0;
		int nWidgetNo = 0;
		
		if(!mbWidgetPresetsInited)
		{
			bRet = initWidget();
			
			if(!bRet)
			{
				return false;
			}
		}
		
		// nWidgetPresetsRadIds is always null here, so the presets are always read fresh.
		if(nWidgetPresetsRadIds == null)
		{
			nWidgetPresetsRadIds = PlayerWidgetData.getWidgetPresetsRadId(mContext);
		}
		
		if(nWidgetPresetsRadIds != null)
		{
			nWidgetNo = mnWidgetNo;
			
			// A stored slot number larger than the list is clamped, so the - 1 indexing below
			// stays in range.
			if(nWidgetNo > nWidgetPresetsRadIds.length)
			{
				nWidgetNo = nWidgetPresetsRadIds.length; // 防止收藏中减少内容，造成Widget中异常
			}
			
			if(bNext)
			{
				// At most one full lap is tried. If every slot is empty, nRadId stays 0 and the
				// call fails. A slot of 0 moves to slot 1 on next.
				for(int nTry = 0; nTry < nWidgetPresetsRadIds.length; ++nTry)
				{
					++nWidgetNo;
					
					if(nWidgetNo > nWidgetPresetsRadIds.length)
					{
						nWidgetNo -= nWidgetPresetsRadIds.length;
					}
					
					nRadId = nWidgetPresetsRadIds[nWidgetNo - 1];
					
					// 0 Has no meaning in presets
					if(nRadId != 0)
					{
						break;
					}
				}
			}
			else
			{
				for(int nTry = 0; nTry < nWidgetPresetsRadIds.length; ++nTry)
				{
					--nWidgetNo;
					
					// A slot of 0 or 1 wraps to the last slot.
					if(nWidgetNo <= 0)
					{
						nWidgetNo = nWidgetPresetsRadIds.length;
					}
					else if(nWidgetNo > nWidgetPresetsRadIds.length)
					{
						nWidgetNo = nWidgetPresetsRadIds.length;
					}
					
					nRadId = nWidgetPresetsRadIds[nWidgetNo - 1];
					
					// 0 Has no meaning in presets
					if(nRadId != 0)
					{
						break;
					}
				}
			}
			
			// The same station skips the reload. A failed initRadInfo leaves the fields and the
			// slot unchanged.
			if(nRadId != 0 && ((nRadId == mnRadId) || initRadInfo(nRadId))) // 0 Has no meaning in presets
			{
				mnWidgetNo = nWidgetNo;
				bRet = true;
			}
		}
		
		return bRet;
	}
	
	/**
	 * nAddIndex is the slot returned by addToWidgetPresets, and -1 is ignored. It returns true
	 * only when the fields were reloaded.
	 */
	public boolean onAdd(int nRadId, int nAddIndex)
	{
		boolean bResult = false;
		
		boolean bNeedUpdate = false;
		if(nAddIndex + 1 > 0)
		{
			if(mnWidgetNo == 0)
			{
				// The current station was not in the presets and has just been added, so it takes
				// the new slot.
				if(mnRadId == nRadId)
				{
					mnWidgetNo = nAddIndex + 1;
					bNeedUpdate = initRadInfo(nRadId); 
				}
			}
			else if(nAddIndex + 1 == mnWidgetNo)
			{
				bNeedUpdate = initRadInfo(nRadId);
				
				// The current slot now holds a different station that could not be loaded, so only
				// its ID is taken and the other fields are reset to defaults.
				if(nRadId != mnRadId && !bNeedUpdate)
				{
					// 当前播放列表中设定了新的电台
					mnRadId = nRadId;
					
					mnSubId = 0;
					
					msRadName = null;			// 电台名称
					
					mbEncrypted = true;			// 数据库内电台都需要加密
					
					mbURLParse = false;
					
					msPlayPath = null;			// 播放地址
				}
			}
			bResult = bNeedUpdate;
		}
		
		return bResult;
	}
	
	/**
	 * Repeats move()'s shift for the current slot. Example: current slot 3 (index 2) with
	 * move(0,4) falls in (0,4] and becomes slot 2. With move(2,0), the moving slot itself becomes
	 * slot 1.
	 */
	public void onMove(int nIndexOne, int nIndexTwo)
	{
		if(nIndexOne != nIndexTwo)
		{
			if(mnWidgetNo != 0)
			{
				int nIndex = mnWidgetNo - 1;
				if(nIndexOne < nIndexTwo)
				{
					if(nIndex >= nIndexOne)
					{
						if(nIndex == nIndexOne)
						{
							mnWidgetNo = nIndexTwo + 1;
						}
						else if(nIndex > nIndexOne && nIndex <= nIndexTwo)
						{
							--mnWidgetNo;
						}
					}
				}
				else
				{
					if(nIndex <= nIndexOne)
					{
						if(nIndex == nIndexOne)
						{
							mnWidgetNo = nIndexTwo + 1;
						}
						else if(nIndex < nIndexOne && nIndex >= nIndexTwo)
						{
							++mnWidgetNo;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Deleting the current slot sets the slot number to 0 but leaves the station fields as they
	 * are.
	 */
	public void onDelete(int nRadId, int nDelIndex)
	{
		if(nDelIndex + 1 > 0)
		{
			if(mnWidgetNo != 0)
			{
				if(nDelIndex + 1 == mnWidgetNo)
				{
					// 当前播放列表中被删除一个电台
					mnWidgetNo = 0;
				}
			}
		}
	}
	
	public boolean isInited()
	{
		return mbWidgetPresetsInited;
	}
	
	/**
	 * 1-based slot number; 0 when the station is not a preset.
	 */
	public int getNo()
	{
		return mnWidgetNo;
	}
	
	public int getRadId()
	{
		return mnRadId;
	}
	
	public int getSubId()
	{
		return mnSubId;
	}
	
	public String getRadName()
	{
		return msRadName;
	}
	
	public boolean isEncrypted()
	{
		return mbEncrypted;
	}
	
	public boolean isURLParsed()
	{
		return mbURLParse;
	}
	
	public String getPlayPath()
	{
		return msPlayPath;
	}
	
	/**
	 * Uses the same location rule as getPresetsExFromDB. On an exception mDatabase stays null,
	 * which initRadInfo checks.
	 */
	private boolean openDatabase()
	{
		boolean bResult = true;
		
		try
		{
			SharedPreferences packagePrefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
			int nLocation = packagePrefs.getInt("set_storage_location", 0); 
			
			if(nLocation == 1)
			{
				mDatabase = mContext.openOrCreateDatabase("radio.db", Context.MODE_PRIVATE, null);
			}
			else
			{
				mDatabase = SQLiteDatabase.openOrCreateDatabase("/sdcard/lormedor/radio.db", null);
			}
			
			PlayerDBOperate.mbDatabaseLocked = true;
		}
		catch (SQLiteDiskIOException e)
		{
			e.printStackTrace();
			bResult = false;
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
			bResult = false;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			bResult = false;
		}
		
		return bResult;
	}
	
	/**
	 * The cursor is closed before the database. The shared lock is cleared only if a database was
	 * open.
	 */
	private void closeDatabase()
	{
		// 关闭原先执行Query时由数据库打开的Cursor
		if(mCuror != null)
		{
			mCuror.close();
			mCuror = null;
		}
		
		// 关闭数据库相关设置
		if(mDatabase != null)
		{
			mDatabase.close();
			mDatabase = null;
			PlayerDBOperate.mbDatabaseLocked = false;
		}
	}

}
