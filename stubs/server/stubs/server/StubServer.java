package stubs.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

/**
 * Stand-in for the maker's servers, which cannot be had: one small HTTP server on loopback port 80,
 * where stubs/hosts maps their names. It serves the station-database sync (SyncServer), My mediaU
 * (b1.service.example, accounts and lists in stubs/server/data/mymediau.txt), recommend a station
 * (b1.stations.example), the station logos (logos.example, data2.stationlogos.example) and the
 * catalogue's streams (http://localhost/stream/<rad_id>, a tone as raw 16-bit PCM, 44100 Hz stereo).
 * Every answer is whole in one write and the connection then closes, as the app's raw clients need.
 */
public class StubServer
{
	private static final String msData = "stubs/server/data/";
	private static ServerSocket mServer = null;
	private static SyncServer mSync = null;
	private static final Map<String, List<String>> mAccounts = new HashMap<String, List<String>>();
	private static final Set<Socket> mSockets = Collections.synchronizedSet(new HashSet<Socket>());

	/** Starts serving (once; a start while serving does nothing), retrying a few seconds while port 80 is busy. */
	public static synchronized void start()
	{
		if(mServer != null)
			return;
		try
		{
			if(mSync == null)
			{
				mSync = new SyncServer(new File(msData + "catalogue.txt"));
				loadAccounts();
			}
			ServerSocket server = new ServerSocket();
			server.setReuseAddress(true);
			for(int nTry = 0 ; ; nTry++)
			{
				try
				{
					server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80));
					break;
				}
				catch(BindException e)
				{
					if(nTry == 50)
						throw e;
					Thread.sleep(100);
				}
			}
			mServer = server;
		}
		catch(IOException | InterruptedException e)
		{
			throw new IllegalStateException(e);
		}
		final ServerSocket server = mServer;
		Thread accept = new Thread("StubServer")
		{
			public void run()
			{
				try
				{
					while(true)
					{
						final Socket socket = server.accept();
						mSockets.add(socket);
						Thread t = new Thread("StubServer connection")
						{
							public void run()
							{
								serve(socket);
							}
						};
						t.setDaemon(true);
						t.start();
					}
				}
				catch(IOException e)
				{
					// closed by stop()
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
	}

	/** Stops serving: the port closes and open connections (e.g. streams) are cut. */
	public static synchronized void stop()
	{
		if(mServer == null)
			return;
		try
		{
			mServer.close();
			synchronized(mSockets)
			{
				for(Socket socket : mSockets)
					socket.close();
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		mServer = null;
	}

	/** A catalogue edit on the sync server: the station gets a new name, which the next update fetches. */
	public static void renameStation(int nRadId, String sName)
	{
		start();
		mSync.renameStation(nRadId, sName);
	}

	private static void loadAccounts() throws IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(msData + "mymediau.txt"), "UTF-8"));
		List<String> list = null;
		String sLine;
		while((sLine = in.readLine()) != null)
		{
			if(sLine.startsWith("#"))
				continue;
			if(sLine.length() == 0)
				list = null;
			else if(list == null)
			{
				String[] sAccount = sLine.split("\t");
				list = new ArrayList<String>();
				list.add(sAccount[1]);
				mAccounts.put(sAccount[0], list);
			}
			else
				list.add(sLine);
		}
		in.close();
	}

	static byte[] response(int nStatus, String sHeaders, byte[] body)
	{
		String sHead = "HTTP/1.1 " + nStatus + (nStatus == 200 ? " OK" : " Not Found") + "\r\n" + sHeaders
			+ "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
		byte[] out = new byte[sHead.length() + body.length];
		System.arraycopy(sHead.getBytes(), 0, out, 0, sHead.length());
		System.arraycopy(body, 0, out, sHead.length(), body.length);
		return out;
	}

	private static void serve(Socket socket)
	{
		try
		{
			InputStream in = new BufferedInputStream(socket.getInputStream());
			StringBuilder sbHead = new StringBuilder();
			while(sbHead.indexOf("\r\n\r\n") < 0 && sbHead.indexOf("\n\n") < 0)
			{
				int c = in.read();
				if(c < 0)
					return;
				sbHead.append((char)c);
			}
			String sHead = sbHead.toString();
			String[] sRequest = sHead.split("\\s+", 3);
			String sTarget = sRequest[1].replaceAll("^/+", "/");
			int nQuery = sTarget.indexOf('?');
			String sPath = (nQuery < 0) ? sTarget : sTarget.substring(0, nQuery);
			String sQuery = (nQuery < 0) ? "" : sTarget.substring(nQuery + 1);
			String sCookie = header(sHead, "Cookie");
			String sLength = header(sHead, "Content-Length");
			byte[] body = new byte[(sLength == null) ? 0 : Integer.parseInt(sLength.trim())];
			for(int n = 0 ; n < body.length ; n++)
				body[n] = (byte)in.read();
			OutputStream out = socket.getOutputStream();
			if(sPath.startsWith("/stream/"))
				stream(out, sPath.substring(8));
			else
				out.write(answer(sPath, sQuery, new String(body, "UTF-8"), sCookie));
			out.flush();
		}
		catch(IOException e)
		{
			// the client went away
		}
		finally
		{
			try
			{
				socket.close();
			}
			catch(IOException e)
			{
			}
			mSockets.remove(socket);
		}
	}

	private static String header(String sHead, String sName)
	{
		for(String sLine : sHead.split("\r?\n"))
		{
			if(sLine.regionMatches(true, 0, sName + ":", 0, sName.length() + 1))
				return sLine.substring(sName.length() + 1).trim();
		}
		return null;
	}

	private static Map<String, String> form(String sQuery) throws IOException
	{
		Map<String, String> map = new HashMap<String, String>();
		for(String sPair : sQuery.split("&"))
		{
			int n = sPair.indexOf('=');
			if(n > 0)
				map.put(sPair.substring(0, n), URLDecoder.decode(sPair.substring(n + 1), "UTF-8"));
		}
		return map;
	}

	private static int id(String s)
	{
		try
		{
			return Integer.parseInt(s);
		}
		catch(NumberFormatException e)
		{
			return 0;
		}
	}

	private static byte[] answer(String sPath, String sQuery, String sBody, String sCookie) throws IOException
	{
		Map<String, String> mapQuery = form(sQuery);
		byte[] notFound = response(404, "", "Not Found".getBytes());
		if(sPath.startsWith("/sso/"))
			return mSync.answer(sPath, mapQuery, sCookie);
		if(sPath.equals("/embedded/CheckmyU_Android.php") || sPath.equals("/embedded/GetmyU_Android.php"))
		{
			List<String> list = mAccounts.get(mapQuery.get("username"));
			String sText;
			if(list == null)
				sText = "!{!{NONE}!}!";
			else if(!list.get(0).equals(mapQuery.get("passwd")))
				sText = "!{!{FAIL}!}!";
			else if(sPath.indexOf("Check") > 0)
				sText = "!{!{OK}!}!";
			else
			{
				StringBuilder sb = new StringBuilder();
				for(String sStation : list.subList(1, list.size()))
					sb.append(sStation).append("\n");
				sText = sb.toString();
			}
			return response(200, "Content-Type: text/plain; charset=utf-8\r\n", sText.getBytes("UTF-8"));
		}
		if(sPath.equals("/embedded/GetRecommend_Android.php"))
		{
			String sName = form(sBody).get("radio");
			return response(200, "Content-Type: text/plain\r\n", (sName == null || sName.trim().length() == 0) ? "NG".getBytes() : "OK".getBytes());
		}
		if(sPath.matches("/logo/radio(_small)?/[^/]*\\.png"))
		{
			int nRadId = id(sPath.substring(sPath.lastIndexOf('/') + 1, sPath.length() - 4));
			if(!mSync.hasStation(nRadId))
				return notFound;
			int nSize = sPath.startsWith("/logo/radio_small/") ? 48 : 120;
			BufferedImage image = new BufferedImage(nSize, nSize, BufferedImage.TYPE_INT_RGB);
			// Logos here are drawn, not real artwork: a square of one colour whose hue steps with
			// the station id, so rad_id 7 gets hue 7/36 at saturation 0.6 and brightness 0.9, 48
			// pixels wide under radio_small and 120 otherwise.
			int nColor = Color.HSBtoRGB(nRadId % 36 / 36f, 0.6f, 0.9f);
			for(int x = 0 ; x < nSize ; x++)
				for(int y = 0 ; y < nSize ; y++)
					image.setRGB(x, y, nColor);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			return response(200, "Content-Type: image/png\r\n", png.toByteArray());
		}
		return notFound;
	}

	/** A station's stream: a tone of its own pitch, until the client closes or the server stops. */
	private static void stream(OutputStream out, String sRadId) throws IOException
	{
		int nRadId = id(sRadId);
		if(!mSync.hasStation(nRadId))
		{
			out.write(response(404, "", "Not Found".getBytes()));
			return;
		}
		out.write("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n".getBytes());
		// Unlike a broadcast, the audio is a sine of fixed pitch: rad_id 7 gives 220 + 7 × 11 =
		// 297 Hz, and ids 40 apart share a pitch; each sample is written low byte first to both
		// channels.
		int nHz = 220 + nRadId % 40 * 11;
		byte[] second = new byte[44100 * 4];
		for(int i = 0 ; i < 44100 ; i++)
		{
			short s = (short)(8000 * Math.sin(2 * Math.PI * nHz * i / 44100));
			second[i * 4] = second[i * 4 + 2] = (byte)s;
			second[i * 4 + 1] = second[i * 4 + 3] = (byte)(s >> 8);
		}
		while(true)
			out.write(second);
	}
}
