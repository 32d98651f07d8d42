/*
 * Formats an hour and minute for display according to the system 12/24-hour setting, and uses
 * 24-hour format when that setting is absent.
 */
package lormedor.player.common;

import android.content.Context;
import android.provider.Settings;

public class Static {
	public static String getDisplayTime(Context ctx, int nHour, int nMin) {
		String sTimeFormat = Settings.System.getString(ctx.getContentResolver(), Settings.System.TIME_12_24);
		
		boolean is24Hour;
		if (sTimeFormat == null) {
			is24Hour = true;
		} else {
			is24Hour = sTimeFormat.equals("24");
		}
		String sTime;
		if (is24Hour) {
			sTime = String.format("%02d:%02d", nHour, nMin);
		} else {
			int nMeridiem;
			if (nHour>=0 && nHour<12) {
				nMeridiem = 0;
			} else {
				nMeridiem = 12;
			}
		    // Hours 0 and 12 both become 12, so 0:05 gives "12:05 AM" and 13:30 gives "01:30 PM".
		    int nLeft = nHour % 12;
		    if(nLeft == 0) {
		    	nLeft = 12;
		    }  
			sTime = String.format("%02d:%02d", nLeft, nMin);
			if (nMeridiem == 0) {
				sTime = sTime + " AM";
			} else {
				sTime = sTime + " PM";
			}
		}
		return sTime;
	}
}
