/*
 * Wraps one TCP socket per instance. TCP_Connect resolves the host and opens the socket,
 * Tcp_SendData and Tcp_ReceiveData use that same socket, and Tcp_Close closes it. Send and receive
 * need a successful TCP_Connect first, because they dereference the socket field directly. Receive
 * failures come back as SOCKET_ERROR, while send lets IOException propagate. isNetworkAvailable is
 * a separate static check of device connectivity.
 */
package lormedor.player.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class PlayerNetwork {
	private final String TAG = "mocai_PlayerNetwork";
	public static final String mHOST = "b1.stations.example";
	public static final int PORT = 80;
	public static final String PORT_STR = ":80";
	private Socket socket = null;
	public static final int SOCKET_ERROR = -94;
	private boolean mbRegardTimeOutAsError = true;
	
	public PlayerNetwork () {
	}
	
	/**
	 * Returns 1 when the socket connects and 0 when name lookup or connection fails. With
	 * bSetTimeOut, each read blocks for at most 4102 ms before SocketTimeoutException, and failing
	 * to set that timeout still returns 1.
	 */
	public int TCP_Connect (String serName, int nPort, boolean bSetTimeOut) {
		InetAddress addr = null;
		try {
			addr = InetAddress.getByName(serName);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return 0;
		}
		try {
			socket = new Socket(addr, nPort);
		} catch (IOException e) {
			e.printStackTrace();
			socket = null;
		} 
		if (socket != null) {
			if (bSetTimeOut) {
				try {
					socket.setSoTimeout(4102);
				} catch (SocketException e) {
					e.printStackTrace();
				}
				return 1;
			}
			return 1;
		}
		return 0;
	}
	
	public void Tcp_Close () {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the first len bytes of data and returns len; write errors propagate as IOException.
	 */
	public int Tcp_SendData (int sockid, byte[] data, int len) throws IOException {
		OutputStream os = socket.getOutputStream();
		os.write(data, 0, len);
		return len;
	}
	
	/**
	 * Returns the byte count read, -1 when the peer has closed the stream, or SOCKET_ERROR on any
	 * exception. A zero-byte read, as when len is 0, is also turned into SOCKET_ERROR.
	 */
	public int Tcp_ReceiveData(int sockid, byte[] data, int len) {
		InputStream is = null;
		try {
			is = socket.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			return SOCKET_ERROR;
		}
		int ret = 0;
		try {
			ret = is.read(data, 0, len);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if (mbRegardTimeOutAsError || ret <= 0) {
				return SOCKET_ERROR;
			}
		} catch (InterruptedIOException e) {
			e.printStackTrace();
			return SOCKET_ERROR;
		} catch (IOException e) {
			e.printStackTrace();
			return SOCKET_ERROR;
		}
		if (ret == 0) {
			ret = SOCKET_ERROR;
		}
		return ret;
	}
	
	public void setTimeOutError (boolean bRegardTimeOutAsError) {
		mbRegardTimeOutAsError = bRegardTimeOutAsError;
	}
	
	/**
	 * Returns true as soon as any mobile or Wi-Fi network reports CONNECTED. Other network types
	 * are ignored, and a missing connectivity service gives false.
	 */
	public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) 
        {
	         NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
	         if (info != null) 
	         {
	             for (int i = 0; i < info.length; i++) 
	             {
	                 if ((info[i].getType() == ConnectivityManager.TYPE_MOBILE) &&
	                     (info[i].getState() == NetworkInfo.State.CONNECTED))
	                 {
	                     return true;
	                 }
	                 if ((info[i].getType() == ConnectivityManager.TYPE_WIFI) &&
	                      (info[i].getState() == NetworkInfo.State.CONNECTED))
		             {
		                 return true;
		             }
	             }
	         }
        }
        return false;
    }
}
