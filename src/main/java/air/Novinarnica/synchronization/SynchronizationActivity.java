/*
 * Screen that pulls sync data from the server each time it resumes, stores it locally, then sends
 * the user on. onResume builds a fresh SynchronizationManager and calls synchronize, which runs a
 * RemoteAsyncTask. On success the data is imported and the status record decides the next step:
 * none opens home, update false shows a notice dialog, and update true shows a dialog linking to
 * the store. Errors show a tap-to-retry message only when nothing has been imported yet; otherwise
 * home opens on stored data.
 */
package air.Novinarnica.synchronization;

import air.Novinarnica.AppActivity;
import air.Novinarnica.R;
import air.Novinarnica.dialogs.DialogBase;
import air.Novinarnica.home.HomeActivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.studio.Global;
import com.dalmeria.studio.RemoteAsyncTask;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;

/**
* Synchronization Class
* Handles data sync with server
* 
*/
public class SynchronizationActivity extends AppActivity {
	/**
	 * Recreated on every resume; the task's background and success steps both use it.
	 */
	private SynchronizationManager mSynchronizationManager;
	/**
	 * Kept so onPause can cancel the sync in flight.
	 */
	private RemoteAsyncTask<Record> mTask;

	/**
	* onCreate method
	* @param savedInstanceState Bundle
	*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentLayout(null, null);
		setContentView(R.layout.synchronization__);

		// Init Synchronization loader
		ImageView loader = (ImageView) findViewById(R.id.loader);
		Animation loaderAnimation = AnimationUtils.loadAnimation(this, R.anim.sync);
		loader.startAnimation(loaderAnimation);
		// Makes the spinning loader a square as wide as the screen.
		loader.getLayoutParams().width = loader.getLayoutParams().height = ImageRecord.getScreenWidth(SynchronizationActivity.this);
	}

	/**
	* onResume method, override from parent
	*/
	@Override
	public void onResume() {
		super.onResume();

		// Building a new manager and syncing on every resume means the sync repeats whenever this
		// screen returns to the front.
		mSynchronizationManager = new SynchronizationManager(SynchronizationActivity.this);

		synchronize();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mTask != null && !mTask.isCancelled()) {
			try {
				// Any exception thrown by cancel is swallowed so that pausing carries on.
				mTask.cancel(false);
			} catch (Exception e) {
			}
		}
	}

	public void synchronize() {
		// Hides an error from an earlier failed attempt, since tapping that error calls this
		// method again.
		findViewById(R.id.txt_error).setVisibility(View.GONE);

		// Init synchronization with server
		mTask = new RemoteAsyncTask<Record>() {
			@Override
			protected Record doInBackground() throws Exception {
				return mSynchronizationManager.getData();
			}

			@Override
			protected void onSuccess(final Record data) {
				// import data to local storage
				Global.startTimer("import");
				// Import happens before status is read, so local data is already stored when home
				// or a dialog appears; the timer calls wrap only the import.
				mSynchronizationManager.importData(data);
				Global.endTimer("import");

				// Get featured editions and books
				final Record featured = data.getRecord("recomended");
				final Record status = data.getRecord("status");
				
				// no status: go straight home
				if(status == null) {
					showHome();
				}
				else {
					// With update false the dialog's OK goes home and cancel closes this screen;
					// with true, OK opens the store page instead of going home.
					if(!status.getBool("update")) {
						// there are some notices
						DialogBase dlg = new DialogBase(SynchronizationActivity.this, true, new DialogBase.DialogActionListener() {
							@Override
							public boolean onOK(DialogBase dialog) {
								showHome();
								return false;
							}
	
							@Override
							public boolean onCancel(DialogBase dialog) {
								finish();
								return false;
							}
						}) {
	
							@Override
							public void onDialogCreated() {
								((TextView)findViewById(R.id.txt_message)).setText(status.get("update_text"));
							}
	
							@Override
							protected int defineLayout() {
								return R.layout.synchronization_no_update;
							}
						};
						
						dlg.show();
					}
					else {
						// application need to be updated
						DialogBase dlg = new DialogBase(SynchronizationActivity.this, true, new DialogBase.DialogActionListener() {
							@Override
							public boolean onOK(DialogBase dialog) {
								final String appPackageName = getPackageName();
								// The store link is built from this app's own package name.
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
	
								return false;
							}
	
							@Override
							public boolean onCancel(DialogBase dialog) {
								finish();
								return false;
							}
						}) {
	
							@Override
							public void onDialogCreated() {
								((TextView)findViewById(R.id.txt_message)).setText(status.get("update_text"));
							}
	
							@Override
							protected int defineLayout() {
								return R.layout.synchronization_get_app;
							}
						};
						
						dlg.show();
					}
				}
				
				// Runs in every branch, right after showHome or the dialog is shown; the dialogs
				// do not block, so this is set before either button is handled. A response with
				// no recomended record (an empty one) leaves them as they were.
				if (featured != null) {
					HomeActivity.mFeaturedEditions = featured.getRecordSet("publications");
					HomeActivity.mFeaturedBooks = featured.getRecordSet("books");
				}
			}

			@Override
			protected void onCancelled() {
				// A cancelled sync closes the screen rather than going home.
				finish();
			}

			@Override
			protected void onError_NoNetwork() {
				showError(R.string.Network_connection_is_required_upon_first_application_run);
			}

			@Override
			protected void onError_NetworkTimeout() {
				showError(R.string.Network_error_has_occured);
			}

			@Override
			protected void onError_Other(Exception e) {
				showError(R.string.Network_error_has_occured);
			}

			@Override
			protected void onPreExecute() {

			}
		};
				
		// The second argument goes to RemoteAsyncTask unchanged; this call passes 0.
		mTask.execute(SynchronizationActivity.this, 0);
	}

	public void showHome() {
		triggerActivity(HomeActivity.class);
		// HomeActivity.mLoaded is set right after its start is requested.
		HomeActivity.mLoaded = true;
	}

	/**
	* Show error message if there is a synchronization error with server
	* @param messageResourceId Message
	*/
	private void showError(int messageResourceId) {
		// isDatabaseEmpty stays true until an import completes, so after any earlier sync a
		// failure still opens home with the stored data.
		if (SynchronizationManager.isDatabaseEmpty(SynchronizationActivity.this)) {
			TextView errorView = (TextView) findViewById(R.id.txt_error);
			errorView.setVisibility(View.VISIBLE);
			errorView.setText(getString(messageResourceId) + "\n\n" + getString(R.string.Tap_screen_to_try_again));

			errorView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Retrying needs a network; without one a toast appears and the error text
					// stays for another tap.
					if (Global.hasNetworkConnection(context()))
						synchronize();
					else {
						showToast(R.string.Network_connection_still_not_available);
					}
				}
			});
		} else {
			showHome();
		}
	}
}
