/*
 * Base for the app's loaders. It pins MasterLoader to the app's preloader layout, strings and
 * icons, shows quick errors as long toasts, and leaves the preloader show and hide hooks empty.
 * Subclasses only pick the wrapper view whose parent hosts the preloader.
 */
package air.Novinarnica;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dalmeria.studio.MasterLoader;

public abstract class AppLoader<RESULT> extends MasterLoader<RESULT>
{
	
	public AppLoader(AppActivity activity)
	{
		
		// With no options given, 0 is passed to MasterLoader.
		super(activity, 0);
		
	}
	
	public AppLoader(AppActivity activity, int options)
	{
		
		super(activity, options);
		
	}
	
	@Override
	protected void showQuickErrorMessage(Context context, int message)
	{
		
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		
	}
	
	@Override
	protected boolean useFullLayout()
	{
		
		return true;
		
	}
	
	@Override
	protected LayoutDefinition defineLayout()
	{
		
		// The preloader container is the wrapper's parent, or null when defineWrapper returns
		// null. defineWrapper is called twice here, so it should return the same view each time.
		return new LayoutDefinition((defineWrapper() != null ? (ViewGroup) defineWrapper().getParent() : null),
				R.string.Please_wait_, R.layout.z__preloader,
				R.id.preloader_progress, R.id.preloader_error, R.id.preloader_icon, R.id.preloader_message,
				R.drawable.ic_launcher, R.string.Network_connection_is_required,
				R.drawable.ic_launcher, R.string.Network_error_has_occured,
				R.drawable.ic_launcher, R.string.Network_error_has_occured);
		
	}
	
	@Override
	public boolean onPreExecute()
	{
		
		return false;
		
	}
	
	@Override
	public void onPreloaderShown(View preloaderView)
	{
		
		
		
	}
	
	@Override
	public void onPreloaderHidden(View preloaderView)
	{
		
		
		
	}
	
	/**
	 * define which containing ViewGroup we want to use
	 */
	public abstract View defineWrapper();
	
}
