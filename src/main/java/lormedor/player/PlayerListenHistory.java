/*
 * Keeps the most recently played station's ID, name and play path in memory and in the app's
 * package-named SharedPreferences. The constructor loads the stored entry once. writeListenHistory
 * persists a change and updates memory only after a successful commit, while setListenHistory
 * changes memory alone.
 */
package lormedor.player;

import android.content.Context;
import android.content.SharedPreferences;

public class PlayerListenHistory {
	
	public  class ListenHistory{
		public  int mnRadId = 0;
		public  String msRadName = null;
		public  String msPlayPath = null;
	}

	private Context mContext  = null;
	private ListenHistory	mListenHistory= null;

	PlayerListenHistory(Context ct){
		mContext = ct;
		mListenHistory = new ListenHistory();
		init();
	}

	private void init(){
		SharedPreferences packagePrefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
		String sListenHistory = packagePrefs.getString("listen_histroy", null);
		if(sListenHistory != null){			
			// Limit -1 keeps empty trailing fields, so a record written with a null name and path,
			// such as "7\t\t", still yields three elements.
			String []sArray = sListenHistory.split("\t", -1);
			if(sArray.length != 3){
				// Any other shape is retried as a comma list. A ten-field comma record supplies
				// only the ID and leaves name and path null; anything else, such as a tab inside a
				// stored name, loads nothing.
				sArray = sListenHistory.split(",");
				if(sArray.length != 10){
					sArray = null;
				}
			}
			if((sArray != null) && ((sArray.length == 3) || (sArray.length == 10))){
				try{
					mListenHistory.mnRadId = Integer.valueOf(sArray[0]).intValue();
				}catch(NumberFormatException e){
					// A non-numeric ID, including an empty first field, falls back to 0.
					mListenHistory.mnRadId = 0;
				}
				if(sArray.length == 3){
					mListenHistory.msRadName = sArray[1];
					mListenHistory.msPlayPath= sArray[2];
				}
			}
		}
	}

	/**
	 * The change is not persisted, and a later writeListenHistory with the same values sees no
	 * difference and skips the write.
	 */
	public void setListenHistory(int nRadId, String sRadName, String sUrl){
		mListenHistory.mnRadId = nRadId;
		mListenHistory.msRadName = sRadName;
		mListenHistory.msPlayPath = sUrl;
	}

	public ListenHistory getListenHistory(){
		// Returns the live cached object, so edits by the caller change the state that
		// writeListenHistory compares against.
		return mListenHistory;
	}

	public boolean writeListenHistory(int nRadId, String sRadName, String sPlayPath){
		boolean bRes = false;
		// Compares all three fields with null-aware equality; an unchanged entry is not rewritten
		// and still counts as success.
		if(!(((mListenHistory.mnRadId == nRadId) && 
				((((mListenHistory.msRadName != null) && mListenHistory.msRadName.equals(sRadName)) || ((mListenHistory.msRadName == null) && (sRadName == null)))) && 
				((((mListenHistory.msPlayPath!= null) && mListenHistory.msPlayPath.equals(sPlayPath)) || ((mListenHistory.msPlayPath == null) && (sPlayPath == null)))))))
		{
			String sName = sRadName;
			String sPath = sPlayPath;
			// Nulls are stored as empty strings, so after a reload they come back as "" rather
			// than null.
			if(sName == null){
				sName = "";
			}
			if(sPath == null){
				sPath = "";
			}
			String sHistory = (new StringBuilder(String.valueOf(nRadId))).append("\t").append(sName).append("\t").append(sPath).toString();
			SharedPreferences packagePrefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = packagePrefs.edit();
			prefEditor.putString("listen_histroy", sHistory);
			bRes = prefEditor.commit();
			if(bRes){
				mListenHistory.mnRadId = nRadId;
				mListenHistory.msRadName = sRadName;
				mListenHistory.msPlayPath = sPlayPath;
			}
		}
		else
		{
			bRes = true;
		}
		return bRes;
	}

}
