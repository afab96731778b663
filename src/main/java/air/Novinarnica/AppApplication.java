/*
 * Process-wide application object, a multidex subclass. It starts Crashlytics through Fabric on
 * create, resets the shared download flag, and logs the other application lifecycle callbacks.
 */
package air.Novinarnica;

import android.content.res.Configuration;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.dalmeria.studio.LogCat;
import com.dalmeria.studio.data.SharedStorage;

import io.fabric.sdk.android.Fabric;

public class AppApplication extends MultiDexApplication
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		Fabric.with(this, new Crashlytics());
		// Runs on every process start, so a true value left behind by an earlier process never
		// carries over.
		SharedStorage.put(this, "isDownloadingActive", false);
		LogCat.debug("Application: onCreate()");
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		LogCat.debug("Application: configurationChange");
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		LogCat.error("Application: onLowMemory()");
	}
	
	@Override
	public void onTerminate()
	{
		super.onTerminate();
		LogCat.verbose("Application: onTerminate()");		
	}
}
