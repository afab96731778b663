/*
 * Wraps an AsyncTask with a network check, an optional timeout and a single reported outcome.
 * execute builds the AsyncTask, checks connectivity once and either reports no network at once or
 * starts the work on the thread pool with a main-thread timer. The work's result or wrapped
 * exception, a cancel and the timer all race to finish, and only the first through it reports; the
 * others are dropped.
 */
package com.dalmeria.studio;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.InterruptedIOException;

/**
 * The app's background task. execute() is called on the UI thread, and every callback runs there;
 * only doInBackground() (or offlineAlternative()) runs on a worker thread.
 * <ul>
 * <li>Offline, a task that requires the network reports onError_NoNetwork() at once, without
 * onPreExecute(). One that does not runs offlineAlternative() in its place; a null result from it
 * is reported as onError_NoNetwork().</li>
 * <li>Otherwise onPreExecute(), then the work, then exactly one of onSuccess(result),
 * onError_NetworkTimeout() (a timeout of the connection, or the work outlasting the timeout given
 * to execute()), onError_Other(e) or onCancelled() (cancel(), or the task from getTask() cancelled
 * as the cancelable dialog does). The dialog given to setProgressDialog() is dismissed first.</li>
 * </ul>
 */
public abstract class RemoteAsyncTask<T> {

	/**
	 * A new AsyncTask per execute; null before the first call, so cancel and isCancelled return
	 * false then.
	 */
	private AsyncTask<Void, Void, Object> mTask;
	private ProgressDialog mProgressDialog;
	private Handler mTimer;
	// From the start of the work until its outcome is reported.
	private boolean mRunning = false;

	/** Carries an exception of the work to the UI thread. */
	private static class Failure {
		final Exception exception;

		Failure(Exception e) {
			exception = e;
		}
	}

	protected void onPreExecute() {
	}

	protected abstract T doInBackground() throws Exception;

	protected abstract void onSuccess(T result);

	protected void onCancelled() {
	}

	protected void onError_NoNetwork() {
	}

	protected void onError_NetworkTimeout() {
	}

	protected void onError_Other(Exception e) {
	}

	protected boolean requiresNetworkConnection() {
		return true;
	}

	/**
	 * The work to do instead of doInBackground() when there is no network and the task does not
	 * require it.
	 */
	public T offlineAlternative() throws Exception {
		return null;
	}

	/**
	 * A dialog shown for this task (typically from onPreExecute()); it is dismissed when the task
	 * ends.
	 */
	public void setProgressDialog(ProgressDialog dialog) {
		mProgressDialog = dialog;
	}

	/**
	 * The underlying AsyncTask (already there in onPreExecute()); cancelling it cancels this task.
	 */
	public AsyncTask<?, ?, ?> getTask() {
		return mTask;
	}

	public boolean cancel(boolean mayInterruptIfRunning) {
		return mTask != null && mTask.cancel(mayInterruptIfRunning);
	}

	public boolean isCancelled() {
		return mTask != null && mTask.isCancelled();
	}

	/**
	 * @param timeoutSeconds how long the work may take; null or 0 for no limit
	 */
	public void execute(Context context, Integer timeoutSeconds) {
		// Read once; the worker and report use this snapshot even if the connection changes
		// meanwhile.
		final boolean online = Global.hasNetworkConnection(context);

		// Built before the no-network return, so getTask is never null once execute has run.
		mTask = new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... none) {
				try {
					return online ? RemoteAsyncTask.this.doInBackground() : offlineAlternative();
				}
				catch (Exception e) {
					// Exceptions cannot leave the AsyncTask, so they travel as a Failure and are
					// sorted out in report.
					return new Failure(e);
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				// finish returns false once the timer or a cancel has already reported, so a late
				// result is dropped.
				if (finish())
					report(result, online);
			}

			@Override
			protected void onCancelled(Object result) {
				if (finish())
					RemoteAsyncTask.this.onCancelled();
			}
		};

		if (!online && requiresNetworkConnection()) {
			onError_NoNetwork();
			return;
		}

		onPreExecute();
		// Set after onPreExecute, so finish only acts from here on; a task stopped early for lack
		// of network never reaches finish.
		mRunning = true;

		if (timeoutSeconds != null && timeoutSeconds > 0) {
			// The main looper runs the timeout on the UI thread like the other callbacks; 30
			// seconds gives a delay of 30000 ms.
			mTimer = new Handler(Looper.getMainLooper());
			mTimer.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (finish()) {
						// This cancel later calls the AsyncTask's onCancelled, where finish
						// returns false, so no onCancelled follows the timeout.
						mTask.cancel(true);
						onError_NetworkTimeout();
					}
				}
			}, timeoutSeconds * 1000L);
		}

		// The thread pool lets several tasks run at once rather than one after another.
		mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Ends a running task: stops the timer and dismisses the dialog.
	 * @return false when the task was not running (its outcome was already reported)
	 */
	private boolean finish() {
		if (!mRunning)
			return false;

		mRunning = false;

		if (mTimer != null)
			mTimer.removeCallbacksAndMessages(null);

		if (mProgressDialog != null) {
			try {
				mProgressDialog.dismiss();
			}
			catch (Exception e) {
				// the window of the dialog is already gone
			}
		}

		return true;
	}

	@SuppressWarnings("unchecked")
	private void report(Object result, boolean online) {
		if (result instanceof Failure) {
			Exception e = ((Failure) result).exception;

			// SocketTimeoutException and the HTTP client's ConnectTimeoutException are both
			// InterruptedIOExceptions
			if (e instanceof InterruptedIOException)
				onError_NetworkTimeout();
			else
				onError_Other(e);
		}
		else if (result == null && !online) {
			onError_NoNetwork();
		}
		else {
			onSuccess((T) result);
		}
	}
}
