package com.dalmeria.studio.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

@SuppressLint({ "NewApi", "ClickableViewAccessibility" })
public class DalmeriaScroll extends ScrollView {

	// The view moved with a parallax effect and the divisor of the scroll offset
	View mChildParallax;
	int mParallaxOffset;

	// Last offset applied on older devices
	int mLastOffset = 0;

	// Whether scrolling is enabled
	private boolean mScrollable = true;

	public interface OnScrollChange {
		public void onScroll(int l, int t, int oldl, int oldt);
	}

	public DalmeriaScroll(Context context) {
		super(context);
	}

	public DalmeriaScroll(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DalmeriaScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollingEnabled(boolean enabled) {
		mScrollable = enabled;
	}

	public boolean isScrollable() {
		return mScrollable;
	}
	
	/**
	 * Create a parallax effect
	 * @param _view The view to displace two times slower
	 */
	public void activateParallax(View _view){
		activateParallax(_view, 2);
	}

	/**
	 * Create a parallax effect
	 * @param _view The view to displace
	 * @param _offset The divisor applied to the scroll offset
	 */
	public void activateParallax(View _view, int _offset){
		mChildParallax = _view;
		// _offset must not be 0, or the division in onScrollChanged throws.
		mParallaxOffset = _offset;
	}

	private OnScrollChange mListener;

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Only one listener is held; setOnScrollChangeListener replaces it.
		if(mListener != null) mListener.onScroll(l, t, oldl, oldt);

		if (mChildParallax != null)
		{
			// Content Parallax
			float translation = t / mParallaxOffset;
			
			// t / mParallaxOffset above is integer division, e.g. t = 7 with divisor 2 gives 3.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mChildParallax.setTranslationY(  translation );
			}else{
		    	// Older devices: move the view by the difference to the last offset
		    	mChildParallax.offsetTopAndBottom((int) (translation - mLastOffset));

		    	mLastOffset = (int) translation;
			}		
		} // end if
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) 
	{
		// Only ACTION_DOWN is blocked; other actions always reach ScrollView.
		if (ev.getAction() != MotionEvent.ACTION_DOWN)
		{
			return super.onTouchEvent(ev);
		}
		if (mScrollable)
		{
			return super.onTouchEvent(ev);
		}
		else
		{
			// Returning false for ACTION_DOWN means this view is not sent the rest of that
			// gesture, so disabled scrolling cannot start a drag.
			return mScrollable;
		}
	}


	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) 
	{
		if (mScrollable)
		{
			return super.onInterceptTouchEvent(ev);
		}
		else
		{
			return false; // no scrolling
		}
	}
	
	public boolean canScroll() 
	{
		// A ScrollView holds one child; before layout both heights are 0, so this returns false.
		View child = getChildAt(0);
		if (child != null) 
		{
			int childHeight = child.getHeight();
			return getHeight() < childHeight;
		}
		return false;
	}
	
	public void setOnScrollChangeListener(OnScrollChange _listener){
        mListener = _listener;
	}
}
