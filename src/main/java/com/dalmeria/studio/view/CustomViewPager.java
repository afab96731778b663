/*
 * Adds a switch that stops the pager from reacting to touches, so page swiping can be turned off
 * and back on while its children still get the events.
 */
package com.dalmeria.studio.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping between pages can be locked, e.g. while a zoomed page image takes the
 * drags for panning.
 */
public class CustomViewPager extends ViewPager {

	private boolean mFlingEnabled = true;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isFlingEnabled() {
		return mFlingEnabled;
	}

	public void enableFling() {
		mFlingEnabled = true;
	}

	public void disableFling() {
		mFlingEnabled = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// With the switch off, super is not called, so the pager neither intercepts nor tracks the
		// gesture, and the child keeps every event.
		return mFlingEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mFlingEnabled && super.onTouchEvent(event);
	}
}
