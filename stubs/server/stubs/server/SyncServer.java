/*
 * The constructor reads the seed's lines in order: T sets the change time, and K and W set the
 * stations per city and the name words that later C lines use; L, P and C lines build nested
 * location, province and city rows, and each C line also adds its stations. renameStation and
 * table share mnLastSync and mnLastChange, so an edited row always sorts after the sync_time last
 * handed out.
 */
package stubs.server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the station-database sync server (b1.radio-sync.example): the login, the five table
 * answers and the TopN list, as PlayerDBOperate speaks them. The catalogue is built from the seed
 * stubs/server/data/catalogue.txt; every row keeps the time it last changed, so a table answer holds
 * only the rows changed after the client's stime (none: "no change").
 */
class SyncServer
{
	private static final String[] msTid = {"RADIO", "GENRE", "LOCATION", "PROVINCE", "CITY"};
	private static final String[] msTable = {"radio", "genre", "location", "province", "city"};
	private static final String msLan = "eng,twn,chn,jpn,kor,ger,fre,spn,bra,swe,fin,dan,hun,pol,cze,slo,nor,ita,dut,tur,por,gre,rus,tha,ara";
	private static final String[] msColumns = {
		"rad_id,sub_id,rad_name,rad_ename,lan_code,con_id,loc_id,prov_id,city_id,gen_list,url_play,url_web,bit_rate,parse,webcast_only",
		"gen_id,group_id," + msLan,
		"loc_id,con_id,loc_code2,loc_code3," + msLan,
		"prov_id,loc_id," + msLan,
		"city_id,prov_id," + msLan};
	private static final int mnTopN = 600;

	private static class Row
	{
		String msTime;
		Object[] mValues;

		Row(String sTime, Object... values)
		{
			msTime = sTime;
			mValues = values;
		}
	}

	private final List<List<Row>> mRows = new ArrayList<List<Row>>();
	private final Set<String> mCookies = new HashSet<String>();
	private final SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private long mnLastSync = 0;
	private long mnLastChange = 0;

	SyncServer(File fSeed) throws IOException
	{
		for(int i = 0 ; i < msTid.length ; i++)
			mRows.add(new ArrayList<Row>());
		String sTime = null;
		int nPerCity = 0;
		String[] sWords = null;
		String[] sLoc = null;
		String sProvId = null;
		int nProv = 0;
		int nCity = 0;
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fSeed), "UTF-8"));
		String sLine;
		while((sLine = in.readLine()) != null)
		{
			if(sLine.startsWith("#") || sLine.length() == 0)
				continue;
			String[] f = sLine.split("\t");
			switch(f[0].charAt(0))
			{
			case 'T': sTime = f[1]; break;
			case 'K': nPerCity = Integer.parseInt(f[1]); break;
			case 'W': sWords = Arrays.copyOfRange(f, 1, f.length); break;
			case 'G':
				mRows.get(1).add(new Row(sTime, names(mRows.get(1).size() + 1, Integer.parseInt(f[1]), f[2])));
				break;
			case 'L':
				sLoc = f;
				nProv = 0;
				mRows.get(2).add(new Row(sTime, names(mRows.get(2).size() + 1, Integer.parseInt(f[1]), f[2], f[3], f[5])));
				break;
			case 'P':
				sProvId = sLoc[2] + String.format("%02d", ++nProv);
				nCity = 0;
				mRows.get(3).add(new Row(sTime, names(sProvId, mRows.get(2).size(), f[1])));
				break;
			case 'C':
				String sCityId = sProvId + String.format("%02d", ++nCity);
				mRows.get(4).add(new Row(sTime, names(sCityId, sProvId, f[1])));
				for(int k = 0 ; k < nPerCity ; k++)
					mRows.get(0).add(station(sTime, f[1], sWords[(mRows.get(4).size() + k) % sWords.length],
						sLoc, mRows.get(2).size(), sProvId, sCityId));
				break;
			}
		}
		in.close();
	}

	/** The row values with the name given in all the language columns. */
	private static Object[] names(Object... values)
	{
		Object[] row = Arrays.copyOf(values, values.length - 1 + 25);
		Arrays.fill(row, values.length - 1, row.length, values[values.length - 1]);
		return row;
	}

	private Row station(String sTime, String sCity, String sWord, String[] sLoc, int nLocId, String sProvId, String sCityId)
	{
		int nRadId = mRows.get(0).size() + 1;
		int nGenres = mRows.get(1).size();
		int nGen1 = 1 + nRadId * 7 % nGenres;
		int nGen2 = 1 + nRadId * 11 % nGenres;
		// Stations are made up, not a real catalogue: rad_id 7 gets 875 + 259 % 205 = 929, named
		// as 92.9 after its city and word, while every tenth id is named Online and marked
		// webcast_only.
		int nMHz = 875 + nRadId * 37 % 205;
		boolean bWebcast = nRadId % 10 == 0;
		String sName = sCity + " " + sWord + (bWebcast ? " Online" : " " + nMHz / 10 + "." + nMHz % 10);
		return new Row(sTime, nRadId, 0, sName, sName, sLoc[4], Integer.parseInt(sLoc[1]), nLocId, sProvId, sCityId,
			(nGen1 == nGen2) ? "" + nGen1 : nGen1 + "," + nGen2, "http://localhost/stream/" + nRadId,
			"http://www." + (sCity + sWord).toLowerCase().replace(" ", "") + ".example/",
			new int[] {32, 64, 96, 128, 192}[nRadId % 5], "N", bWebcast ? 1 : 0);
	}

	boolean hasStation(int nRadId)
	{
		return nRadId > 0 && nRadId <= mRows.get(0).size();
	}

	/** A catalogue edit: the station's name changes, and the next sync answers carry it. */
	synchronized void renameStation(int nRadId, String sName)
	{
		Row row = mRows.get(0).get(nRadId - 1);
		mnLastChange = Math.max(System.currentTimeMillis() / 1000, mnLastSync + 1);
		row.msTime = mFormat.format(new Date(mnLastChange * 1000));
		row.mValues[2] = sName;
		row.mValues[3] = sName;
	}

	/**
	 * Answers a request to one of the /sso/ paths: the login query must name the device (a
	 * "mac=" value); the table and TopN requests need the login's cookie.
	 */
	synchronized byte[] answer(String sPath, Map<String, String> mapQuery, String sCookie) throws IOException
	{
		if(sPath.equals("/sso/ssologin_Appcheck.php"))
		{
			String sMac = mapQuery.get("mac");
			if(sMac == null || sMac.length() == 0)
				return StubServer.response(200, "", "NG^E22".getBytes());
			String sId = "SID=" + UUID.randomUUID().toString().replace("-", "");
			mCookies.add(sId);
			return StubServer.response(200, "Set-Cookie: " + sId + "; path=/\r\n", "OK^M02".getBytes());
		}
		boolean bTopN = sPath.equals("/sso/ssotopn_Appcheck.php");
		if(!bTopN && !sPath.equals("/sso/ssosync_Appcheck.php"))
			return StubServer.response(404, "", "Not Found".getBytes());
		String sTid = mapQuery.get("tid");
		String sStime = mapQuery.get("stime");
		int nTable = Arrays.asList(msTid).indexOf(sTid);
		String sText;
		if(sCookie == null)
			sText = "NG^E01";
		else if(!mCookies.contains(sCookie.split(";")[0].trim()))
			sText = "NG^E02";
		else if(sStime == null || !sStime.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"))
			sText = "NG^E24";
		else if(bTopN ? !"TOPN".equals(sTid) : nTable < 0)
			sText = "NG^E23";
		else if(bTopN)
			sText = topN();
		else
			sText = table(nTable, sStime);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(bytes);
		gz.write(sText.getBytes("UTF-8"));
		gz.close();
		return StubServer.response(200, "Content-Type: application/x-gzip\r\n", bytes.toByteArray());
	}

	private String table(int nTable, String sStime)
	{
		mnLastSync = Math.max(System.currentTimeMillis() / 1000, mnLastChange);
		StringBuilder sb = new StringBuilder("OK^\nsync_time=" + mFormat.format(new Date(mnLastSync * 1000)) + "\n");
		for(Row row : mRows.get(nTable))
		{
			if(row.msTime.compareTo(sStime) <= 0)
				continue;
			sb.append("INSERT OR REPLACE INTO ").append(msTable[nTable]).append(" (").append(msColumns[nTable]).append(") VALUES (");
			for(int i = 0 ; i < row.mValues.length ; i++)
			{
				Object value = row.mValues[i];
				sb.append(i > 0 ? "," : "").append(value instanceof String ? "'" + ((String)value).replace("'", "''") + "'" : value);
			}
			sb.append(");\n");
		}
		return sb.toString();
	}

	/** The most listened stations first: here, those of the highest bit rate. */
	private String topN()
	{
		List<Row> rows = new ArrayList<Row>(mRows.get(0));
		Collections.sort(rows, (a, b) -> (Integer)b.mValues[12] - (Integer)a.mValues[12]);
		StringBuilder sb = new StringBuilder("OK^");
		for(int i = 0 ; i < mnTopN && i < rows.size() ; i++)
			sb.append(i > 0 ? "," : "").append(rows.get(i).mValues[0]);
		return sb.append("\n").toString();
	}
}
