/*
 * Base activity for a screen framework in which each screen runs a named action method.
 * actionIntent packs an action name and typed arguments into an Intent. onCreate hands
 * argument-only intents to a getData method. onResume finds the "__"-prefixed action method by
 * reflection and runs it through restartAction, between beforeAction and afterAction. Static depth
 * counters and a revalidation list let one activity mark activities whose actions ran earlier, so
 * they rerun the next time they resume. It also binds Record values onto views tagged "+key",
 * persists and validates form fields, and wraps fragments, toasts, keyboard, animations, images
 * and shared storage.
 */
package com.dalmeria.studio;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.SharedStorage;
import com.dalmeria.studio.data.ViewHolder;
import com.dalmeria.studio.view.FragmentLayout;
import com.dalmeria.studio.view.LockingHorizontalScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressLint({ "ClickableViewAccessibility,deprecation", "ClickableViewAccessibility" })
public abstract class DalmeriaActivity extends FragmentActivity {

	protected Intent mIntent;
	protected String TAG = "DalmeriaActitity";

	/**
	 * CSS prepended to content shown in web views.
	 */
	public String GLOBAL_WEBVIEW_STYLE = "";

	// Views receive Record values by tag: the key "name" is looked up with
	// findViewWithTag("+name").
	private static final String TAG_PREFIX = "+";
	// An action called "open" is carried out by a method named "__open" on the target activity.
	private static final String ACTION_PREFIX = "__";
	// Intent extra keys for the argument array and for the ArrayList of their classes.
	// actionLaunch writes both, and onCreate and onResume read them back.
	private static final String ARGUMENTS_BUNDLE = "__arguments";
	private static final String ARGUMENTS_TYPES = "__argument_types";

	// Method that receives the arguments when an intent carries arguments but no action.
	private static final String GET_DATA_METHOD = "getData";

	// Entries have the form "<Class.toString()>~<action>". They are added by revalidateAction and
	// read by shouldRevalidate. mRevalidateAll makes every activity with a lower depth rerun.
	private static final ArrayList<String> mRevalidateActions = new ArrayList<String>();
	private static boolean mRevalidateAll = false;

	// depthTotal grows by one each time any activity runs its action. depthToRevalidate is the
	// depth of the activity that last asked for revalidation. For example, A runs at depth 1 and B
	// at depth 2; B calls revalidateAll, setting depthToRevalidate to 2; when A resumes, 1 < 2, so
	// A reruns.
	private static int depthTotal = 0;
	private static int depthToRevalidate = 0;

	// Set to whichever activity last passed the reset check in onResume.
	private static DalmeriaActivity mCurrentActivity = null;

	private String mName = null;
	protected String mActivity = null;
	protected String mAction = null;

	// Arguments read from the intent in onCreate and the method resolved in onResume.
	// restartAction invokes the method with these arguments.
	protected Object[] mActionArguments = null;
	protected Method mActionMethod = null;

	// Copied from depthTotal when this activity's action last ran. It stays 0 until then.
	private int depthCurrent = 0;

	// A subclass sets mSkipTriggerAction to stop onResume from running the action. mIsResumed is
	// true from the second onResume on.
	protected boolean mSkipTriggerAction = false;
	private boolean mIsResumed = false;
	private boolean mFirstResume = true;
	protected boolean mFinished = false;
	protected String mActionDetails = "";
	private ViewTreeObserver.OnGlobalLayoutListener mSoftKeyboardLayoutListener = null;

	// Filled by prepareField and checked in insertion order by validatePreparedInputFields.
	private final ArrayList<Rule> mValidationRules = new ArrayList<Rule>();

	// When layout is set, setContentView shows this wrapper layout and inflates the requested
	// layout into the view with id layoutParent.
	protected Integer layout = null;
	protected Integer layoutParent = null;

	// While true, each activity that resumes and is not the first one finishes itself; the first
	// activity clears the flag.
	protected static boolean resetApplication = false;
	private boolean isFirstActivity = false;
	// Static, so only the first activity to call requestExitConfirmation(String) while the flag is
	// false claims the back-press confirmation.
	private static boolean confirmExitTextSet = false;
	private String confirmExitText = null;
	private boolean confirmedExit = false;

	// mFragmentStack is kept by addFragment(fragment) and removeFragment. Each layout in
	// mFragmentLayouts gets onReady after the action method returns normally.
	public final ArrayList<DalmeriaFragment<? extends DalmeriaActivity>> mFragmentStack = new ArrayList<DalmeriaFragment<? extends DalmeriaActivity>>();
	public final ArrayList<FragmentLayout> mFragmentLayouts = new ArrayList<FragmentLayout>();

	// Called at the start of every restartAction, even when the action is not rerun.
	protected abstract void beforeAction();

	// Called only when restartAction decided to run the action, after it returned or its exception
	// was logged.
	protected abstract void afterAction();

	// Called at the end of onResume, unless the reset check returned early.
	protected abstract void onAlways();

	protected abstract void startApplication();

	public DalmeriaActivity context() {
		return this;
	}

	/**
	 * Override if we want to define theme in the activity
	 */
	protected Integer useTheme() {
		return null;
	}

	/**
	 * Override to list actions that should be triggered again on resume.
	 */
	protected String[] triggerOnResume() {
		// restartAction compares these names with mAction. A match reruns the action on every
		// resume, even if nothing asked for revalidation.
		return new String[0];
	}

	public Intent actionIntent(Class<? extends DalmeriaActivity> activity, String action, Object... arguments) {
		// When the target is this activity's own class, the intent is addressed to Dispatcher, but
		// the "_activity" extra still names the requested class.
		Intent intent = new Intent(this, (activity.equals(getClass()) ? Dispatcher.class : activity));

		return actionLaunch(intent, activity, action, arguments);
	}

	// Static form; it always addresses the intent to the given class directly.
	public static Intent actionIntent(Context context, Class<? extends DalmeriaActivity> activity, String action, Object... arguments) {
		return actionLaunch(new Intent(context, activity), activity, action, arguments);
	}

	// Maps each argument to its declared class by the first matching instanceof check and keeps
	// their order. The action method must declare exactly those classes, for example
	// __show(Integer) and not __show(int). A null or unsupported argument, or a missing method, is
	// logged, and the intent comes back without any of the four extras.
	private static Intent actionLaunch(Intent intent, Class<?> activity, String action, Object... arguments) {
		int argumentsCount = 0;

		final ArrayList<Object> data = new ArrayList<Object>();

		final ArrayList<Class<?>> dataTypes = new ArrayList<Class<?>>();

		try {

			for (; argumentsCount < arguments.length; argumentsCount++) {
				Object arg = arguments[argumentsCount];

				Class<?> type;

				if (arg instanceof String) {
					type = String.class;
				}
				else if (arg instanceof Integer) {
					type = Integer.class;
				}
				else if (arg instanceof Double) {
					type = Double.class;
				}
				else if (arg instanceof Float) {
					type = Float.class;
				}
				else if (arg instanceof Long) {
					type = Long.class;
				}
				else if (arg instanceof Boolean) {
					type = Boolean.class;
				}
				else if (arg instanceof Record) {
					type = Record.class;
				}
				else if (arg instanceof RecordSet) {
					type = RecordSet.class;
				}
				else if (arg instanceof ArrayList<?>) {
					type = ArrayList.class;
				}
				else if (arg instanceof ImageRecord) {
					type = ImageRecord.class;
				}
				else {
					// Throwing here jumps straight to the shared catch, so no extras are added.
					throw new IOException("Argument type not supported: " + (arg == null ? null : arg.getClass().getName()));
				}

				data.add(arg);
				dataTypes.add(type);
			}

			// check if the action method exists
			if (action != null) {
				// The result is discarded; the call only checks that a method with these exact
				// parameter classes is declared on the class itself. Inherited methods are not
				// found here.
				activity.getDeclaredMethod(ACTION_PREFIX + action, dataTypes.toArray(new Class[0]));
			}

			// add action parameters to intent
			intent.putExtra("_action", action);
			intent.putExtra("_activity", activity.getName());
			intent.putExtra(ARGUMENTS_TYPES, dataTypes);
			intent.putExtra(ARGUMENTS_BUNDLE, data.toArray());

		}
		catch (java.io.IOException e) {
			debugIntentError(activity, action, dataTypes, e);
		}
		catch (SecurityException e) {
			debugIntentError(activity, action, dataTypes, e);
		}
		catch (NoSuchMethodException e) {
			debugIntentError(activity, action, dataTypes, e);
		}

		return intent;
	}

	// Scans public methods by name alone, to tell a missing method apart from one whose parameters
	// do not match.
	private static void debugIntentError(Class<?> activity, String action, ArrayList<Class<?>> dataTypes, Exception e) {
		Log.e("DalmeriaActivity", "Error starting the action " + activity.getName() + "::" + ACTION_PREFIX + action);
		boolean hasMethod = false;

		for (Method method : activity.getMethods()) {
			if (method.getName().equals(ACTION_PREFIX + action)) {
				hasMethod = true;
				break;
			}
		}

		if (!hasMethod) {
			Log.e("DalmeriaActivity", "Method " + activity.getName() + "::" + ACTION_PREFIX + action + " does not exist!");
		}
		else {
			Log.e("DalmeriaActivity", "Method  " + activity.getName() + "::" + ACTION_PREFIX + action + " does exist, but make sure it is public and included in manifest.");
			Log.e("DalmeriaActivity", "Supplied arguments: " + dataTypes.toString() + ", make sure they are correct. NOTE: Integer != int");
		}
		e.printStackTrace();
	}

	// Returns true when something was shown; applyRecordOnLayout then makes a GONE view visible.
	// CheckBox is tested before TextView because CheckBox is a TextView subclass.
	public boolean setViewItemValue(View viewItem, Object value) throws IOException {
		String valueString = "";

		if (viewItem == null) {
			return false;
		}

		// valueString stays empty for null, so TextView and WebView branches return false for null
		// or empty values.
		if (value != null) {
			if (value instanceof Integer) {
				valueString = Integer.toString((Integer) value);
			}
			else {
				valueString = value.toString();
			}
		}

		if (viewItem instanceof CheckBox) {
			// Compares the object with strings, so only the String values "0", "false", "1" and
			// "true" change the state. Any other value leaves it unchanged but still returns true.
			if (value.equals("0") || value.equals("false")) {
				((CheckBox) viewItem).setChecked(false);
			}
			else if (value.equals("1") || value.equals("true")) {
				((CheckBox) viewItem).setChecked(true);
			}

			return true;
		}
		else if (viewItem instanceof TextView) {

			// A Spannable is passed unchanged to keep its spans; anything else is shown as its
			// string form.
			if (value instanceof Spannable) {
				((TextView) viewItem).setText((Spannable) value);
			}
			else {
				((TextView) viewItem).setText(valueString);
			}

			return !valueString.equals("");
		}
		else if (viewItem instanceof WebView) {

			// For example, a style "p{color:red}" turns "<p>x</p>" into
			// "<style>p{color:red}</style><p>x</p>".
			if (!GLOBAL_WEBVIEW_STYLE.equals("")) {
				valueString = "<style>" + GLOBAL_WEBVIEW_STYLE + "</style>" + valueString;
			}

			WebView webView = ((WebView) viewItem);

			webView.loadDataWithBaseURL("", valueString, "text/html", "UTF-8", "");
			webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			webView.getSettings().setSupportZoom(false);

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				webView.setBackgroundColor(0x01000000);
			}
			else {
				webView.setBackgroundColor(0);
			}

			return !valueString.equals("");
		}
		else if (viewItem instanceof DatePicker) {
			// Expects three dash-separated integers, year, month from 1 and day; updateDate takes
			// the month from 0. Fewer parts or non-numeric parts throw.
			String[] d = valueString.split("-", 3);
			((DatePicker) viewItem).updateDate(Integer.parseInt(d[0]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[2]));

			return true;
		}
		else if (viewItem instanceof ImageView) {
			if (value instanceof android.net.Uri) {
				// Decodes the full image synchronously on the calling thread.
				Bitmap photo = MediaStore.Images.Media.getBitmap(this.getContentResolver(), (android.net.Uri) value);
				((ImageView) viewItem).setImageBitmap(photo);

				return true;
			}
			else if (value instanceof String) {
				// A string is treated as an image location. The drawable resource named "empty" is
				// the placeholder; getIdentifier gives 0 if it does not exist.
				RemoteContent.readImage(this, (ImageView) viewItem, (String) value, getResources().getIdentifier("empty", "drawable", getPackageName()));

				return true;
			}
			else if (value instanceof ImageRecord) {
				return ((ImageRecord) value).showImage((ImageView) viewItem);
			}
			else if (value instanceof Integer) {
				((ImageView) viewItem).setImageResource((Integer) value);

				return true;
			}
			else if (value instanceof Bitmap || value instanceof byte[]) {
				if (value instanceof Bitmap) {
					((ImageView) viewItem).setImageBitmap((Bitmap) value);
				}

				if (value instanceof byte[]) {
					// Bytes are decoded on a background thread, and true is returned before
					// decoding ends. If decoding throws, the drawable stays null and the ImageView
					// keeps its old image.
					new AsyncTask<Object, Integer, Drawable>() {
						@Override
						protected void onPreExecute() {
						};

						@Override
						protected Drawable doInBackground(Object... inputs) {
							Drawable drawable = null;
							try {
								byte[] value = (byte[]) inputs[0];

								Bitmap bitmap = BitmapFactory.decodeByteArray(value, 0, value.length);

								// Images with a nine-patch chunk become stretchable
								// NinePatchDrawables; others become plain BitmapDrawables.
								byte[] bitmapInfo = bitmap.getNinePatchChunk();

								if (NinePatch.isNinePatchChunk(bitmapInfo)) {
									drawable = new NinePatchDrawable(getResources(), bitmap, bitmapInfo, new Rect(), null);
								}
								else {
									drawable = new BitmapDrawable(getResources(), bitmap);
								}
							}
							catch (Exception e) {
								e.printStackTrace();
							}

							return drawable;
						}

						protected void onPostExecute(Drawable drawable) {
							if (drawable != null) {
								((ImageView) viewItem).setImageDrawable(drawable);
							}
						};
					}.execute(value);

					return true;
				}
			}
		}

		// Reached for unsupported view types and for ImageView values of unsupported types.
		return false;
	}

	public void applyRecordOnLayout(Record values, View view) {
		applyRecordOnLayout(values, view, null);
	}

	public void applyRecordOnLayout(Record values, View view, String dbTableName) {

		if (values == null) {
			return;
		}

		// A nested Record recurses with its key as prefix. For example, {address: {city: "Rome"}}
		// fills the view tagged "+address.city".
		String dbTableNameReal = (dbTableName == null ? "" : dbTableName + ".");

		// A null view means the whole window's decor view.
		View targetView = (view == null ? getWindow().getDecorView() : view);

		ViewHolder viewHolder = ViewHolder.getViewHolder(targetView);

		for (Map.Entry<String, Object> value : values.entrySet()) {
			String key = dbTableNameReal + value.getKey();
			Object val = value.getValue();

			try {
				if (val instanceof Record) {
					applyRecordOnLayout((Record) val, view, key);

					continue;
				}

				View viewItem;

				// Views found through the ViewHolder skip the tag search. Views found by tag are
				// cached under both the key and their id string.
				if ((viewHolder != null) && viewHolder.containsKey(key)) {
					viewItem = viewHolder.get(key);

					if (setViewItemValue(viewItem, val)) {
						if (viewItem.getVisibility() == View.GONE) {
							viewItem.setVisibility(View.VISIBLE);
						}
					}
				}
				else {
					viewItem = targetView.findViewWithTag(TAG_PREFIX + key);

					if (viewItem != null) {
						if (setViewItemValue(viewItem, val)) {
							if (viewItem.getVisibility() == View.GONE) {
								viewItem.setVisibility(View.VISIBLE);
							}
						}

						if (viewHolder != null) {
							viewHolder.put(key, viewItem);
							viewHolder.put("" + viewItem.getId(), viewItem);
						}
					}
				}
			}
			catch (Exception e) {
				Log.e("DalmeriaActivity", "On field `" + key + "` - " + e.toString() + ": " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	@Override
	public void finish() {
		// Marks the activity as finished and releases the exit text and static flag, so another
		// activity can claim exit confirmation.
		mFinished = true;

		if (confirmExitText != null) {
			confirmExitText = null;
			confirmExitTextSet = false;
		}

		super.finish();
	}

	public void finish(int messageId) {
		finish(getResources().getString(messageId));
	}

	protected void finish(String message) {
		if (message != null) {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}

		finish();
	}

	public Drawable getDrawableFromResource(int id) {
		return getResources().getDrawable(id);
	}

	public boolean requestExitConfirmation(int textId) {
		// Clearing the static flag first means this overload claims confirmation even if another
		// activity already holds it.
		confirmExitTextSet = false;

		return requestExitConfirmation(getString(textId));
	}

	public boolean requestExitConfirmation(String text) {
		// Only the first caller while the flag is clear becomes the first activity. Later callers
		// get back their current isFirstActivity value.
		if (!confirmExitTextSet) {
			isFirstActivity = true;
			confirmExitText = text;
			confirmExitTextSet = true;
		}

		return isFirstActivity;
	}

	@Override
	public void onBackPressed() {
		int index = getSupportFragmentManager().getBackStackEntryCount();

		// With no fragment back-stack entries, the first back press shows the text and arms a 2000
		// ms window. A second press within it reaches super; after it, the next press shows the
		// text again.
		if ((confirmExitText != null) && !confirmedExit && (index == 0)) {
			showToast(confirmExitText, false);

			confirmedExit = true;

			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					confirmedExit = false;
				}
			}, 2000);
		}
		else {
			confirmedExit = false;
			super.onBackPressed();
		}
	}

	protected Animation inflateAnimation(int animation) {
		return AnimationUtils.loadAnimation(this, animation);
	}

	public void onClick(Integer elementId, View.OnClickListener onClickListener) {
		View view = findViewById(elementId);

		onClick(view, onClickListener);
	}

	public void onClick(View view, View.OnClickListener onClickListener) {
		if (view != null) {
			view.setOnClickListener(onClickListener);
		}
	}

	protected void onTouch(Integer elementId, View.OnTouchListener onTouchListener) {
		View view = findViewById(elementId);

		if (view != null) {
			view.setOnTouchListener(onTouchListener);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (useTheme() != null) {
			setTheme(useTheme());
		}

		LogCat.init(this);
		Global.init(this);

		mFirstResume = true;

		mIntent = getIntent();

		mAction = mIntent.getStringExtra("_action");

		Object[] arguments = (Object[]) mIntent.getSerializableExtra(ARGUMENTS_BUNDLE);
		mActionArguments = arguments;

		// Runs getData only for argument-only launches, never for Dispatcher. The custom getMethod
		// requires each parameter class to match the stored classes exactly.
		if (!getClass().getName().equals(Dispatcher.class.getName()) && (mAction == null) && (arguments != null) && (arguments.length > 0)) {
			try {
				Method getDataMethod = getMethod(GET_DATA_METHOD, ((ArrayList<Class<?>>) mIntent.getSerializableExtra(ARGUMENTS_TYPES)).toArray(new Class[0]));

				getDataMethod.invoke(context(), arguments);
			}
			catch (Exception e) {
				// Tells a missing getData apart from a getData whose signature or invocation
				// failed, then logs the argument classes.
				boolean methodExists = false;

				for (Method method : getClass().getMethods()) {
					if (method.getName().equals(GET_DATA_METHOD)) {
						methodExists = true;
						break;
					}
				}

				try {
					if (!methodExists) {
						Log.e("DalmeriaActivity", "Method " + getClass().getName() + "::" + GET_DATA_METHOD + " does not exist!");
					}
					else {
						Object[] args = (Object[]) mIntent.getSerializableExtra(ARGUMENTS_BUNDLE);
						String argsString = "";

						for (Object arg : args) {
							argsString += " " + arg.getClass();
						}

						Log.e("DalmeriaActivity", "Method " + getClass().getName() + "::" + GET_DATA_METHOD + " does exist, but cannot be invoked.");
						Log.e("DalmeriaActivity", "Supplied arguments:" + argsString + ", make sure they are correct. NOTE: Integer != int");
					}
				}
				catch (Exception e2) {
					e2.printStackTrace();
				}

				e.printStackTrace();
			}
		}

		// The view-server window is registered only at the highest debug level, and removed again
		// in onDestroy.
		if (LogCat.isDebugValue(LogCat.LEVEL_ABSOLUTE)) {
			ViewServer.get(this).addWindow(this);
		}
	}

	// Searches public methods, inherited ones included, for one whose parameter classes are
	// identical to args. For example, stored types [String, Integer] match getData(String,
	// Integer) but not getData(String, int).
	private Method getMethod(String methodName, Class<?>[] args) throws NoSuchMethodException {
		Method method = null;

		for (Method currentMethod : this.getClass().getMethods()) {
			if (currentMethod.getName().equals(methodName)) {
				Class<?>[] parameterTypes = currentMethod.getParameterTypes();

				if (parameterTypes.length == args.length) {
					boolean argsSame = true;

					for (int i = 0; argsSame && (i < parameterTypes.length); i++) {
						argsSame = (parameterTypes[i] == args[i]);
					}

					if (argsSame) {
						method = currentMethod;

						break;
					}
				}
			}
		}

		if (method == null) {
			throw new NoSuchMethodException(methodName);
		}

		return method;
	}

	@Override
	public void onRestart() {
		super.onRestart();

		// Together with onResume, this makes mIsResumed true on the next resume, so restartAction
		// reruns the action only when asked to.
		mFirstResume = false;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onResume() {
		super.onResume();

		// Restores the value that onPause stored in the intent.
		if ((getIntent().getExtras() != null) && getIntent().getExtras().containsKey("isFirstActivity")) {
			isFirstActivity = getIntent().getBooleanExtra("isFirstActivity", false);
		}

		// During a reset every activity except the first finishes. The return skips the action and
		// onAlways.
		if (resetApplication) {
			if (isFirstActivity) {
				resetApplication = false;
			}
			else {
				finish();
			}

			return;
		}

		mCurrentActivity = this;

		// False on the first resume, which makes restartAction run the action unconditionally.
		mIsResumed = !mFirstResume;

		mFirstResume = false;

		if ((mAction != null) && !mSkipTriggerAction) {
			try {
				String nameSpace = getClass().getName();

				// For example, "com.dalmeria.studio.Main" becomes "Main".
				nameSpace = nameSpace.substring(nameSpace.lastIndexOf('.') + 1, nameSpace.length());
				mActivity = nameSpace;

				ArrayList<Class<?>> paramTypes = (ArrayList<Class<?>>) mIntent.getSerializableExtra(ARGUMENTS_TYPES);
				// getMethod finds only public methods, so a non-public action method fails here
				// even though actionLaunch accepted it.
				mActionMethod = getClass().getMethod(ACTION_PREFIX + mAction, paramTypes.toArray(new Class[0]));

				restartAction(false);

			}
			catch (Exception e) {
				Log.e("DalmeriaActivity", "Error starting the action " + getClass().getName() + "::" + ACTION_PREFIX + mAction);
				Log.e("DalmeriaActivity", "Method  " + getClass().getName() + "::" + ACTION_PREFIX + mAction + " does exist, but make sure it is public and included in manifest.");

				e.printStackTrace();
			}
		}

		onAlways();

		if (LogCat.isDebugValue(LogCat.LEVEL_ABSOLUTE)) {
			ViewServer.get(this).setFocusedWindow(this);
		}
	}

	@Override
	public void onPause() {
		// Hides the keyboard before super.onPause. It then detaches background drawable callbacks
		// across the content tree without removing views, and saves isFirstActivity into the
		// intent for onResume.
		hideKeyboard();

		super.onPause();

		unbindDrawables(findViewById(android.R.id.content), false);

		getIntent().putExtra("isFirstActivity", isFirstActivity);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (LogCat.isDebugValue(LogCat.LEVEL_ABSOLUTE)) {
			ViewServer.get(this).removeWindow(this);
		}
	}

	// Recurses into child views but not into AdapterView children. Views are removed only when
	// unbindDrawable is true.
	private void unbindDrawables(View view, boolean unbindDrawable) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}

		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i), unbindDrawable);
			}
			if (unbindDrawable) {
				((ViewGroup) view).removeAllViews();
			}
		}
	}

	// Adds one dot per child of the scroll view's first child. On each position change it marks
	// every dot unselected, then marks the new position selected. startPosition must be a valid
	// child index.
	protected void setDotedLayout(int scrollLayoutId, int dotLayoutId, int selectedRes, int unselectedRes, final int startPosition) {
		final ViewGroup dots = (ViewGroup) findViewById(dotLayoutId);
		final LockingHorizontalScrollView scroll = (LockingHorizontalScrollView) findViewById(scrollLayoutId);

		final int size = ((ViewGroup) scroll.getChildAt(0)).getChildCount();

		for (int i = 0; i < size; i++) {
			ImageView dot = new ImageView(this);
			dot.setImageResource((i == startPosition) ? selectedRes : unselectedRes);
			dot.setPadding(2, 2, 2, 2);
			dots.addView(dot);
		}

		scroll.setOnChangeListener(new LockingHorizontalScrollView.OnChangeListener() {

			@Override
			public void onChange(LockingHorizontalScrollView v, Integer newPosition, Integer oldPosition) {
				for (int i = 0; i < size; i++) {
					((ImageView) dots.getChildAt(i)).setImageResource(unselectedRes);
				}

				((ImageView) dots.getChildAt(newPosition)).setImageResource(selectedRes);
			}
		});

		scroll.setPosition(startPosition);
	}

	public FragmentLayout getFragmentLayout(int id) {
		return (FragmentLayout) findViewById(id);
	}

	public void addFragmentLayout(FragmentLayout fragmentLayout) {
		mFragmentLayouts.add(fragmentLayout);
	}

	public DalmeriaFragment<?> getFragment(int id) {
		return (DalmeriaFragment<?>) getSupportFragmentManager().findFragmentById(id);
	}

	public FragmentTransaction inflateFragment(DalmeriaFragment<?> fragment, int container) {
		return inflateFragment(fragment, container, true);
	}

	@SuppressLint("CommitTransaction")
	public FragmentTransaction inflateFragment(DalmeriaFragment<?> fragment, int container, boolean commitNow) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(container, fragment);

		if (commitNow) {
			transaction.commit();
			getSupportFragmentManager().executePendingTransactions();
		}

		return transaction;
	}

	@SuppressLint("CommitTransaction")
	public DalmeriaFragment<?> addFragment(DalmeriaFragment<?> fragment, int container) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(container, fragment);
		transaction.commit();
		getSupportFragmentManager().executePendingTransactions();

		return fragment;
	}

	public String getName() {
		if (mName != null) {
			return mName;
		}

		// The pattern takes the simple class name and the part after '@' from toString(). For
		// example, "com.dalmeria.studio.Main@4a3b" gives "Main @4a3b". The result is cached after
		// the first call.
		List<String> components = Global.match(".*?\\.([a-zA-Z0-9_]+)@(.*)", toString(), 0);
		mName = components.get(1) + " @" + components.get(2);

		return mName;
	}

	// Thin wrappers over SharedStorage with this activity as context. prepareField uses them to
	// persist form fields.
	public void removeShared(String... key) {
		SharedStorage.remove(this, key);
	}

	public void putShared(String key, Boolean value) {
		SharedStorage.put(this, key, value);
	}

	public void putShared(String key, Integer value) {
		SharedStorage.put(this, key, value);
	}

	public void putShared(String key, Float value) {
		SharedStorage.put(this, key, value);
	}

	public void putShared(String key, String value) {
		SharedStorage.put(this, key, value);
	}

	public Boolean getSharedBoolean(String key, Boolean defaultValue) {
		return SharedStorage.getBoolean(this, key, defaultValue);
	}

	public Integer getSharedInt(String key, Integer defaultValue) {
		return SharedStorage.getInt(this, key, defaultValue);
	}

	public Float getSharedFloat(String key, Float defaultValue) {
		return SharedStorage.getFloat(this, key, defaultValue);
	}

	public String getSharedString(String key, String defaultValue) {
		return SharedStorage.getString(this, key, defaultValue);
	}

	public String getHexColor(int colorId) {
		// toHexString drops leading zeros. Opaque red 0xFFFF0000 gives "#ffff0000", but 0x0000FF00
		// gives "#ff00".
		return ("#" + Integer.toHexString(getResources().getColor(colorId)));
	}

	public void setBackgroundResourceWithPadding(View view, int resId) {
		setBackgroundDrawableWithPadding(view, getResources().getDrawable(resId));
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public void setBackgroundDrawableWithPadding(View view, Drawable drawable) {
		if (view != null) {
			int top = view.getPaddingTop();
			int left = view.getPaddingLeft();
			int right = view.getPaddingRight();
			int bottom = view.getPaddingBottom();

			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				view.setBackgroundDrawable(drawable);
			}
			else {
				view.setBackgroundDrawable(drawable);
			}

			view.setPadding(left, top, right, bottom);
		}
	}

	@SuppressLint("NewApi")
	public void setBackgroundColorWithPadding(View view, int resId) {
		if (view != null) {
			int top = view.getPaddingTop();
			int left = view.getPaddingLeft();
			int right = view.getPaddingRight();
			int bottom = view.getPaddingBottom();

			view.setBackgroundColor(this.getResources().getColor(resId));
			view.setPadding(left, top, right, bottom);
		}
	}

	public String getVersionName() {
		try {
			// Returns "" if the package lookup fails.
			return (context().getPackageManager().getPackageInfo(context().getPackageName(), 0).versionName);
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return "";
	}

	public int getVersionCode() {
		try {
			// Returns -1 if the package lookup fails.
			return (context().getPackageManager().getPackageInfo(context().getPackageName(), 0).versionCode);
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return -1;
	}

	public void refresh() {
		// Starts a new instance from the same intent, so its action runs from scratch.
		finish();
		startActivity(getIntent());
	}

	// Must be called before setContentView, which reads these fields.
	protected void setContentLayout(Integer layout, Integer layoutParent) {
		this.layoutParent = layoutParent;
		this.layout = layout;
	}

	public void revalidateAll() {
		// Every activity whose action ran at a lower depth than this one will rerun it on its next
		// resume.
		DalmeriaActivity.mRevalidateAll = true;
		depthToRevalidate = depthCurrent;
	}

	public void revalidateAction(Class<?> activity, String action) {
		// Class.toString() gives "class <full name>", the same form shouldRevalidate builds from
		// getClass().
		DalmeriaActivity.mRevalidateActions.add(activity.toString() + "~" + action);
		depthToRevalidate = depthCurrent;
	}

	public void restartAction(boolean retrigger) {
		beforeAction();
		updateLocale();

		// The action reruns if forced, on the first resume, if a later activity asked for
		// revalidation, or if triggerOnResume lists it.
		boolean revalidate = (retrigger || !mIsResumed || shouldRevalidate());

		if (!revalidate && (triggerOnResume() != null)) {
			String[] resumeActions = triggerOnResume();

			for (String action : resumeActions) {
				if (action.equals(mAction)) {
					revalidate = true;

					break;
				}
			}
		}

		if (revalidate) {
			try {
				// Gives this activity the highest depth. For example, if depthTotal was 4, both it
				// and depthCurrent become 5.
				depthCurrent = ++DalmeriaActivity.depthTotal;

				setActionDetails(mActionMethod, mActionArguments);

				mActionMethod.invoke(this, mActionArguments);

				for (FragmentLayout l : mFragmentLayouts) {
					l.onReady();
				}
			}
			catch (IllegalArgumentException e) {
				Log.w("DalmeriaActivity", "Could not start action  `" + mAction + "` in the activity: " + e.getMessage());
				e.printStackTrace();
			}
			catch (IllegalAccessException e) {
				Log.w("DalmeriaActivity", "Could not start action  `" + mAction + "` in the activity: " + e.getMessage());
				e.printStackTrace();
			}
			catch (InvocationTargetException e) {
				Log.w("DalmeriaActivity", "Could not start action  `" + mAction + "` in the activity: " + e.getMessage());
				e.printStackTrace();
			}

			afterAction();
		}
	}

	// For example, action __open with arguments 42 and "abc" on Main gives "Main::__open(42,
	// abc)".
	private String setActionDetails(Method method, Object[] arguments) {
		mActionDetails = this.getClass().getSimpleName() + "::";
		mActionDetails += method.getName();
		mActionDetails += "(";

		for (int i = 0; i < arguments.length; i++) {
			mActionDetails += arguments[i].toString() + (i + 1 < arguments.length ? ", " : "");
		}

		mActionDetails += ")";

		return (mActionDetails);
	}

	private boolean shouldRevalidate() {
		// True only for activities whose action ran before the one that requested revalidation,
		// and only if revalidation covers all actions or this one.
		return (depthCurrent < depthToRevalidate) && (mRevalidateAll || mRevalidateActions.contains(this.getClass().toString() + "~" + mAction));
	}

	public void link(View view, String linkText, int colour, final boolean underline, final View.OnClickListener l) {
		if (view != null) {
			try {
				final TextView textView = (TextView) view;
				CharSequence str = textView.getText();
				// Only the first occurrence of linkText becomes clickable; if it does not occur,
				// nothing changes.
				int startIndex = str.toString().indexOf(linkText);
				int endIndex = startIndex + linkText.length();

				if (startIndex == -1) {
					return;
				}

				ClickableSpan clickableSpan = new ClickableSpan() {

					@Override
					public void onClick(View widget) {
						if (l != null) {
							// The listener receives the TextView, not the span's widget argument.
							// colour is a color resource id, resolved each time the span is drawn.
							l.onClick(textView);
						}
					}

					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setUnderlineText(underline);
						ds.setColor(getResources().getColor(colour));
					}
				};

				if (str instanceof Spannable) {
					((Spannable) str).setSpan(clickableSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				else {
					// Plain text is copied into a SpannableString and set back, because spans
					// cannot be added to it in place.
					SpannableString spannableString = SpannableString.valueOf(str);

					spannableString.setSpan(clickableSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					textView.setText(spannableString);
				}

				MovementMethod movement = textView.getMovementMethod();

				// LinkMovementMethod is needed for taps to reach the ClickableSpan.
				if (movement == null || !(movement instanceof LinkMovementMethod)) {
					textView.setMovementMethod(LinkMovementMethod.getInstance());
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void putFragment(int container, DalmeriaFragment<?> fragment) {
		// Commits without executing pending transactions, so the fragment is attached later.
		getSupportFragmentManager().beginTransaction().replace(container, fragment).commit();
	}

	public void addFragment(DalmeriaFragment<?> fragment) {
		mFragmentStack.add(fragment);
	}

	public void removeFragment(DalmeriaFragment<?> fragment) {
		mFragmentStack.remove(fragment);
	}

	public boolean isLastFragment() {
		// True only when exactly one fragment is registered.
		return (mFragmentStack.size() == 1);
	}

	public View inflate(int layout, ViewGroup root) {
		return inflate(null, layout, root, -1);
	}

	public View inflate(Record values, int layout, ViewGroup root) {
		return inflate(values, layout, root, -1);
	}

	public View inflate(Record values, int layout, ViewGroup root, int position) {
		// Inflating with attachToRoot false applies the root's layout params. Record values are
		// bound before the view is added. A negative position appends it.
		View view = getLayoutInflater().inflate(layout, root, false);

		if (values != null) {
			applyRecordOnLayout(values, view);
		}

		if (root != null) {
			if (position < 0) {
				root.addView(view);
			}
			else {
				root.addView(view, position);
			}
		}

		return view;
	}

	@SuppressWarnings("deprecation")
	public Uri getImageFromResult(Intent data) {
		Uri uri;

		// check for the results
		if ((data != null) && (data.getData() != null)) {
			uri = data.getData();
		}
		else {
			// otherwise use the most recent image in external storage
			String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };

			Cursor imageCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
					MediaStore.Images.Media._ID + " DESC");
			long id = 0;

			try {
				imageCursor.moveToFirst();
				id = imageCursor.getLong(imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
			}
			finally {
				imageCursor.close();
			}

			uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
		}

		return (uri);
	}

	public int getInteger(int resId) {
		return (getResources().getInteger(resId));
	}

	@SuppressWarnings("deprecation")
	public File getBitmapFromURI(Uri uri, Integer width, Integer height) {
		// Reads the file path from the DATA column, then decodes a scaled copy through
		// ImageRecord.decodeScaledFile.
		Cursor imageCursor = managedQuery(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);

		final int columnIndex = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

		imageCursor.moveToFirst();

		String path = imageCursor.getString(columnIndex);

		System.gc();

		Bitmap bitmap = ImageRecord.decodeScaledFile(path, width, height);

		/*
		 * On Samsung and Sony devices, rotate the image according to its EXIF orientation.
		 */
		if (android.os.Build.MANUFACTURER.equalsIgnoreCase("samsung") || android.os.Build.MANUFACTURER.equalsIgnoreCase("sony")) {
			Matrix matrix = new Matrix();

			try {
				ExifInterface exifReader = new ExifInterface(path);
				int orientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

				// Other orientation values leave the matrix as identity, and createBitmap then
				// makes an unrotated copy.
				switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_180:
						matrix.postRotate(180);

						break;

					case ExifInterface.ORIENTATION_ROTATE_90:
						matrix.postRotate(90);

						break;

					case ExifInterface.ORIENTATION_ROTATE_270:
						matrix.postRotate(270);
				}

				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Uses the external cache when storage is mounted and available, and internal cache
		// otherwise.
		File folder = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && (getExternalCacheDir() != null) ? getExternalCacheDir() : getCacheDir();

		File cachePathFile = null;

		try {
			// The path is URL-decoded, so a file "IMG%201.jpg" is saved as "IMG 1.jpg" under
			// ".resized". mkdir creates only that last folder level.
			cachePathFile = new File(URLDecoder.decode(folder.getPath() + File.separator + ".resized" + File.separator + new File(path).getName(), "UTF-8"));
			cachePathFile.getParentFile().mkdir();

			FileOutputStream fileOutputStream = new FileOutputStream(cachePathFile);

			// Writes JPEG at quality 90, replacing any file with the same name.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);

			fileOutputStream.flush();
			fileOutputStream.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		System.gc();

		return (cachePathFile);
	}

	public void setGlobalWebViewStyle(String globalWebViewStyle) {
		GLOBAL_WEBVIEW_STYLE = globalWebViewStyle;
	}

	@Override
	public void setContentView(int layout) {
		// Goes through the Record-aware overload so the wrapper layout is applied.
		setContentView(null, layout);
	}

	protected void setContentView(Record values, Integer layout) {
		if (this.layout != null) {
			try {
				// A missing layoutParent gives a null parent and a NullPointerException, which is
				// logged.
				super.setContentView(this.layout);
				View.inflate(this, layout, (ViewGroup) findViewById(layoutParent));
			}
			catch (NullPointerException e) {
				Log.e("DalmeriaActivity", "Layout parent not found in layout.");
				e.printStackTrace();
			}
		}
		else {
			super.setContentView(layout);
		}

		if (values != null) {
			// Uses the layout resource id as a view id. If no view has it, applyRecordOnLayout
			// falls back to the whole window.
			applyRecordOnLayout(values, findViewById(layout));
		}
	}

	public boolean resetApplication(boolean refresh) {
		// When another activity holds exit confirmation, sets the static reset flag and
		// revalidates. Non-first activities then finish on resume until the first one resumes.
		if (confirmExitTextSet && !isFirstActivity) {
			resetApplication = true;
			revalidateAll();

			if (refresh) {
				refresh();
			}

			return (true);
		}
		else if (isFirstActivity && refresh) {
			refresh();

			return (true);
		}

		return (false);
	}

	public View prepareField(View view, boolean persistantData, Rule... rules) {
		String fieldName = null;

		// Views without an id have a non-positive id, so they are not persisted.
		if (persistantData && (view.getId() > 0)) {
			fieldName = "sp_input_" + view.getId();
		}

		// Null rules are skipped. Each call appends, so preparing the same view twice adds its
		// rules twice.
		for (Rule rule : rules) {
			if (rule != null) {
				rule.setView(view);
				mValidationRules.add(rule);
			}
		}

		if (fieldName != null) {
			String sharedName = fieldName;

			// The saved value is restored before the listener is added, so restoring does not
			// write it back. After that, every text change is saved.
			if (view instanceof EditText) {
				((EditText) view).setText(getSharedString(fieldName, ""));

				((EditText) view).addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						putShared(sharedName, s.toString());
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
			}
			else if (view instanceof CheckBox) {
				((CheckBox) view).setChecked(getSharedBoolean(fieldName, false));
				((CheckBox) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton button, boolean checked) {
						putShared(sharedName, checked);
					}
				});
			}
		}

		return (view);
	}

	public View prepareField(int id, boolean saveShared, Rule... rules) {
		return (prepareField(findViewById(id), saveShared, rules));
	}

	public boolean validatePreparedInputFields(View... views) {
		for (Rule rule : mValidationRules) {
			// With no views given, every rule is checked. Otherwise only rules bound to one of the
			// views are checked. The first error is shown and stops the check.
			if ((views.length == 0) || Arrays.asList(views).contains(rule.getView())) {
				String error = rule.validates();

				if (error != null) {
					showToast(error, false);

					return (false);
				}
			}
		}

		return (true);
	}

	public Animation animateIn(View view, int animationId) {
		final Animation animation = AnimationUtils.loadAnimation(this, animationId);

		// Animates only a view that is not already visible, but returns the loaded animation in
		// every case.
		if ((view != null) && (view.getVisibility() != View.VISIBLE)) {
			view.setVisibility(View.VISIBLE);
			view.startAnimation(animation);
		}

		return (animation);
	}

	public Animation animateIn(int id, int animationId) {
		return (animateIn(findViewById(id), animationId));
	}

	// Runs only for a visible view and sets it to GONE when the animation ends; otherwise returns
	// null.
	public Animation animateOut(final View view, int animationId) {
		if ((view != null) && (view.getVisibility() == View.VISIBLE)) {
			final Animation animation = AnimationUtils.loadAnimation(this, animationId);

			view.startAnimation(animation);

			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.GONE);
				}
			});

			return (animation);
		}

		return (null);
	}

	public Animation animateOut(int id, int animationId) {
		return (animateOut(findViewById(id), animationId));
	}

	public void link(int id, String linkText, int colour, View.OnClickListener l) {
		// Links made this way are never underlined.
		link(findViewById(id), linkText, colour, false, l);
	}

	public ProgressDialog showCancelableDialog(final AsyncTask<?, ?, ?> task, String text) {
		ProgressDialog dialog = null;

		try {
			dialog = ProgressDialog.show(this, null, text);
			// Back cancels the dialog and then the task, with interruption. Touching outside does
			// not. Returns null if the dialog cannot be shown.
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if ((task != null) && !task.isCancelled()) {
						task.cancel(true);
					}
				}
			});
		}
		catch (Exception e) {
			return (null);
		}

		return (dialog);
	}

	public void showToast(int textId) {
		showToast(textId, false);
	}

	public void showToast(int textId, boolean longtime) {
		String text = getString(textId);

		if (text != null) {
			showToast(text, longtime);
		}
		else {
			Log.e("DalmeriaActivity", "Resource for toast not found.");
		}
	}

	public void showToast(String text) {
		showToast(text, false);
	}

	public void showToast(String text, boolean longDuration) {
		Toast toast = Toast.makeText(context(), text, (longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT));
		// The message is centered only when the toast has a default view with the standard message
		// id.
		TextView msgTextView = toast.getView() == null ? null : (TextView) (toast.getView().findViewById(android.R.id.message));

		if (msgTextView != null) {
			msgTextView.setGravity(Gravity.CENTER);
		}

		toast.show();
	}

	public void showKeyboard(final View view) {
		// Makes the view focusable and focuses it, then asks for the keyboard 200 ms later.
		view.setFocusableInTouchMode(true);
		view.setFocusable(true);
		view.setClickable(true);
		view.requestFocus();

		view.postDelayed(new Runnable() {

			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) context().getSystemService(INPUT_METHOD_SERVICE);

				imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
			}
		}, 200);
	}

	public void showKeyboard(int id) {
		showKeyboard(findViewById(id));
	}

	public void hideKeyboard() {
		((InputMethodManager) context().getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
		// Also sets the window's soft input mode to always hidden, which affects later focus
		// changes too.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Starts a new activity based on the uri passed in parameter
	 * 
	 * @param action
	 *            the intent action
	 * @param url
	 *            the url to be opened
	 * @return true if uri successfully open, or false if we cannot find an activity that can handle that action
	 */
	public boolean triggerIntent(String action, String url) {
		// Null or empty URLs return false. Any exception from startActivity, such as no matching
		// handler, also returns false.
		if ((url == null) || url.equals("")) {
			return (false);
		}

		try {
			startActivity(new Intent(action, Uri.parse(url)));

			return (true);
		}
		catch (Exception e) {
			e.printStackTrace();

			return (false);
		}
	}

	public boolean triggerIntent(String url) {
		return (triggerIntent(Intent.ACTION_VIEW, url));
	}

	public void triggerAction(Class<? extends DalmeriaActivity> activity, String action, Object... arguments) {
		// Goes through the instance actionIntent, so a call targeting this activity's own class is
		// addressed to Dispatcher.
		LogCat.verbose("Started " + activity.toString() + " $ " + action);
		startActivity(actionIntent(activity, action, arguments));
	}

	public void triggerActivity(Class<? extends DalmeriaActivity> activity, Object... arguments) {
		LogCat.verbose("Started " + activity.toString());
		startActivity(actionIntent(activity, null, arguments));
	}

	public View.OnClickListener triggerActionOnClick(final Class<? extends DalmeriaActivity> activity, final String action, final Object... arguments) {
		// The arguments are captured when the listener is created, not when it is clicked.
		return new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				triggerAction(activity, action, arguments);
			}
		};
	}

	public View.OnClickListener triggerActivityOnClick(final Class<? extends DalmeriaActivity> activity, final Object... arguments) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				triggerActivity(activity, arguments);
			}
		};
	}

	public void setSoftKeyboardStateListener(final SoftKeyboardStateListener softKeyboardStateListener) {
		final View view = findViewById(android.R.id.content);

		if (softKeyboardStateListener != null) {
			// Only one listener is kept in the field. Passing null removes the most recent one.
			view.getViewTreeObserver()
					.addOnGlobalLayoutListener(mSoftKeyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

						@Override
						public void onGlobalLayout() {
							try {
								int vDifference = view.getRootView().getHeight() - view.getHeight();

								// Counts the keyboard as shown when content is shorter than the
								// root view by more than a third of it. For example, root 1920 and
								// content 1100 differ by 820, which exceeds 640, so onShow runs.
								if (vDifference > (view.getRootView().getHeight() / 3)) {
									softKeyboardStateListener.onShow();
								}
								else {
									softKeyboardStateListener.onHide();
								}
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
		}
		else {
			view.getViewTreeObserver().removeGlobalOnLayoutListener(mSoftKeyboardLayoutListener);
		}
	}

	public void updateLocale() {
		String locale = Polyglot.getLocale(this);

		if (locale != null) {
			Resources res = context().getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();

			// Lowercasing with Locale.US keeps the result independent of the current default
			// locale. restartAction calls this on every resume that reaches it.
			conf.locale = new Locale(locale.toLowerCase(Locale.US));
			res.updateConfiguration(conf, dm);
		}
	}

	public void showView(int viewId) {
		if (findViewById(viewId) != null) {
			findViewById(viewId).setVisibility(View.VISIBLE);
		}
	}

	public void showView(View view) {
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
	}

	public void hideView(int viewId) {
		if (findViewById(viewId) != null) {
			findViewById(viewId).setVisibility(View.GONE);
		}
	}

	public void hideView(View view) {
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	// Non-static inner class, so each instance needs an enclosing activity. Returning true means
	// the URL was handled.
	public abstract class WebLink {
		public abstract boolean getAction(WebView webview, String url);
	}

	public void linkWeb(int viewId, final WebLink webLink) {
		View view = findViewById(viewId);

		if (view != null) {
			((WebView) view).setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView webview, String url) {
					// Every link tap is intercepted and the WebView does not load it. Unhandled
					// URLs are opened with ACTION_VIEW through triggerIntent.
					if (!webLink.getAction(webview, url)) {
						triggerIntent(url);
					}

					return (true);

				}
			});

		}
	}

	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		// Returns the file path from the DATA column of the first row of the query.
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	public void setKeyboardAction(int id, final int imeOption, final View.OnClickListener onClickListener) {
		setKeyboardAction((EditText) findViewById(id), imeOption, onClickListener);
	}

	public void setKeyboardAction(EditText field, final int imeOption, final View.OnClickListener onClickListener) {
		if (field == null) {
			return;
		}

		// Forces a single-line field with the given IME option.
		field.setImeOptions(imeOption);
		field.setSingleLine();

		if (onClickListener != null) {
			field.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
					// Only the matching IME action fires the listener, which receives the TextView
					// and consumes the event.
					if (actionId == imeOption) {
						onClickListener.onClick(v);

						return true;
					}

					return false;
				}
			});
		}
	}

	public String getAction() {
		// Null for launches made without an action.
		return mAction;
	}
}
