package air.Novinarnica;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.DalmeriaFragment;
import com.dalmeria.studio.MasterLoader;

/**
 * Automatically handles loading (i.e. fragment specific <code>onSuccess()</code> method).
 * @param <RESULT> the desired RESULT
 * @param <ACTIVITY> the desired ACTIVITY. ACTIVITY must always extend {@link com.dalmeria.studio.DalmeriaActivity}
 */
public abstract class LoadingFragment<RESULT, ACTIVITY extends DalmeriaActivity> extends DalmeriaFragment<ACTIVITY> {
	/** Used for canceling preloads */
	private MasterLoader<RESULT> mLoader = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
		/* Under the hood, we are re-implementing <code>MasterLoader</code> to work with fragments */

		// reimplement
		final FrameLayout layout = new FrameLayout(this.getActivity());
		// Inflating into a FrameLayout made here means the root view is always a ViewGroup.
		// onFirstResume relies on that when it casts getView() to add the preloader wrapper.
		inflater.inflate(this.defineLayout(), layout);

		// done
		return layout;
	}

	@Override
	protected void onFirstResume() {
		// mLoader stays null until the first resume, so anything that touches it earlier sees
		// null.
		super.onFirstResume();

		// instantiate preloader
		this.mLoader = this.definePreloader();

		// remove from old parent
		final View preloaderWrapper = mLoader.getPreloaderWrapper();
		// Android throws IllegalStateException when a view that already has a parent is added
		// elsewhere, so the wrapper is detached before it moves into this fragment's root.
		ViewGroup oldParent = (ViewGroup)preloaderWrapper.getParent();
		oldParent.removeView(preloaderWrapper);
		((ViewGroup)this.getView()).addView(preloaderWrapper);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// mLoader is still null if the fragment is destroyed before its first resume. The catch
		// absorbs that and any failure from cancel().
		try {
			this.mLoader.cancel();
		} catch(Exception e) { /* ignore this failure */ }
	}

	/**
	 * Here we set preloader to our onSuccess. In addition, <code>defineWrapper()</code> is going
	 * to return our fragment layout.
	 * @return the preloader
	 */
	private AppLoader<RESULT> definePreloader() {
		return new AppLoader<RESULT>((AppActivity)getAppActivity()) {
			@Override
			public View defineWrapper(){
				// The loader draws into this fragment's root view instead of the activity layout.
				return LoadingFragment.this.getView();
			}

			@Override
			public RESULT doInBackground() throws Exception {
				return LoadingFragment.this.doInBackground();
			}

			@Override
			public void onSuccess(RESULT result) {
				// Exceptions from the subclass onSuccess are printed and go no further.
				try {
					LoadingFragment.this.onSuccess(result);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//	ABSTRACT METHODS
	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Return the designated layout to be inflated
	 * @return the <code>R.layout.XXX</code> to be inflated
	 */
	public abstract int defineLayout();

	/**
	 * The method where you implement the power of a preloader.
	 * @return the desired RESULT
	 */
	public abstract RESULT doInBackground() throws Exception;

	/**
	 * If the <code>doInBackground()</code> was successful without errors, this method will be called upon
	 * returning to UI thread. Exceptions thrown here are caught and printed.
	 * @param result the result of <code>doInBackground()</code>
	 */
	public abstract void onSuccess(RESULT result) throws Exception;

	////////////////////////////////////////////////////////////////////////////////////////////////
	//	EMBEDDED CLASSES
	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Callback to call when the user wants to retry loading.
	 */
	public interface TryAgainListener {
		public void tryAgain();
	}
}
