/*
 * Detects when the installed app version differs from the one recorded last time, and then clears
 * the image cache. It is called once as the application starts.
 */
package air.Novinarnica;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dalmeria.studio.LogCat;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.SharedStorage;

public class AppVersion
{

	private static final String KEY_CURRENT_VERSION = "AppVersion::KEY_CURRENT_VERSION";

	public static boolean hasVersionChanged(Context context)
	{
		try
		{
			// An empty string is the default, so on a first install the saved value differs from
			// any non-empty versionName and the cleanup runs.
			String savedVersion = SharedStorage.getString(context, KEY_CURRENT_VERSION, "");
			String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// The new version is stored before the comparison, so only the first call after an
			// update returns true and later calls return false.
			SharedStorage.put(context, KEY_CURRENT_VERSION, versionName);

			if (savedVersion.equals(versionName))
				return false;
			
			LogCat.debug("New version detected: " + savedVersion + " to " + versionName);

			cleanUp(context);

			return true;

		}
		catch (PackageManager.NameNotFoundException e)
		{ // package isn't there? ok...
		}

		return false;

	}

	private static void cleanUp(Context context)
	{
		
		LogCat.info("Cleaning up for new version");
		ImageRecord.invalidateCache(context);
		
	}
	
}
