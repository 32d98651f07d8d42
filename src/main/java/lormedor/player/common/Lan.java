/*
 * Maps the device's default locale to the short language codes in msLanGroup, which are used to
 * choose search languages and database name columns. The two parallel arrays line up by index, and
 * Chinese and Portuguese each appear twice so that the country can choose between chn/twn and
 * bra/por. All methods share msISO3Coun and msISO3Lan. The column-name methods reread the locale
 * and rewrite both on every call, while getSearchISO3LanGroups keeps its first result.
 */
package lormedor.player.common;

import java.util.Locale;
import java.util.MissingResourceException;

public class Lan {
	
	public static final String mENG = "eng";
	public static final String mCHN = "chn";
	public static final String mTWN = "twn";
	public static final String mJPN = "jpn";
	public static final String mKOR = "kor";
	public static final String mGER = "ger";
	public static final String mFRE = "fre";
	public static final String mSPN = "spn";
	public static final String mBRA = "bra";
	public static final String mSWE = "swe";
	public static final String mFIN = "fin";
	public static final String mDAN = "dan";
	public static final String mHUN = "hun";
	public static final String mPOL = "pol";
	public static final String mCZE = "cze";
	public static final String mSLO = "slo";
	public static final String mNOR = "nor";
	public static final String mITA = "ita";
	public static final String mDUT = "dut";
	public static final String mTUR = "tur";
	public static final String mPOR = "por";
	public static final String mGRE = "gre";
	public static final String mRUS = "rus";
	public static final String mTHA = "tha";
	public static final String mARA = "ara";
	
	public static final String[] msLanGroup = {mENG, mTWN, mCHN, mJPN, mKOR, mGER, mFRE, 
		    							mSPN, mBRA, mSWE, mFIN, mDAN, mHUN, mPOL, 
										mCZE, mSLO, mNOR, mITA, mDUT, mTUR, mPOR, 
										mGRE, mRUS, mTHA, mARA};
	
	/**
	 * Must keep the same length and order as msLanGroup, because the lookup loops use one index
	 * for both arrays; for example, index 5 pairs "DEU" with "ger".
	 */
	public static final String[] msISO3LanGroup = {"ENG", "ZHO", "ZHO", "JPN", "KOR", "DEU", "FRA", "SPA", "POR",
													"SWE", "FIN", "DAN", "HUN", "POL", "CES", "SLK", "NOR", "ITA", "NLD", 
													"TUR", "POR", "ELL", "RUS", "THA", "ARA"};
	
	private String msISO3Coun = null;//current country
	private String msISO3Lan = null;//current language
	private String msDspISO3Lan = null;
	private String[] msSearchISO3LanGroup = null;
	
	/**
	 * Computed once, with "eng" as the fallback when the locale has no ISO3 country. Other methods
	 * in this class may later overwrite the stored value.
	 */
	public String getISO3Country() {
		if (msISO3Coun == null) {
			Locale loc = Locale.getDefault();
			try {
				msISO3Coun = loc.getISO3Country();
			} catch (MissingResourceException e) {
				msISO3Coun = "eng";
			}
		}
		return msISO3Coun;
	}
	
	/**
	 * Example: a German locale gives language "deu", which matches index 5, so the result is {ger,
	 * eng}. Chinese gives {chn, twn, eng} and Portuguese gives {bra, por, eng} whatever the
	 * country, and an unmatched language gives {eng}.
	 */
	public String[] getSearchISO3LanGroups() {
		if (msSearchISO3LanGroup == null) {
			if (msISO3Coun == null) {
				getISO3Country();
				if (msISO3Coun.equalsIgnoreCase("HKG")) {
					msISO3Coun = "twn";
				}
			}
			if (msISO3Lan == null) {
				Locale loc = Locale.getDefault();
				try {
					msISO3Lan = loc.getISO3Language();
				} catch (MissingResourceException e) {
					msISO3Lan = "eng";
				}
			}
			int i;
			for (i = 0; i < msISO3LanGroup.length; i++) {
				if (!msISO3LanGroup[i].equalsIgnoreCase(msISO3Lan))
					continue;
				if (msISO3Lan.equalsIgnoreCase("eng")) {
					msSearchISO3LanGroup = new String[] {mENG};
				} else if (msISO3Lan.equalsIgnoreCase("ZHO")) {
					msSearchISO3LanGroup = new String[] {mCHN, mTWN, mENG};
				} else if (msISO3Lan.equalsIgnoreCase("POR")) {
					msSearchISO3LanGroup = new String[] {mBRA, mPOR, mENG};
				} else {
					msSearchISO3LanGroup = new String[] {msLanGroup[i], mENG};
				}
				break;
			}
			if (msSearchISO3LanGroup == null) {
				msSearchISO3LanGroup = new String[] {mENG};
			}
		}
		return msSearchISO3LanGroup;
	}
	
	/**
	 * Chinese and Portuguese rows match only when the row's short code equals the country. With
	 * zh_CN, index 1 (twn) is skipped and index 2 gives "chn". With pt_PT the country becomes
	 * "por", so index 8 (bra) is skipped and index 20 gives "por".
	 */
	public String GetDspISO3LanColumnName() {
		int i;
		
		Locale loc = Locale.getDefault();
		try {
			msISO3Coun = loc.getISO3Country();
		} catch (MissingResourceException e) {
			msISO3Coun = "eng";
		}
		if (msISO3Coun.equalsIgnoreCase("HKG")) {
			msISO3Coun = "twn";
		} else if (msISO3Coun.equalsIgnoreCase("PRT")) {
			msISO3Coun = "por";
		}
		
		Locale loca = Locale.getDefault();
		try {
			msISO3Lan = loca.getISO3Language();
		} catch (MissingResourceException e) {
			msISO3Lan = "eng";
		}
		for (i = 0; i < msISO3LanGroup.length; i++) {
			if (!msISO3LanGroup[i].equalsIgnoreCase(msISO3Lan))
				continue;
			if (msISO3Lan.equalsIgnoreCase("ZHO") &&
				!msLanGroup[i].equalsIgnoreCase(msISO3Coun))
				continue;
			if (msISO3Lan.equalsIgnoreCase("POR") &&
				!msLanGroup[i].equalsIgnoreCase(msISO3Coun))
				continue;
			msDspISO3Lan = msLanGroup[i];
			break;
		}
		// Defaults to "eng" when no entry matches.
		if (i == msISO3LanGroup.length) {
			msDspISO3Lan = "eng";
		}

		return msDspISO3Lan;
	}
	
	/**
	 * Returns rad_name when the station language code equals the display language or is the other
	 * Chinese or Portuguese variant of it, and rad_ename otherwise. Example: with pt_PT the
	 * display code is "por", so sLan_code "bra" gives rad_name.
	 */
	public String GetRadioDspISO3LanColumnName(String sLan_code) {
		Locale loc = Locale.getDefault();
		try {
			msISO3Coun = loc.getISO3Country();
		} catch (MissingResourceException e) {
			msISO3Coun = "eng";
		}
		if (msISO3Coun.equalsIgnoreCase("HKG")) {
			msISO3Coun = "twn";
		}
		
		Locale loca = Locale.getDefault();
		try {
			msISO3Lan = loca.getISO3Language();
		} catch (MissingResourceException e) {
			msISO3Lan = "eng";
		}
		// GetDspISO3LanColumnName rereads the locale and rewrites msISO3Coun and msISO3Lan, so the
		// checks below see its mapping, in which PRT becomes "por".
		if (sLan_code.equalsIgnoreCase(this.GetDspISO3LanColumnName())) {
			return "rad_name";
		}
		else if (msISO3Lan.equalsIgnoreCase("ZHO")) {
			if ((msISO3Coun.equalsIgnoreCase("chn") && sLan_code.equalsIgnoreCase("twn")) ||
				(msISO3Coun.equalsIgnoreCase("twn") && sLan_code.equalsIgnoreCase("chn"))) {
				return "rad_name";
			}
		}
		else if (msISO3Lan.equalsIgnoreCase("POR")) {
			if ((msISO3Coun.equalsIgnoreCase("por") && sLan_code.equalsIgnoreCase("bra")) ||
				(msISO3Coun.equalsIgnoreCase("bra") && sLan_code.equalsIgnoreCase("por"))) {
				return "rad_name";
			}
		}
		return "rad_ename";
	}
}
