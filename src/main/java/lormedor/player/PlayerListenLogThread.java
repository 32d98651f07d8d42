/*
 * Sends one playback log record from a background thread. The constructor captures the station ID,
 * start and end times, source and play result. run() then resolves a display-language code from
 * the default locale and passes everything to PlayerJNI.listenLog. The boolean result of that call
 * is discarded, and the caller must start the thread.
 */
package lormedor.player;

import android.content.Context;

import java.util.Locale;
import java.util.MissingResourceException;

import lormedor.player.common.Lan;

public class PlayerListenLogThread extends Thread
{
	Context mContext = null;
	String msStartTime = null;
	String msEndtTime = null;
	int mnRad_id = -1;
	int mnFrom = -1;
	boolean mbPlayResult = false;
	private  String msISO3Coun = null;
	private  String msISO3Lan  = null;
	private  String msDspISO3Lan = null;

	PlayerListenLogThread(Context ctx, String sStartTime, String sEndtTime, int nRad_id, int nFrom, boolean bResult)
	{
		mContext = ctx;
		msStartTime = sStartTime;
		msEndtTime = sEndtTime;
		mnRad_id = nRad_id;
		mnFrom = nFrom;
		mbPlayResult = bResult;
	}

	/**
	 * The locale results are cached in fields, so each thread resolves them once. Hong Kong is
	 * treated as country "twn" and Portugal as "por".
	 */
	private String GetDspISO3LanColumnName(){
		if(msISO3Coun == null){
			Locale loc = Locale.getDefault();
			try{
				msISO3Coun = loc.getISO3Country();
			}catch(MissingResourceException e){
				msISO3Coun = "eng";
			}
			if(msISO3Coun.equalsIgnoreCase("HKG")){
				msISO3Coun = "twn";
			}else if(msISO3Coun.equalsIgnoreCase("PRT")){
				msISO3Coun = "por";
			}
		}

		if(msISO3Lan == null){
			Locale loc = Locale.getDefault();
			try{
				msISO3Lan = loc.getISO3Language();
			}catch(MissingResourceException e){
				msISO3Lan = "eng";
			}
		}

		if(msDspISO3Lan == null){
			// The first Lan.msISO3LanGroup entry matching the ISO3 language wins. For zho and por,
			// the entry's msLanGroup must also equal the mapped country, so zho with country HKG
			// becomes twn and picks the entry whose group is twn.
			for(int i=0; i<Lan.msISO3LanGroup.length; i++){
				if(Lan.msISO3LanGroup[i].equalsIgnoreCase(msISO3Lan) && 
						(!msISO3Lan.equalsIgnoreCase("ZHO") || (Lan.msLanGroup[i].equalsIgnoreCase(msISO3Coun))) && 
						(!msISO3Lan.equalsIgnoreCase("POR") || (Lan.msLanGroup[i].equalsIgnoreCase(msISO3Coun)))){
					msDspISO3Lan = Lan.msLanGroup[i];
					break;
				}
			}
			// If no entry matches, or the table is empty, the code falls back to eng.
			if(msDspISO3Lan == null){
				msDspISO3Lan = "eng";
			}
		}
		return msDspISO3Lan;
	}

	private boolean listentLog()
	{
		boolean bRes = false;
		String sLan = GetDspISO3LanColumnName();
		String sFrom = "Lite";
		// Source 0 reports Radio and 1 reports Top; any other value, including the default -1,
		// reports Lite.
		switch(mnFrom){
		case 0:
			sFrom = "Radio";
			break;
		case 1:
			sFrom = "Top";
			break;
		default:
			sFrom = "Lite";
			break;
		}
		String sStatus = mbPlayResult ? "OK" : "NG";
		bRes = PlayerJNI.listenLog(mContext, msStartTime, msEndtTime, String.valueOf(mnRad_id), sLan , sFrom, sStatus);
		return bRes;
	}

	@Override
	public void run() 
	{
		listentLog();
	}
}
