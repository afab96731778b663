/*
 * Base for remote purchase calls that starts its task as soon as it is constructed. While a
 * subclass's readInBackground runs, a cancelable wait dialog is shown; on success the dialog
 * closes and the record goes to onCompleted.
 */
package air.Novinarnica.purchase;

import air.Novinarnica.AppActivity;
import air.Novinarnica.R;

import android.app.ProgressDialog;

import com.dalmeria.studio.RemoteAsyncTask;
import com.dalmeria.studio.data.Record;

public abstract class PurchaseAsyncTask extends RemoteAsyncTask<Record> {
	private final AppActivity mActivity;
	private ProgressDialog mProgress;
	
	public PurchaseAsyncTask(AppActivity activity) {
		mActivity = activity;

		// Execution starts inside this constructor, so a subclass's own fields set after super()
		// are not yet assigned when execute is called.
		execute(activity, 8);
	}
	
	@Override
	protected void onPreExecute() {
		// mProgress is assigned here and dismissed by the success, cancel, timeout and other-error
		// callbacks.
		mProgress = mActivity.showCancelableDialog(getTask(), mActivity.getString(R.string.Please_wait_));
	}
	
	@Override
	protected Record doInBackground() throws Exception {
		return readInBackground();
	}

	@Override
	protected void onSuccess(Record data) {
		mProgress.dismiss();
		onCompleted(data);
	}

	@Override
	protected void onCancelled() {
		mProgress.dismiss();
	}

	@Override
	protected void onError_NoNetwork() {
		mActivity.showToast(R.string.Network_connection_is_required);
	}

	@Override
	protected void onError_NetworkTimeout() {
		mActivity.showToast(R.string.Network_error_has_occured);
		mProgress.dismiss();
	}

	@Override
	protected void onError_Other(Exception e) {
		mActivity.showToast(R.string.Network_error_has_occured);
		mProgress.dismiss();
	}
	
	abstract Record readInBackground() throws Exception;
	
	abstract void onCompleted(Record result);
}
