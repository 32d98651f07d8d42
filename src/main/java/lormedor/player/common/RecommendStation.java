/*
 * Submits a station recommendation to the server at PlayerNetwork.mHOST as a UTF-8 form POST and
 * turns the reply into one of three result codes. send builds the form from the locale country and
 * the given station name and URLs, runs the request, and reads the whole response body as text.
 * Each local or transport failure returns RECOMMEND_FAIL rather than throwing.
 */
package lormedor.player.common;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class RecommendStation {
	private final String mRECOMMEND_URL;
	public static final int RECOMMEND_SUCCESS = 0;
	public static final int RECOMMEND_FAIL = 1;
	public static final int RECOMMEND_SERVER_UNAVAILABLE = 2;
	public RecommendStation() {
		mRECOMMEND_URL = "/embedded/GetRecommend_Android.php";
	}
	public int send(String sStationName, String sUrlWeb, String sUrlPlay) {
		Locale loc = Locale.getDefault();
		// Kept when the locale has no ISO3 country; the value sent in the "lan" field is a country
		// code, not a language code.
		String sISO3Coun = "eng";
		try {
			sISO3Coun = loc.getISO3Country();
		} catch (MissingResourceException e) {
		}
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost post = null;
		try {
			post = new HttpPost("http://" + PlayerNetwork.mHOST + PlayerNetwork.PORT_STR + mRECOMMEND_URL);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return RECOMMEND_FAIL;
		}
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		try {
			postData.add(new BasicNameValuePair("lan", sISO3Coun));
			postData.add(new BasicNameValuePair("radio", sStationName));
			postData.add(new BasicNameValuePair("web", sUrlWeb));
			postData.add(new BasicNameValuePair("info", sUrlPlay));
		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
			return RECOMMEND_FAIL;
		} catch (ClassCastException e) {
			e.printStackTrace();
			return RECOMMEND_FAIL;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return RECOMMEND_FAIL;
		}
		UrlEncodedFormEntity formEntity = null;
		try {
			formEntity = new UrlEncodedFormEntity(postData, HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return RECOMMEND_FAIL;
		}
		post.setEntity(formEntity);
		HttpResponse res = null;
		try {
			// Blocks until the server answers, so callers must run it off the UI thread.
			res = httpClient.execute(post);
			if (res == null) {
				return RECOMMEND_FAIL;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return RECOMMEND_FAIL;
		} catch (IOException e) {
			e.printStackTrace();
			return RECOMMEND_FAIL;
		}
		HttpEntity resEntity = res.getEntity();	
		String sRes = null;
		try {
			sRes = EntityUtils.toString(resEntity);
		} catch (ParseException e) {
			e.printStackTrace();
			return RECOMMEND_FAIL;
		} catch (IOException e) {
			e.printStackTrace();
			return RECOMMEND_FAIL;
		}
		// Only the body decides the result; the HTTP status is not checked. A body that starts
		// with OK, or has OK at the start of any later line, succeeds. Otherwise NG in the same
		// positions fails, and anything else, such as "ERROR", gives RECOMMEND_SERVER_UNAVAILABLE.
		if (sRes == null || (!sRes.startsWith("OK") && sRes.indexOf("\nOK") == -1)) {
			if (sRes != null && (sRes.startsWith("NG") || sRes.indexOf("\nNG") != -1)) {
				return RECOMMEND_FAIL;
			}
			return RECOMMEND_SERVER_UNAVAILABLE;
		}
		return RECOMMEND_SUCCESS;
	}
}
