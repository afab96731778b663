/*
 * Activity base that logs each lifecycle callback at error level after calling super. It indents
 * messages by how deep the callback sits in the lifecycle, so paired callbacks line up.
 */
package air.Novinarnica;

import android.content.res.Configuration;
import android.os.Bundle;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.LogCat;

public abstract class DebugActivity extends DalmeriaActivity
{
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		log(0, "onCreate()");
	}
	
	@Override
	public void onRestart()
	{
		super.onRestart();
		log(1, "onRestart()");
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		log(2, "onStart()");
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		log(3, "onResume()");
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		log(2, "onPause()");
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		log(1, "onStop()");
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		log(0, "onDestroy()");
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		log(0, "onSaveInstanceState()");
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		log(0, "onRestoreInstanceState()");
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		log(0, "onConfigurationChanged()");
	}
	
	/**
	 * Each indent level adds "  .  ". For example, onResume (level 3) gives three copies before
	 * the message, while onPause (level 2) lines up with onStart.
	 */
	private void log(int indent, String message)
	{
		String prefix = "";
		for (int i = 0; i < indent; i++)
			prefix += "  .  ";
		LogCat.error(this.getClass().getSimpleName() + " - " + prefix + message);
	}
	
}
