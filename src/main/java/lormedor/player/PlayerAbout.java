/*
 * Shows the about screen with its title, logo, software version and database version. The software
 * version comes from the package manager, falling back to a fixed string if the lookup fails. The
 * database version is read through PlayerDBOperate, using the storage-location preference. It is
 * shown as a date only when it is at least the default version. The back button finishes the
 * activity.
 */
package lormedor.player;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class PlayerAbout extends Activity implements View.OnClickListener
{
	private static final String mVersion = "a.1.3.0";
	
	private Button mBtnAboutBack = null;
	private ImageView mImgLogo = null;
	private TextView mTextAboutTitle = null;
	private TextView mTextSoftVer = null, mTextDBVer = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		mImgLogo =(ImageView)findViewById(R.id.AboutLogo);
		
		mBtnAboutBack = (Button)findViewById( R.id.BtnAboutBack );
		mBtnAboutBack.setOnClickListener( this );
		
		mTextAboutTitle = (TextView)findViewById( R.id.AboutTitle );
		mTextAboutTitle.setText( R.string.aboutTitle );
		
		mImgLogo.setBackgroundResource(R.drawable.dlg_about_logo);

		// software version
		mTextSoftVer = (TextView) findViewById( R.id.SoftwareVersion );
		String sSoftVersion = null;
        try
        {
                PackageInfo i = getPackageManager( ).getPackageInfo( getPackageName( ), PackageManager.GET_SIGNATURES );
                sSoftVersion = i.versionName;
        }
        catch( PackageManager.NameNotFoundException e )
        {
        		// If the package lookup fails, the built-in version string is shown instead.
        		sSoftVersion = mVersion;
                e.printStackTrace( );
        }
		mTextSoftVer.setText( sSoftVersion );
		
		// database version
		SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		// Any nonzero stored location passes true to getDBVersion, and 0 passes false.
		int nLocation = prefs.getInt("set_storage_location", 0);
		int nVersion = PlayerDBOperate.getDBVersion(PlayerAbout.this, 0 != nLocation);
		
		// version is stored as yyyyMMdd
		if( nVersion >= PlayerDBOperate.mDefaultDBVersion ){
	        // For example, 20120315 splits into 2012, 315/100 = 3 and 15, shown as "2012/03/15".
	        // Below the default version, the DBVersion view keeps whatever text the layout gives
	        // it.
	        int nYear = nVersion/10000;
	        int nMonth = nVersion%10000/100;
	        int nDay = nVersion%10000%100;
	        String sVersion = new String(String.format("%04d/%02d/%02d", nYear, nMonth, nDay));
	        mTextDBVer = (TextView) findViewById( R.id.DBVersion );
			mTextDBVer.setText(sVersion);
		}
	}
	
	@Override
	public void onClick(View v) 
	{
    	// Only the back button is handled, and it closes the screen.
    	if ( v == mBtnAboutBack )
		{
    		finish();
		}
	}
}
