/*
 * Base dialog for the app's dialogs. It keeps the owning activity and an optional success/error
 * listener, and by default shows itself from inside the constructor. setContentView sizes the
 * content to 90% of the screen width and clears window flags so text fields can open the keyboard.
 * onFocusChangeListener forces the soft keyboard up whenever a view it is attached to gains focus.
 */
package air.Novinarnica.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.data.ImageRecord;

public class DialogMain extends AlertDialog {

	public DalmeriaActivity mActivity;
	public OnActionListener mListener;
	public AlertDialog mDialog;

	public View.OnFocusChangeListener onFocusChangeListener;

	public DialogMain(DalmeriaActivity activity, Boolean autoShowing) {
		this(activity, null, autoShowing);
	}

	public DialogMain(DalmeriaActivity activity) {
		this(activity, null, true);
	}

	public DialogMain(DalmeriaActivity activity, OnActionListener listener) {
		this(activity, listener, true);
	}

	public DialogMain(DalmeriaActivity activity, OnActionListener listener,
			Boolean autoShowing) {
		super(activity);
		mActivity = activity;
		mListener = listener;
		mDialog = this;
		// show() can run the dialog's onCreate before the constructor returns, which is why
		// mActivity, mListener and mDialog are assigned first; a subclass onCreate must not rely
		// on its own fields set after super().
		if (autoShowing) {
			show();
		}

		onFocusChangeListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					InputMethodManager imm = (InputMethodManager) getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

				}
			}
		};
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		// Layout params exist only once super.setContentView has attached the view. Example: a
		// 1080 px wide screen gives a width of (int) 972.0 = 972.
		view.getLayoutParams().width = (int) (0.9 *ImageRecord.getScreenWidth(getContext()));
	    // AlertDialog can mark its window as not taking input-method focus, so without clearing
	    // these flags an EditText in the content would not bring up the keyboard.
	    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | 
	        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}


	/**
	 * Callback for the dialog's outcome; each subclass decides what objects onSuccess receives.
	 */
	public interface OnActionListener {
		public void onSuccess(Object... objects);

		public void onError();
	}

}
