package lormedor.player;

import android.content.Context;

public class PlayerOperate {
	public interface OnStatusUpdateListener { boolean onStatusUpdate(int playStatus, int notification); }
	public interface OnBufferingUpdateListener { void onBufferingUpdate(int percent); }
	public interface OnErrorListener { boolean onError(int what, int extra); }
	public interface OnCompletionListener { void onCompletion(int nCause, int nArg2); }

	public PlayerOperate() {}
	public boolean startPlayer(String sURL, boolean bParse, boolean bEncrypted) { return false; }
	public boolean playNext(boolean bLoop, boolean bFromCur) { return false; }
	public boolean stopPlayer() { return false; }
	public boolean exit() { return false; }
	public int getPlayStatus() { return 0; }
	public boolean isConnecting() { return false; }
	public boolean isPlaying() { return false; }
	public int getBufferingPercent() { return 0; }
	public String getPlayPath() { return null; }
	public boolean getAutoReplayFlag() { return false; }
	public void setOnStatusUpdateListener(OnStatusUpdateListener l) {}
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {}
	public void setOnErrorListener(OnErrorListener l) {}
	public void setOnCompletionListener(OnCompletionListener l) {}
	public void setWakeMode(Context ctx, int nMode) {}
	public void setPCMOutPause(boolean bPause) {}
	public boolean playSystemMusic() { return false; }
	public void setBufferingTime(int nType, int nTime) {}
	public void setMute() {}
	public void restoreVolume() {}
}
