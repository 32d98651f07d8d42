package lormedor.player;

import android.graphics.Bitmap;

interface IService {
	int getWidgetNo();
	String getRadName();
	Bitmap getSmallStationLogo();
	boolean playMusic();
	boolean playNext(boolean bLoop, boolean bFromCur);
	boolean stopMusic();
	boolean exitMusic();
	int getPlayStatus();
	boolean isSP();
	boolean isConnecting();
	boolean isPlaying();
	String getPlayPath();
	boolean isDBUpdating();
	boolean getLVLPassed();
	boolean isMainBinded();
	int getLicensingRes();
	int getLicensingErrorCode();
	int getLastVerifyResponse();
	void licensing();
	boolean findInFavorite(int nRadId, int nGenId, int nLocId, String sProvId, String sCityId);
	boolean addStationToFavorite(int nRad_id, int nSub_id, String sRad_Name, long lTime, int nSequence);
	boolean addLocationToFavorite(int nLoc_id, String sProv_id, String sCity_id, long lTime, int nSequence);
	boolean addGenreToFavorite(int Gen_id, long lTime, int nSequence);
	boolean deleteStationFromFavorite(int nRad_id, int nSub_id, String sRad_Name);
	boolean deleteLocationFromFavorite(int nLoc_id, String sProv_id, String sCity_id);
	boolean deleteGenreFromFavorite(int nGen_id);
	boolean addToWidgetPresets(int nIndex, int nRadId, String sName, String sURL);
	void deinitWidgetBeforeExitAP(boolean bDeinitWidget);
	boolean deleteAllMymediaUWidgetPresets();
	boolean deleteFromWidgetPresets(int nRadId);
	boolean deleteMultiFromWidgetPresets(String sRadIds);
	boolean moveWidgetPreset(int nIndexOne, int nIndexTwo);
	void onPrepareAPExit();
	void stopSelf();
}
