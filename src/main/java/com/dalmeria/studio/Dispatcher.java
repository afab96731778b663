/*
 * Routes a launch to another activity. If the intent names a class in _activity, it starts that
 * class with the same extras; otherwise it calls startApplication. It finishes in both cases.
 */
package com.dalmeria.studio;

import air.Novinarnica.AppActivity;

import android.content.Intent;
import android.os.Bundle;

public class Dispatcher extends AppActivity {

	@Override
	public void onCreate(Bundle bundle) {
		
		// Set before super.onCreate so the flag is already in place during base setup.
		mSkipTriggerAction = true;

		super.onCreate(bundle);
		
		try {

			resetApplication = false;

			if(mIntent.getStringExtra("_activity") == null) {
				
				startApplication();
				
				finish();
				
				return;

			}
			
			// Needs a fully qualified class name; an unknown name falls into the catch, which
			// finishes with a message.
			Intent mainApplication = new Intent(this, Class.forName(mIntent.getStringExtra("_activity")));
			mainApplication.putExtras(getIntent().getExtras());
			
			startActivity(mainApplication);
			
			finish();

		} catch(ClassNotFoundException e) {
			
			finish("Acme Framework: Requested activity class not found!");
			
			e.printStackTrace();

		}

	}

}
