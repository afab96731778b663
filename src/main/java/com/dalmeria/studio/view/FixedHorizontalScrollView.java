package com.dalmeria.studio.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.dalmeria.studio.data.ImageRecord;

/**
 * Simple HorizontalScrollView extension which is used to align child views with the screen. 
 * The child views will be measured as full screen wide.
 */
public class FixedHorizontalScrollView extends HorizontalScrollView
{
	/**
	 * Cached first child; the width is passed to it so its children are measured one screen wide.
	 */
	WideLinearLayout mWide = null;
	/**
	 * Stays 0 until the first measure pass; setPosition does nothing while it is 0.
	 */
	int mScreenWidth = 0;
	
	public FixedHorizontalScrollView(Context context)
	{
		super(context);
	}

	public FixedHorizontalScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Keep track of the screen width, measured once
		if (mScreenWidth == 0)
		{
			// Read only on the first measure pass; later passes, including after a size change,
			// reuse this value.
			mScreenWidth = ImageRecord.getScreenWidth(getContext());
			if (this.getChildCount() > 0)
			{
				if (mWide == null && getChildAt(0) != null && getChildAt(0) instanceof WideLinearLayout)
				{
					mWide = (WideLinearLayout) getChildAt(0);
				}
				// The width must reach the layout before super.onMeasure below, which measures
				// that child.
				mWide.setScreenWidth(mScreenWidth);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/*
	 * Disable both scrollable features
	 * Scrolling only contains scripted behavior
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Never intercepts and never consumes touches, so the user cannot drag; only setPosition
		// moves the content.
		return false; // no scrolling
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		return false; // no touch
	}

	/**
	 * Moves focus to the content view and scrolls smoothly to a section
	 * @param _position
	 * 		the position to set
	 */
	public void setPosition(int _position)
	{
		// Hide keyboard first
		View view = ((Activity) getContext()).findViewById(android.R.id.content);
		// Giving the content root focus takes it away from any focused text field.
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();

		setPosition(_position, true); // Scroll smoothly. 
	}

	/**
	 * Sets the scroller to a section
	 * @param _position
	 * 		the next position 
	 * 		should be between 0 and pages.size()
	 * @param _doAnimate
	 * 		scroll smoothly when true
	 */
	public void setPosition(int _position, boolean _doAnimate)
	{
		if (mScreenWidth > 0)
		{
			
			if (_doAnimate)
			{
				// Each page is one screen wide, e.g. position 2 on a 1080 px screen scrolls to x =
				// 2160.
				smoothScrollTo(_position * mScreenWidth, 0);
			}
			else
			{
				scrollTo(_position * mScreenWidth, 0);
			}
		}
	}
	
	public void appendView(View _view)
	{
		// Resolves the first child lazily when appendView runs before the first measure.
		if (mWide == null && getChildAt(0) != null)
		{
			mWide = (WideLinearLayout) getChildAt(0);
		}
		mWide.addView(_view);
	}
	
	public void setViewAt(Integer position, View _view)
	{
		if (mWide == null && getChildAt(0) != null)
		{
			mWide = (WideLinearLayout) getChildAt(0);
		}
		// position is the child index inside the wide layout, not a scroll page.
		mWide.addView(_view, position);
	}

	/**
	 * Calculate which page we are on by dividing the horizontal scroll offset by the width of the screen.
	 * 
	 * @return the current location as integer, rounded. 
	 */
	public int getPosition()
	{
		// Rounds to the nearest page, e.g. offset 1700 on a 1080 px screen gives 1.57, so 2.
		return Math.round((float) computeHorizontalScrollOffset() / mScreenWidth);
	}
}
