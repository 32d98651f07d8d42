/*
 * Keeps one registered activity so closeMainActivity can finish it. The reference is then cleared,
 * so a second call does nothing.
 */
package lormedor.player;

import android.app.Activity;
import android.app.Application;

public class MyApp extends Application {
	private Activity mMainActivity = null;

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onTerminate(){
	}
	
	public void setMainActivity( Activity activity ){
		mMainActivity = activity;
	}
	
	public void closeMainActivity(){
		if( null != mMainActivity ){
			mMainActivity.finish();
			mMainActivity = null;
		}
	}
}
