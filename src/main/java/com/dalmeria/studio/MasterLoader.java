/*
 * Runs one background load through a RemoteAsyncTask and shows progress and errors, either with a
 * cancelable dialog or with a preloader layout inflated into a target view. Subclasses supply the
 * work, the success handler and a LayoutDefinition of resource ids. The constructor reads the
 * definition, builds the preloader when useFullLayout is true and optionally starts the task. Each
 * start creates a new task whose callbacks forward to this loader, swap the preloader and error
 * views and clear mTask once it ends; in full-layout mode a tap on the error view starts the load
 * again.
 */
package com.dalmeria.studio;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class MasterLoader<RESULT> {

	/**
	 * The task in progress; null before the first start and again after it succeeds, fails or is
	 * cancelled.
	 */
	RemoteAsyncTask<RESULT> mTask = null;
	private final MasterLoader<RESULT>.LayoutDefinition mLayoutDefinition;
	/**
	 * Inflated preloader layout; stays null unless useFullLayout is true, so the view getters
	 * below need full-layout mode.
	 */
	private View mLayout = null;
	/**
	 * Cached on first lookup, while the error views are looked up anew on each call.
	 */
	View mPreloaderWrapper;
	private final int mTimeout;

	public MasterLoader(DalmeriaActivity activity, int timeout) {
		this(activity, timeout, true);
	}

	/**
	 * defineLayout and useFullLayout run here, before the subclass's own field initializers and
	 * constructor body, so they must not rely on subclass fields. With execute false the caller
	 * starts the load later through execute.
	 */
	public MasterLoader(DalmeriaActivity context, int timeout, boolean execute) {
		mTimeout = timeout;
		mLayoutDefinition = defineLayout();

		if (useFullLayout())
			buildPreloader(context);

		if (execute)
			execute(context);
	}

	/**
	 * Each call makes a new task and replaces mTask; a task already running keeps going.
	 */
	public void execute(DalmeriaActivity context) {
		createTask(context).execute(context, mTimeout);
	}

	protected void showNetworkError(Context context, Exception e) {
		// Without the full layout, errors appear only as a quick message and no views are touched.
		if (!this.useFullLayout()) {
			this.showQuickErrorMessage(context, getNetworkErrorMessage());
			return;
		}

		getErrorTextView().setText(getNetworkErrorMessage());
		getErrorImageView().setImageResource(getNetworkErrorIcon());
		// The error view takes the preloader's place, and its click listener from buildPreloader
		// offers a retry.
		getErrorWrapper().setVisibility(View.VISIBLE);
		getPreloaderWrapper().setVisibility(View.GONE);
	}

	protected void showNoNetwork(Context context) {
		if (!this.useFullLayout()) {
			this.showQuickErrorMessage(context, getNoNetworkMessage());
			return;
		}

		getErrorTextView().setText(getNoNetworkMessage());
		getErrorImageView().setImageResource(getNoNetworkIcon());
		getErrorWrapper().setVisibility(View.VISIBLE);
		getPreloaderWrapper().setVisibility(View.GONE);
	}

	protected void showNetworkTimeout(Context context) {
		if (!this.useFullLayout()) {
			this.showQuickErrorMessage(context, getNetworkTimeoutMessage());
			return;
		}

		getErrorTextView().setText(getNetworkTimeoutMessage());
		getErrorImageView().setImageResource(getNetworkTimeoutIcon());
		getErrorWrapper().setVisibility(View.VISIBLE);
		getPreloaderWrapper().setVisibility(View.GONE);
	}

	protected void showPreloader(Context context) {
		if (!this.useFullLayout()) {
			this.showQuickErrorMessage(context, getNetworkTimeoutMessage());
			return;
		}

		getErrorWrapper().setVisibility(View.GONE);
		getPreloaderWrapper().setVisibility(View.VISIBLE);

		onPreloaderShown(getPreloaderWrapper());
	}

	/**
	 * The preloader is hidden at once, while the error view fades out through the activity's
	 * animation.
	 */
	protected void hide(DalmeriaActivity communicator) {
		if (!this.useFullLayout())
			return;

		getPreloaderWrapper().setVisibility(View.GONE);
		communicator.animateOut(getErrorWrapper(), android.R.anim.fade_out);

		onPreloaderHidden(getPreloaderWrapper());
	}

	private RemoteAsyncTask<RESULT> createTask(final DalmeriaActivity context) {
		mTask = new RemoteAsyncTask<RESULT>() {
			@Override
			protected void onPreExecute() {

				// A true return from the subclass's onPreExecute means neither a dialog nor the
				// preloader appears.
				if (!MasterLoader.this.onPreExecute())
					if (!MasterLoader.this.useFullLayout())
						this.setProgressDialog(context.showCancelableDialog(
								this.getTask(),
								context.getString(MasterLoader.this.getLoadingMessage())));
					else
						MasterLoader.this.showPreloader(context);
			}

			@Override
			protected RESULT doInBackground() throws Exception {
				return MasterLoader.this.doInBackground();
			}

			@Override
			protected void onSuccess(RESULT result) {
				// Views are hidden and mTask cleared before the subclass's onSuccess runs, so a
				// load started from onSuccess keeps its new task.
				MasterLoader.this.hide(context);
				MasterLoader.this.mTask = null;

				MasterLoader.this.onSuccess(result);
			}

			@Override
			protected void onCancelled() {
				MasterLoader.this.mTask = null;

				// Without a layout definition there is nothing to show, so the
				// activity is closed
				if (MasterLoader.this.mLayoutDefinition == null)
					context.finish();

			}

			@Override
			protected void onError_NoNetwork() {
				MasterLoader.this.showNoNetwork(context);
				MasterLoader.this.mTask = null;
			}

			@Override
			protected void onError_NetworkTimeout() {
				MasterLoader.this.showNetworkTimeout(context);
				MasterLoader.this.mTask = null;
			}

			@Override
			protected void onError_Other(Exception e) {
				MasterLoader.this.showNetworkError(context, e);
				MasterLoader.this.mTask = null;
			}

			@Override
			protected boolean requiresNetworkConnection() {
				return MasterLoader.this.requiresNetworkConnection();
			}

			@Override
			public RESULT offlineAlternative() {
				return MasterLoader.this.offlineAlternative();
			}
		};

		return mTask;
	}

	public RemoteAsyncTask<RESULT> getTask() {
		return mTask;
	}

	private View buildPreloader(final DalmeriaActivity context) {
		ViewGroup target = getTargetLayout();
		// hasPreloader returns its argument unchanged, and mLayout is still null when the
		// constructor calls this method, so the layout is inflated into the target here.
		mLayout = hasPreloader(mLayout);

		if (mLayout == null) {
			mLayout = context.inflate(getLayout(), target);
			hasPreloader(mLayout);

		}

		getErrorWrapper()
				.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A retry without a connection only shows a toast and leaves the error
						// view up; otherwise a fresh task starts with the same timeout.
						if (requiresNetworkConnection()
								&& !Global.hasNetworkConnection(context)) {
							context.showToast(getNoNetworkMessage(), false);
						} else {
							createTask(context).execute(context, mTimeout);
						}
					}
				});

		// The listener makes the preloader consume clicks, so taps do not reach the views beneath
		// it while loading.
		getPreloaderWrapper()
				.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Disabling clicking on the preloader

					}
				});

		// The preloader becomes visible as soon as the loader is built, even when execute is
		// false.
		showPreloader(context);

		return mLayout;
	}

	public View getPreloaderLayout() {
		return mLayout;
	}

	/**
	 * mTask is cleared even when there was nothing to cancel.
	 */
	public void cancel() {
		if (mTask != null && mTask.getTask() != null
				&& !mTask.getTask().isCancelled())
			mTask.cancel(false);

		mTask = null;
	}

	/**
	 * Returns its argument as is, null included.
	 */
	public View hasPreloader(View layout) {
		if (layout != null) {
			return layout;
		}
		return null;
	}

	public void onPreloaderShown(View preloaderView) {

	}

	public void onPreloaderHidden(View preloaderView) {

	}

	public abstract RESULT doInBackground() throws Exception;

	public abstract void onSuccess(RESULT result);

	protected abstract boolean useFullLayout();

	protected abstract void showQuickErrorMessage(Context context, int message);

	public ViewGroup getTargetLayout() {
		return mLayoutDefinition.mTargetLayout;
	}

	public int getLoadingMessage() {
		return mLayoutDefinition.mLoadingMessage;
	}

	public int getLayout() {
		return mLayoutDefinition.mLayout;
	}

	/**
	 * Only usable once buildPreloader has inflated mLayout, which happens only in full-layout
	 * mode.
	 */
	public View getPreloaderWrapper() {
		if (mPreloaderWrapper == null)
			mPreloaderWrapper = mLayout
					.findViewById(mLayoutDefinition.mPreloaderWrapper);

		return mPreloaderWrapper;
	}

	public View getErrorWrapper() {
		return mLayout.findViewById(mLayoutDefinition.mErrorWrapper);
	}

	public ImageView getErrorImageView() {
		return (ImageView) mLayout
				.findViewById(mLayoutDefinition.mErrorImageView);
	}

	public TextView getErrorTextView() {
		return (TextView) mLayout.findViewById(mLayoutDefinition.mErrorTextView);
	}

	public int getNoNetworkIcon() {
		return mLayoutDefinition.mNoNetworkIcon;
	}

	public int getNoNetworkMessage() {
		return mLayoutDefinition.mNoNetworkMessage;
	}

	public int getNetworkErrorIcon() {
		return mLayoutDefinition.mNetworkErrorIcon;
	}

	public int getNetworkErrorMessage() {
		return mLayoutDefinition.mNetworkErrorMessage;
	}

	public int getNetworkTimeoutIcon() {
		return mLayoutDefinition.mNetworkTimeoutIcon;
	}

	public int getNetworkTimeoutMessage() {
		return mLayoutDefinition.mNetworkTimeoutMessage;
	}

	protected boolean requiresNetworkConnection() {
		return true;
	}

	/**
	 * Called once from the constructor; the getters below read from its result, and a null result
	 * makes onCancelled finish the activity.
	 */
	protected abstract MasterLoader<RESULT>.LayoutDefinition defineLayout();

	/**
	 * Implemented by the children. If this method returns TRUE, the preloader
	 * will never be shown.
	 */
	public abstract boolean onPreExecute();

	public RESULT offlineAlternative() {
		return null;
	}

	/**
	 * Non-static inner class, so a subclass creates it inside defineLayout with a plain new
	 * LayoutDefinition call. Every value except the target is a resource id: layout and view ids
	 * looked up in the inflated layout, image ids for the error icons and string ids for the
	 * messages.
	 */
	public class LayoutDefinition {
		/**
		 * Parent that the preloader layout is inflated into.
		 */
		private final ViewGroup mTargetLayout;
		private final int mLoadingMessage;
		private final int mLayout;
		private final int mPreloaderWrapper;
		private final int mErrorWrapper;
		private final int mErrorImageView;
		private final int mErrorTextView;

		private final int mNoNetworkIcon;
		private final int mNoNetworkMessage;
		private final int mNetworkErrorIcon;
		private final int mNetworkErrorMessage;
		private final int mNetworkTimeoutIcon;
		private final int mNetworkTimeoutMessage;

		public LayoutDefinition(ViewGroup targetLayout, int loadingMessage,
				int layout, int preloaderWrapper, int errorWrapper,
				int errorImageView, int errorTextView, int noNetworkIcon,
				int noNetworkMessage, int networkErrorIcon,
				int networkErrorMessage, int networkTimeoutIcon,
				int networkTimeoutMessage) {
			super();

			this.mTargetLayout = targetLayout;
			this.mLoadingMessage = loadingMessage;
			this.mLayout = layout;
			this.mPreloaderWrapper = preloaderWrapper;
			this.mErrorWrapper = errorWrapper;
			this.mErrorImageView = errorImageView;
			this.mErrorTextView = errorTextView;
			this.mNoNetworkIcon = noNetworkIcon;
			this.mNoNetworkMessage = noNetworkMessage;
			this.mNetworkErrorIcon = networkErrorIcon;
			this.mNetworkErrorMessage = networkErrorMessage;
			this.mNetworkTimeoutIcon = networkTimeoutIcon;
			this.mNetworkTimeoutMessage = networkTimeoutMessage;

		}
	}
}
