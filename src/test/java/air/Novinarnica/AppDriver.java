/*
 * Drives the app under Robolectric in the system's place. open turns intents into activity
 * controllers kept in stack, whose last entry is the top. rest is the pump every action ends with:
 * it idles the main looper, opens the intents the app started, and destroys finished activities
 * through closeFinished. It stops once nothing changed for a while and no AsyncTask is active.
 * find, text and clickText look in a showing dialog before the top activity. Intents resolving
 * outside the app are only recorded, and network state is set on the shared ConnectivityManager
 * shadow.
 */
package air.Novinarnica;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the host's part for the app under Robolectric: starts activities from the intents the app
 * sends, keeps them in one back stack (honouring the manifest's noHistory and singleTask), finishes what finishes,
 * and lets background tasks, the main looper and its clock run until the app rests.
 */
public class AppDriver
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Back stack from bottom to top; each controller stays here from open until closeFinished
	 * destroys it.
	 */
	private final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** Intents the app handed to the system (browser, store, share): no activity of ours takes them. */
	public final List<Intent> systemIntents = new ArrayList<>();

	public AppDriver()
	{
		// Every driver starts on Wi-Fi, so a test is online unless it calls network(false).
		network(true);
	}

	/**
	 * Puts the device on Wi-Fi, or takes it off every network. Global reads each network by its type
	 * name, which Robolectric's own network entries lack.
	 */
	public static void network(boolean connected)
	{
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both types are replaced on every call, and only Wi-Fi is ever connected.
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI })
		{
			boolean on = connected && type == ConnectivityManager.TYPE_WIFI;
			NetworkInfo network = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
			// Private field of NetworkInfo that getTypeName returns.
			ReflectionHelpers.setField(network, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
			shadowOf(connectivity).setNetworkInfo(type, network);
		}
	}

	/** Sends the launcher intent, as the home screen does, and runs until the app rests. */
	public Activity launch()
	{
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// open resolves this to the app's launcher activity like any other intent.
		return start(intent);
	}

	/** Starts an activity of the app with the given intent and runs until the app rests. */
	public Activity start(Intent intent)
	{
		open(intent);
		return rest();
	}

	public Activity top()
	{
		// Null once the last activity has been destroyed. Most helpers dereference top() and then
		// fail, but visibleTexts checks for it.
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Presses Back on the top activity. */
	public Activity back()
	{
		top().onBackPressed();
		// If Back finished the activity, the rest pass destroys it; null comes back when it was
		// the last.
		return rest();
	}

	/** Clicks a view of the top activity (or of the showing dialog) and runs until the app rests. */
	public Activity click(int viewId)
	{
		View view = find(viewId);
		if (view == null)
			throw new AssertionError("no view " + app.getResources().getResourceEntryName(viewId) + " on " + top());
		view.performClick();
		return rest();
	}

	/** Clicks the visible text (or the clickable view holding it, such as a grid tile) and runs until the app rests. */
	public Activity clickText(String text)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A showing dialog is searched first, so a text on both the dialog and the screen behind
		// it resolves to the dialog's.
		View view = dialog != null && dialog.isShowing() ? findText(dialog.getWindow().getDecorView(), text) : null;
		if (view == null)
			view = findText(top().getWindow().getDecorView(), text);
		if (view == null)
			throw new AssertionError("no text \"" + text + "\" on " + top());
		// Climbs to the nearest clickable ancestor. With none, the root is clicked anyway.
		while (!view.isClickable() && view.getParent() instanceof View)
			view = (View) view.getParent();
		view.performClick();
		return rest();
	}

	private static View findText(View view, String text)
	{
		// Hidden subtrees are skipped. The search is depth first in child order, and the first
		// match wins; only the view's text is trimmed, not the argument.
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Picks the entry at this position of a spinner after a touch on the screen, as a user does, and runs until the app rests. */
	public Activity select(int spinnerId, int position)
	{
		// The activity sees a touch before the selection changes, in the order a user's pick
		// produces.
		top().onUserInteraction();
		((android.widget.AdapterView<?>) find(spinnerId)).setSelection(position);
		return rest();
	}

	/** The view with this id in the showing dialog, else in the top activity. */
	public View find(int viewId)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the latest dialog is checked, and only when it is showing and holds the id;
		// otherwise the top activity answers, possibly with null.
		if (dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null)
			return dialog.findViewById(viewId);
		return top().findViewById(viewId);
	}

	/** The text of a text view (or field) found as find does. */
	public String text(int viewId)
	{
		// Throws ClassCastException when the view is not a TextView.
		return ((TextView) find(viewId)).getText().toString();
	}

	/** Types into a field found as find does. */
	public void type(int viewId, String text)
	{
		((TextView) find(viewId)).setText(text);
	}

	/**
	 * Runs the main looper, moving its clock with real time, while background tasks work or the app
	 * starts or finishes activities; returns the top activity once nothing happened for a while.
	 */
	public Activity rest()
	{
		long quietSince = System.currentTimeMillis();
		// A 400 ms quiet window in wall time. Any change or active task restarts it, so rest takes
		// at least 400 ms after the last change.
		while (System.currentTimeMillis() - quietSince < 400)
		{
			// Moves the main looper's clock 20 ms and runs what came due, so delayed posts advance
			// with real time. Results that background threads post are picked up on later passes.
			shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
			boolean changed = false;
			Intent next;
			// Drains every intent started so far; one started by a newly opened activity is picked
			// up here or on the next pass.
			while ((next = shadowOf(app).getNextStartedActivity()) != null)
			{
				open(next);
				changed = true;
			}
			changed |= closeFinished();
			// Background AsyncTasks keep the window open even when no screen changed.
			if (changed || ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0)
				quietSince = System.currentTimeMillis();
			try
			{
				// Gives background threads real time to progress between passes.
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		}
		return top();
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent)
	{
		// Intents that resolve to no activity, or to another package's, are recorded and never
		// started.
		ActivityInfo info = intent.resolveActivityInfo(app.getPackageManager(), PackageManager.GET_META_DATA);
		if (info == null || !info.packageName.equals(app.getPackageName()))
		{
			systemIntents.add(intent);
			return;
		}
		Class<? extends Activity> type;
		try
		{
			// Loads the activity class by its manifest name, so it must be on the test classpath.
			type = (Class<? extends Activity>) Class.forName(info.name);
		}
		catch (ClassNotFoundException e)
		{
			throw new RuntimeException(e);
		}
		// singleTask: an open instance takes the intent, and the screens above it close
		if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK)
			for (int i = 0; i < stack.size(); i++)
				if (stack.get(i).get().getClass() == type && !stack.get(i).get().isFinishing())
				{
					// Screens above are only marked finished; closeFinished destroys them and
					// resumes this one on the next rest pass.
					for (int above = i + 1; above < stack.size(); above++)
						stack.get(above).get().finish();
					stack.get(i).newIntent(intent);
					return;
				}
		// The current top, if any, which the new activity covers.
		ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		// A finishing top is left alone; closeFinished handles it.
		if (below != null && !below.get().isFinishing())
		{
			below.pause();
			// A noHistory screen finishes as soon as another one opens above it.
			if ((activityInfo(below.get()).flags & ActivityInfo.FLAG_NO_HISTORY) != 0)
				below.get().finish();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		stack.add(controller);
		// Pause the old top, set up the new one up to resumed, then stop the old top: the order
		// the system uses.
		controller.setup();
		// A below that was just finished for noHistory is not stopped here but left for
		// closeFinished.
		if (below != null && !below.get().isFinishing())
			below.stop();
	}

	/** Destroys finished activities and resumes the one that comes back on top. */
	private boolean closeFinished()
	{
		boolean changed = false;
		// Walks from the top down, so removing an entry never shifts the indices still to visit.
		for (int i = stack.size() - 1; i >= 0; i--)
		{
			ActivityController<? extends Activity> controller = stack.get(i);
			if (!controller.get().isFinishing())
				continue;
			boolean wasTop = i == stack.size() - 1;
			stack.remove(i);
			controller.pause().stop().destroy();
			changed = true;
			// Only when the removed one was the top is the new top brought back, and only if it is
			// not finishing itself. Example: finishing B and C above A destroys C, skips B
			// (finishing), destroys B, then restarts and resumes A.
			if (wasTop && !stack.isEmpty() && !top().isFinishing())
				stack.get(stack.size() - 1).restart().resume();
		}
		return changed;
	}

	private ActivityInfo activityInfo(Activity activity)
	{
		try
		{
			// Flags 0 suffice here; the caller only reads ActivityInfo.flags for noHistory.
			return app.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Whether the view shows whole within the screen's width, where a user can see and tap it. */
	public boolean onScreen(int viewId)
	{
		View view = find(viewId);
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		// Checks only the horizontal extent against the display width: a view starting left of 0
		// or ending past the width is off screen. Vertical position is not checked.
		return view.isShown() && at[0] >= 0 && at[0] + view.getWidth() <= app.getResources().getDisplayMetrics().widthPixels;
	}

	/** The texts a user sees: the top activity's visible text views, then those of a showing dialog. */
	public List<String> visibleTexts()
	{
		List<String> texts = new ArrayList<>();
		// Guarded, so this works after the last activity has closed.
		if (top() != null)
			collectTexts(top().getWindow().getDecorView(), texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			collectTexts(dialog.getWindow().getDecorView(), texts);
		return texts;
	}

	/** Whether a visible text view shows exactly this text. */
	public boolean shows(String text)
	{
		return visibleTexts().contains(text);
	}

	public boolean shows(int stringId)
	{
		return shows(app.getString(stringId));
	}

	private static void collectTexts(View view, List<String> texts)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
		{
			// Texts are trimmed, and empty ones are dropped. Activity texts come before dialog
			// texts, each depth first.
			String text = ((TextView) view).getText().toString().trim();
			if (!text.isEmpty())
				texts.add(text);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}

	/** Draws the top activity's window into a PNG file (needs Robolectric's native graphics). */
	public void screenshot(File file) throws Exception
	{
		View root = top().getWindow().getDecorView();
		// Width 0 means the window was never laid out, so it is measured and laid out at the
		// display size first.
		if (root.getWidth() == 0)
		{
			android.util.DisplayMetrics metrics = app.getResources().getDisplayMetrics();
			root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Makes the parent folders; the result of mkdirs is not checked.
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
