/*
 * Builds a debug menu entirely in code, with no layout file. __Index creates a scroll view holding
 * a vertical container, then adds titled groups and buttons. The buttons change debug state in
 * Global, open the database admin screen, reset the sync timer, clear or upload the system log,
 * print the signing key hash, or ask to uninstall. Most handlers close the activity after acting.
 * Log upload first asks for a comment, then a RemoteAsyncTask reads the full log dump in the
 * background, posts it as a record, and reports the outcome with toasts.
 */
package com.dalmeria.studio;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalmeria.studio.data.DBAdmin;
import com.dalmeria.studio.data.Record;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DevelopmentActivity extends DalmeriaActivity {
	
	/**
	 * Root container that addGroup and addOption both append to, so __Index creates it before
	 * adding anything.
	 */
	public LinearLayout mBaseLayout;
	
	/**
	 * Groups and buttons appear on screen in the order of these calls.
	 */
	public void __Index() {
		
		ScrollView scroll = new ScrollView(this);
		setContentView(scroll);
		
		mBaseLayout = new LinearLayout(this);
		mBaseLayout.setOrientation(LinearLayout.VERTICAL);
		mBaseLayout.setPadding(20, 20, 20, 20);
		scroll.addView(mBaseLayout);
		
		ViewGroup group = addGroup("Network options");
		
		addOption(group, "Auto", new View.OnClickListener() {
			public void onClick(View view) {
				
				// Null clears the override, so Global.getNetworkConnection goes back to asking the
				// system.
				Global.setDebugNetworkConnection(null);
				finish();
				
			}
		});
		
		addOption(group, "None", new View.OnClickListener() {
			public void onClick(View view) {
			
				// Forces getNetworkConnection to report 0, so hasNetworkConnection returns false
				// everywhere until the override is cleared.
				Global.setDebugNetworkConnection(Global.NETWORK_NONE);
				finish();
				
			}
		});
		
		addOption(group, "Mobile", new View.OnClickListener() {
			public void onClick(View view) {
			
				Global.setDebugNetworkConnection(Global.NETWORK_MOBILE);
				finish();
				
			}
		});
		
		addOption(group, "WiFi", new View.OnClickListener() {
			public void onClick(View view) {
			
				Global.setDebugNetworkConnection(Global.NETWORK_WIFI);
				finish();
				
			}
		});
		
		group = addGroup("Database adminstration");
		
		addOption(group, "DbAdmin", new View.OnClickListener() {
			public void onClick(View view) {
			
				triggerAction(DBAdmin.class, "DBAdmin");
				finish();
				
			}
		});
		
		addOption(group, "Reset Synchronization timer", new View.OnClickListener() {
			public void onClick(View view) {
			
				Synchronization.resetTime(DevelopmentActivity.this);
				finish();
				
			}
		});
		
		group = addGroup("Info");
		
		addOption(group, "Clear log", new View.OnClickListener() {
			public void onClick(View view) {
			
				try {
					// waitFor blocks until the clear command exits; an exception from exec or
					// waitFor shows the error toast, and the activity closes either way.
					Runtime.getRuntime().exec("logcat -c").waitFor();
					showToast("Log cleared successfully");
				} catch(Exception e) {
					showToast("Error: The log could not be cleared", true);
				}
				
				finish();
				
			}
		});
		
		addOption(group, "Send log to Acme", new View.OnClickListener() {
			public void onClick(View view) {
			
				// The activity stays open here; it closes only after a successful send.
				sendLog();
				
			}
		});
		
		group = addGroup("Utilities");
		
		addOption(group, "Print key hash", new View.OnClickListener() {
			public void onClick(View view) {

				try {

					// Each signing certificate is hashed separately, so an app with several
					// signatures logs and toasts one Base64 hash per certificate.
					PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
					for(Signature signature : info.signatures) {

						MessageDigest md = MessageDigest.getInstance("SHA");
						md.update(signature.toByteArray());
						String keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
						Log.e("KeyHash", keyHash);

						showToast(keyHash);

					}

				} catch(Exception e) {

					e.printStackTrace();

				}
			
			}
		});
		
		addOption(group, "Uninstall applicaiton", new View.OnClickListener() {
			public void onClick(View view) {				
				
				// Opens the system uninstall prompt for this package without closing the menu.
				triggerIntent(Intent.ACTION_DELETE, "package:" + getPackageName());
				
			};
		});
		
	}
	
	/**
	 * Adds a vertical section with a centered, padded heading to the root container and returns
	 * that section.
	 */
	public ViewGroup addGroup(String name) {
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		TextView textView = new TextView(this);
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		textView.setPadding(0, 25, 0, 10);
		textView.setText(name);
		
		layout.addView(textView);
		
		mBaseLayout.addView(layout);
		
		return layout;
		
	}
	
	/**
	 * Appends the button to the root container in call order and attaches the listener.
	 */
	public void addOption(ViewGroup group, String name, View.OnClickListener listener) {
		
		Button button = new Button(this);
		button.setText(name);
		
		mBaseLayout.addView(button);
		
		button.setOnClickListener(listener);
		
	}
	
	@Override
	protected String[] triggerOnResume() {
		
		return new String[0];
		
	}
	
	private void sendLog() {
		
		// The READ_LOGS check runs only below Ice Cream Sandwich; on newer versions the comment
		// dialog opens directly.
		if(android.os.Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		
			// check permissions
			if(checkCallingOrSelfPermission(Manifest.permission.READ_LOGS)!=PackageManager.PERMISSION_GRANTED) {
				
				showToast("Error: Not enough permissions to read the logs", true);
				
				return;
				
			}
			
		}
		
		// Only the Send button starts the upload; dismissing the dialog sends nothing.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Additional comment");

		// Set up the input
		final EditText input = new EditText(this);
		// Specify the type of input expected: a short text message
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
		builder.setView(input);

		builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			
				// The comment is read when Send is pressed and captured for the background task.
				final String comment = input.getText().toString();
				
				// Network-unavailable, timeout and other failures each show their own toast and
				// leave the activity open so the user can retry.
				new RemoteAsyncTask<Boolean>() {
					
					// -d dumps the current buffer and exits, -v time prefixes each line with a
					// timestamp, and *:V keeps every tag at every level.
					final String COMMAND = "logcat -d -v time *:V";
					
					@Override
					protected void onPreExecute() {
						
						// A cancelable wait dialog tied to this task is shown before the
						// background read starts.
						setProgressDialog(showCancelableDialog(getTask(), "Please wait..."));
						
					}

					@Override
					protected Boolean doInBackground() throws Exception {
						
						// Generate data packet

						StringBuilder log = new StringBuilder();
						
						Process process = Runtime.getRuntime().exec(COMMAND);
						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

						String line;

						// Reads until the dump ends, re-adding a newline to each line so the
						// uploaded text keeps its line structure.
						while((line = bufferedReader.readLine()) != null) {

							log.append(line);
							log.append("\n");

						}
						
						bufferedReader.close();
						process.destroy();
						
						// Posts package, local time, comment and full log as one record, and the
						// result is the JSON reply's success field; hh is the 12-hour clock, so
						// 14:05:09 is written 02:05:09.
						boolean sent = RemoteContent.readJSON(	"http://logs.example/json/tools/logs/__capture", null,
																	new Record(	"package", getPackageName(), "time", new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US).format(new Date()),
																				"comment", comment, "log", log.toString()), DevelopmentActivity.this).
																									getBool("success");
						
						return sent;
						
					}

					@Override
					protected void onSuccess(Boolean success) {

						// A false reply goes to the same generic error toast as an unknown
						// exception.
						if(success) {
						
							showToast("Logs have been successfully sent to Acme");
							finish();
							
						} else
							onError_Other(null);

					}

					@Override
					protected void onError_NoNetwork() {
						
						showToast("Error: Sending logs reqires active network connection", true);

					}

					@Override
					protected void onError_NetworkTimeout() {
						
						showToast("Error: The server is taking to long to respond, log sending aborted", true);
						
					}

					@Override
					protected void onError_Other(Exception e) {
						
						showToast("Error: Unknown error occured white communicating with the server", true);
						
					}
					
					@Override
					protected void onCancelled() {
						
					}
					
				}.execute(DevelopmentActivity.this, 60);
			
			}
		});

		builder.show();

		// The keyboard is opened for the comment field as soon as the dialog appears.
		showKeyboard(input);
		
	}

	/**
	 * These overridden hooks do nothing on this screen.
	 */
	@Override
	protected void afterAction() {

	}

	@Override
	protected void beforeAction() {

	}

	public void getData() {

	}

	@Override
	protected void onAlways() {

	}

	@Override
	protected void startApplication() {

	}

}
