package lormedor.player;

import android.app.Activity;

public class PlayerList extends Activity {
	public boolean isInPresetsList() { return false; }
	public boolean isInMymediaUList() { return false; }
	public void showManageWidgetPresetDialog() {}
	public void showRecommendDialog() {}
	public void showSortAndFilterDlg() {}
	public void OnGetLocAndGenreStart() {}
	public void onMyMymediaUAck(int nWhat, int nRes) {}
}
