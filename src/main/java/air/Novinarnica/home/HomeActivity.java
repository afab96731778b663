/*
 * Home screen of the app. On create it checks the static mLoaded flag: if it is false, it hands
 * over to the synchronization screen and closes itself; otherwise it sets up the header refresh,
 * the profile button and the tap-twice exit prompt. Each resume shows the logged-in or logged-out
 * menu and wires the menu buttons, most of which test connectivity when tapped. Login changes
 * reported by the base class relabel the profile button. sendLog dumps logcat, asks the user for a
 * comment and posts both as a JSON record from a background task.
 */
package air.Novinarnica.home;

import air.Novinarnica.AppActivity;
import air.Novinarnica.Header;
import air.Novinarnica.R;
import air.Novinarnica.User;
import air.Novinarnica.account.ProfileActivity;
import air.Novinarnica.account.ProfileLoginActivity;
import air.Novinarnica.books.BookCategoriesActivity;
import air.Novinarnica.editions.EditionCategoriesActivity;
import air.Novinarnica.library.LibraryActivity;
import air.Novinarnica.library.downloaded.DownloadedActivity;
import air.Novinarnica.synchronization.SynchronizationActivity;
import air.Novinarnica.webview.WebviewActivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmeria.studio.Global;
import com.dalmeria.studio.RemoteAsyncTask;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HomeActivity extends AppActivity
{
	/**
	 * Only read in this class; when false, onCreate redirects to synchronization instead of
	 * building the screen.
	 */
	public static boolean mLoaded;
	public static RecordSet mFeaturedBooks;
	public static RecordSet mFeaturedEditions;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.home__);

		// not synchronized yet, go through synchronization first
		if (!mLoaded)
		{
			// finish() drops this instance so Back cannot return to an unsynchronized home, and
			// the return skips the view setup below.
			triggerActivity(SynchronizationActivity.class);
			finish();
			return;
		}

		disableLeftMenu();
		Header.showRefresh(this);

		dealWithProfileButton();

		requestExitConfirmation(R.string.Tap_again_to_exit_application);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Runs on every resume, not only on create, so the menu matches the login state after
		// returning from the profile or login screens.
		IsUserLoggedIn();
		// Listeners are re-registered each resume; connectivity is tested inside each listener at
		// tap time, not here.
		DoesUserHaveInternet();
	}

	@Override
	public void userLoginStateChanged(boolean isLoggedIn)
	{
		super.userLoginStateChanged(isLoggedIn);

		// Keeps the profile button's label in step with the new state without waiting for a
		// resume.
		dealWithProfileButton();
	}

	private void dealWithProfileButton()
	{
		TextView btnProfile = (TextView) this.findViewById(R.id.btn_profile);

		if (User.isLoggedIn(this))
			btnProfile.setText(R.string.My_profile);
		else
			btnProfile.setText(R.string.login);

		// The label changes with login state, but the target is ProfileActivity either way.
		onClick(btnProfile, new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				triggerActivity(ProfileActivity.class);
			}
		});
	}

	public void IsUserLoggedIn()
	{
		RelativeLayout logged = (RelativeLayout) findViewById(R.id.home_menu);
		LinearLayout notLogged = (LinearLayout) findViewById(R.id.home_menu_not_logged_in);

		if (User.isLoggedIn(this))
		{
			// Exactly one of the two menus is shown.
			logged.setVisibility(View.VISIBLE);
			notLogged.setVisibility(View.GONE);
		}
		else
		{
			logged.setVisibility(View.GONE);
			notLogged.setVisibility(View.VISIBLE);
		}
	}

	private void sendLog()
	{
		// Before API 14 reading logcat needs the READ_LOGS permission, so without it the method
		// stops with a toast; on API 14 and later this check is skipped entirely.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && checkCallingOrSelfPermission("android.permission.READ_LOGS")!=PackageManager.PERMISSION_GRANTED)
		{
			showToast("Error: Not enough permissions to read the logs", true);
			return;
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Additional comment");

		final EditText input = new EditText(this);
			 input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
			 alert.setView(input);

		alert.setPositiveButton("Send", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				final String comment = input.getText().toString();

				RemoteAsyncTask<Boolean> task = new RemoteAsyncTask<Boolean>()
				{
					// -d dumps the current buffer and exits, which lets the readLine loop below
					// reach end of stream; -v time adds timestamps and *:V keeps every tag at
					// every level.
					final String COMMAND = "logcat -d -v time *:V";

					protected void onPreExecute()
					{
						// The dialog is cancelable and bound to this task, so cancelling it
						// reaches onCancelled, which does nothing.
						setProgressDialog(HomeActivity.this.showCancelableDialog(getTask(), "Please wait..."));
					}

					protected Boolean doInBackground() throws Exception
					{
						StringBuilder log = new StringBuilder();
						Process process = Runtime.getRuntime().exec(COMMAND);
						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

						String line = null;

						// Each logcat line is copied with its own newline, giving the full dump as
						// one string.
						while ((line = bufferedReader.readLine()) != null)
						{
							log.append(line);
							log.append("\n");
						}
						bufferedReader.close();
						process.destroy();

						// Locale.US keeps the digits and separators the same whatever the device
						// locale.
						String time = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US).format(new Date());
						String target = "http://logs.example/json/tools/logs/__capture";

						// Posts package name, timestamp, the typed comment and the log as one
						// record, and returns the boolean "success" field of the JSON reply.
						return RemoteContent.readJSON(target, null, new Record("package", HomeActivity.this.getPackageName(), "time", time, "comment", comment, "log", log.toString()), HomeActivity.this.context()).getBool("success");
					}

					@Override
					protected void onSuccess(Boolean result)
					{
						// A false reply goes through onError_Other(null), so the user sees the
						// same generic error toast as for an exception.
						if (result)
						{
							HomeActivity.this.showToast("Logs have been successfully sent to Brightfield");
							// After a successful send the home screen is closed as well.
							HomeActivity.this.finish();
						}
						else onError_Other(null);
					}

					@Override
					protected void onCancelled() {}

					@Override
					protected void onError_NoNetwork()
					{
						HomeActivity.this.showToast("Error: Sending logs reqires active network connection", true);
					}

					@Override
					protected void onError_NetworkTimeout()
					{
						HomeActivity.this.showToast("Error: The server is taking to long to respond, log sending aborted", true);
					}

					@Override
					protected void onError_Other(Exception e)
					{
						HomeActivity.this.showToast("Error: Unknown error occured white communicating with the server", true);
					}
				};

				task.execute(context(), 60);
			}
		});

		alert.show();
		// Called after show() so the comment field already exists on screen when the keyboard
		// opens.
		showKeyboard(input);
	}

	private void DoesUserHaveInternet()
	{
		// The downloaded list is the only target here opened with no connectivity check.
		onClick(R.id.btn_download, triggerActivityOnClick(DownloadedActivity.class));

		onClick(R.id.btn_editions, new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (Global.hasNetworkConnection(HomeActivity.this))
					triggerActivity(EditionCategoriesActivity.class);
				else showToast(R.string.Network_connection_is_required);
			}
		});

		// The text label repeats the editions button's behaviour so either can be tapped.
		onClick(R.id.txt_editions, new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (Global.hasNetworkConnection(HomeActivity.this))
					triggerActivity(EditionCategoriesActivity.class);
				else showToast(R.string.Network_connection_is_required);
			}
		});

		onClick(R.id.btn_books, new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (Global.hasNetworkConnection(HomeActivity.this))
					triggerActivity(BookCategoriesActivity.class);
				else showToast(R.string.Network_connection_is_required);
			}
		});
		onClick(R.id.txt_books, new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (Global.hasNetworkConnection(HomeActivity.this))
					triggerActivity(BookCategoriesActivity.class);
				else
				    showToast(R.string.Network_connection_is_required);
			}
		});
		onClick(R.id.btn_library,  new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (Global.hasNetworkConnection(HomeActivity.this))
					triggerActivity(LibraryActivity.class);
				else
					showToast(R.string.Network_connection_is_required);
			}
		});
		onClick(R.id.btn_login,  new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (Global.hasNetworkConnection(HomeActivity.this))
					triggerActivity(ProfileActivity.class);
				else
					showToast(R.string.Network_connection_is_required);
			}
		});
		onClick(R.id.btn_credit,  new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Connectivity is checked before login, so an offline user gets the network toast
				// even when logged out.
				if (!Global.hasNetworkConnection(HomeActivity.this))
					showToast(R.string.Network_connection_is_required);
				else if (!User.isLoggedIn(HomeActivity.this))
				{
					// A logged-out user is told why and sent straight to the login screen instead
					// of the purchase page.
					showToast(R.string.Please_login_before_adding_credit);
					triggerActivity(ProfileLoginActivity.class);
				}
				else
					triggerActivity(WebviewActivity.class, R.string.Purchase_credit, "kredit");
			}
		});
	}

}
