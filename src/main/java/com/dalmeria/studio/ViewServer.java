/*
 * STAND-IN. The real ViewServer serves the view hierarchy of the app's windows to a desktop
 * viewer tool, which nothing here provides. This plain replacement only keeps the windows it is
 * given (DalmeriaActivity registers them when the manifest debug level is 6 or more).
 */
package com.dalmeria.studio;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

/**
 * Keeps the windows it is given in a list and remembers the focused one; it displays nothing
 * itself.
 */
public class ViewServer {

	private static ViewServer sServer;

	private final ArrayList<Activity> mWindows = new ArrayList<Activity>();
	private Activity mFocusedWindow;

	/**
	 * One shared instance made on the first call; the context is not used.
	 */
	public static synchronized ViewServer get(Context context) {
		if (sServer == null)
			sServer = new ViewServer();

		return sServer;
	}

	public void addWindow(Activity activity) {
		mWindows.add(activity);
	}

	/**
	 * Removing the focused window also clears the focus, so no removed activity stays referenced
	 * here.
	 */
	public void removeWindow(Activity activity) {
		mWindows.remove(activity);

		if (mFocusedWindow == activity)
			mFocusedWindow = null;
	}

	public void setFocusedWindow(Activity activity) {
		mFocusedWindow = activity;
	}
}
