package air.Novinarnica;

import android.view.View;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.RemoteAsyncTask;

/**
 * Easily waits for a task to complete, optionally showing a cancelable 'loading' dialog.
 * @param <RESULT> the desired result
 */
public abstract class PleaseWait<RESULT> {
	boolean mShowProgress = true;

	////////////////////////////////////////////////////////////////////////////////////////////////
	//	CONSTRUCTORS
	///////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Create the task in specified parent activity and specify if you want to execute it instantly.
	 * @param parentActivity the activity to report back to
	 * @param autoExecute whether to use <code>execute()</code> method directly
	 * @param showProgress whether to show 'loading' dialog (default is true)
	 */
	public PleaseWait(DalmeriaActivity parentActivity,
	                  boolean autoExecute,
	                  boolean showProgress) {
		// This is set before execute() so that onPreExecute reads the requested value when
		// autoExecute starts the task.
		this.mShowProgress = showProgress;
		// check if user wants to execute immediately
		if (autoExecute) {
			// This runs inside the constructor, before subclass field initializers have run. A
			// synchronous onInstant override therefore sees those fields unset.
			this.execute(parentActivity);
		}
	}

	/**
	 * Create the task in specified parent activity and specify if you want to execute it instantly.
	 * The container is not used.
	 * @param parentActivity the activity to report back to
	 * @param container unused
	 * @param executeNow whether to use <code>execute()</code> method directly
	 */
	public PleaseWait(DalmeriaActivity parentActivity,
	                  View container,
	                  boolean executeNow) {
		// create
		this(parentActivity, executeNow, true);
	}

	/**
	 * Create the task in specified parent activity and specify if you want to execute it instantly.
	 * By default, the progress dialog is going to be shown once the task is executed.
	 * @param parentActivity the activity to report back to
	 * @param executeNow whether to use <code>execute()</code> method directly
	 */
	public PleaseWait(DalmeriaActivity parentActivity,
	                  boolean executeNow) {
		// The progress dialog defaults to shown.
		this(parentActivity, executeNow, true);
	}

	/**
	 * Create the task using specified <code>DalmeriaActivity</code> without executing it.
	 * @param parentActivity
	 */
	public PleaseWait(DalmeriaActivity parentActivity) {
		// Null cannot be a boolean, so this resolves to the View overload. The task is not
		// executed, and progress is shown once it is.
		this(parentActivity, null, false);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//	PRIVATE METHODS 
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Given the parameters, create an 'advanced' <code>AsyncTask</code> which is applied to the specified parent <code>DalmeriaActivity</code>.
	 * @param parentActivity
	 * @return the configured task
	 */
	private RemoteAsyncTask<RESULT> getTask(final DalmeriaActivity parentActivity) {
		final DalmeriaActivity context = parentActivity;

		return new RemoteAsyncTask<RESULT>() {
			@Override
			protected void onPreExecute() {
				if(PleaseWait.this.mShowProgress) {
					// The dialog is cancelable and bound to this task. Its text is the loading
					// string.
					this.setProgressDialog(context.showCancelableDialog(this.getTask(), context.getString(R.string.loading)));
				}
			}

			@Override
			protected RESULT doInBackground() throws Exception {
				return PleaseWait.this.doInBackground();
			}

			@Override
			protected void onSuccess(RESULT result) {
                try {
                    // An exception thrown by the subclass onSuccess goes to onError_Other. The
                    // user then sees the network error toast even though the failure happened
                    // locally.
                    PleaseWait.this.onSuccess(result);
                } catch (Exception e) {
                    onError_Other(e);
                    e.printStackTrace();
                }
			}

			@Override
			protected void onError_NoNetwork() {
				// Each inner handler shows its toast, then calls the matching public hook of
				// PleaseWait.
				context.showToast(R.string.Network_connection_is_required);
				PleaseWait.this.onError_NoNetwork();
			}

			@Override
			protected void onError_NetworkTimeout() {
				context.showToast(R.string.Network_error_has_occured);
				PleaseWait.this.onError_NetworkTimeout();
			}

			@Override
			protected void onError_Other(Exception e) {
				context.showToast(R.string.Network_error_has_occured);
				PleaseWait.this.onError_Other();
			}

			@Override
			protected boolean requiresNetworkConnection() {
				return PleaseWait.this.requiresNetwork();
			}

			@Override
			public RESULT offlineAlternative() throws Exception {
				// The offline alternative runs exactly the same work as doInBackground.
				return PleaseWait.this.doInBackground();
			}

			@Override
			protected void onCancelled() {
			}
		};
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	//	PUBLIC METHODS 
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Create an <code>AsyncTask</code> and execute it for <code>parentActivity</code>, unless <code>onInstant()</code> handled it.
	 * @param parentActivity the activity the task reports back to.
	 */
	public void execute(DalmeriaActivity parentActivity) {
		// When onInstant returns true, no task is built and no dialog is shown. doInBackground and
		// onSuccess are then not called by this class.
		if (!this.onInstant(parentActivity)) {
			// A fresh task is built on every call. The timeout comes from the
			// R.integer._network_timeout resource.
			RemoteAsyncTask<RESULT> task = this.getTask(parentActivity);
			// execute
			task.execute(parentActivity, parentActivity.getResources().getInteger(R.integer._network_timeout));	
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	//	ABSTRACT METHODS 
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Performs the background work and returns the result.
	 * @return the result
	 */
	public abstract RESULT doInBackground() throws Exception;
	
	/**
	 * Called with the result of <code>doInBackground()</code> once it completes.
     * @param result the result of <code>doInBackground()</code> method
	 */
	public abstract void onSuccess(RESULT result);
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	//	OVERWRITABLE METHODS 
	///////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * This is where you must return a flag indicating whether your calculation requires network connection or not (default is true).
	 * @return whether your implementation requires network connection or not.
	 */
	public boolean requiresNetwork() {
		// This value is passed to the task as requiresNetworkConnection.
		return true;
	}

	/**
	 * Occasionally, you must execute your code instantly and without any of the nonsense of <code>ProgressDialog</code>
	 * @param parentActivity the activity in which to execute (maybe use when you need to perform some preloading before execution)
	 * @return if the desired behavior required instant execution, return <code>true</code>. Otherwise return <code>false</code>.
	 */
	protected boolean onInstant(DalmeriaActivity parentActivity) {
		// Returning true skips the background task entirely.
		return false;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	//	OPTIONALLY OVERWRITABLE METHODS
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	public void onError_NoNetwork() { }
	
	public void onError_NetworkTimeout() { }
	
	public void onError_Other() { }
}
