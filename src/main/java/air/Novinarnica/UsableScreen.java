package air.Novinarnica;

import android.app.Activity;
import android.view.View;

/**
 * This class helps calculating your usable screen by subtracting space occuppied by
 * status bar as well as soft keys. Use the method <code>updateFromActivity</code> to update
 * width/height values.
 */
public abstract class UsableScreen {
	/**
	 * Both values stay -1 until the first posted measurement runs.
	 */
	private static int mWidth = -1;
	private static int mHeight = -1;

	/**
	 * Extract the usable screen width & height values from the content view of the specified
	 * activity once it has been laid out.
	 * @param activity the activity from which the available space is to be calculated
	 */
	public static void updateFromActivity(Activity activity) {
		final View rootView = activity.findViewById(android.R.id.content);

		// If the content view is not found, nothing is posted and the previous values remain.
		if (null != rootView) {
			// calculate content once fully rendered (post -> run all queue processes, then run the rest)
			rootView.post(new Runnable() {
				@Override
				public void run() {
					// Posting delays the read until queued layout work has run, so the measured
					// sizes are filled in. The values are static, so the last activity measured
					// wins.
					UsableScreen.mWidth = rootView.getMeasuredWidth();
					UsableScreen.mHeight = rootView.getMeasuredHeight();
				}
			});
		}
	}

	/**
	 * Returns the usable screen width for this activity device. If you call this method before
	 * calling <code>updateFromActivity</code> with an activity, this will return -1.
	 * @return usable screen width or <code>-1</code> if not initialized yet.
	 */
	public static int getWidth() {
		return UsableScreen.mWidth;
	}

	/**
	 * Returns the usable screen height for this activity device. If you call this method before
	 * calling <code>updateFromActivity</code> with an activity, this will return -1.
	 * @return usable screen height or <code>-1</code> if not initialized yet.
	 */
	public static int getHeight() {
		return UsableScreen.mHeight;
	}
}
