package lormedor.player;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: puts the station database downloaded from StubServer in place (storage location 0,
 * /sdcard/lormedor/radio.db, with its SyncDate.ini), as a device has it after the download.
 */
public class Catalogue
{
	private static byte[] mDB = null;
	private static byte[] mSyncDate = null;

	/**
	 * Downloads the catalogue the first time in this JVM, for real: PlayerDBOperate, with the
	 * licence flag set as the service sets it when the licence check passes (message 16), against
	 * StubServer. Later calls put back the copy of that download's output. It begins with
	 * Host.start(), so a test calls it first.
	 */
	public static void install() throws Exception
	{
		Context ctx = RuntimeEnvironment.getApplication();
		File fDB = new File(PlayerDBOperate.mRootDir + PlayerDBOperate.mDATABASE_NAME);
		File fSyncDate = new File(PlayerDBOperate.getSyncFileName(ctx));
		Host.start();
		remove();
		if(mDB == null)
		{
			System.loadLibrary("MPlayer");	// as the service's class does: the login query comes from it
			assertEquals("download result", 0, update(new PlayerDBOperate(ctx)));
			mDB = Files.readAllBytes(fDB.toPath());
			mSyncDate = Files.readAllBytes(fSyncDate.toPath());
			return;
		}
		fDB.getParentFile().mkdirs();
		fSyncDate.getParentFile().mkdirs();
		Files.write(fDB.toPath(), mDB);
		Files.write(fSyncDate.toPath(), mSyncDate);
		ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("got database", true).commit();
	}

	/** Removes the station database and My mediaU list from both storage locations, and SyncDate.ini. */
	public static void remove()
	{
		Context ctx = RuntimeEnvironment.getApplication();
		for(String sName : new String[] {PlayerDBOperate.mDATABASE_NAME, PlayerDBOperate.mMY_MEDIAU_NAME})
		{
			new File(PlayerDBOperate.mRootDir + sName).delete();
			ctx.getDatabasePath(sName).delete();
		}
		new File(PlayerDBOperate.getSyncFileName(ctx)).delete();
	}

	/** Runs one update of the station database on dbOperate and returns its result code. */
	static int update(PlayerDBOperate dbOperate) throws Exception
	{
		final int[] nRes = {-1};
		dbOperate.setOnDBUpdateListener(new PlayerDBOperate.OnDBUpdateListener()
		{
			public void onDBUpdate(int nStatus, int nSubStatus)
			{
				if(nStatus == PlayerDBOperate.DB_UPDATE_COMPLETE)
					nRes[0] = nSubStatus;
			}
		});
		dbOperate.setLVLPassed(true);
		dbOperate.update();
		Host.waitUntil(() -> nRes[0] >= 0, 120000);
		return nRes[0];
	}
}
