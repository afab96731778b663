package com.dalmeria.studio.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.View;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.LogCat;

public class DalmeriaDrawer extends DrawerLayout {

	private Class<? extends DalmeriaActivity> mActivity;
	private Object[] mActivityArguments;
	private int mDefaultGravity;

	
	public interface OnDalmeriaDrawerClosedListener{
		public void onDrawerClosed();
	}
	
	public DalmeriaDrawer(Context context) {
		super(context);
	}

	public DalmeriaDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DalmeriaDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
	/**
	 * Set the default gravity for an DalmeriaDrawer
	 * 
	 * @param _gravity
	 */
	public void setDefaultGravity(int _gravity){
		// Used by open, close and isOpened.
		mDefaultGravity = _gravity;
	}

	/**
	 * Opens an DalmeriaDrawer
	 * @return true on success of open
	 */
	public boolean open() {
		// Opening an already open drawer makes no call and returns false.
		if (isOpened() == false) {
			super.openDrawer(mDefaultGravity);
			return true;
		}
		return false;
	}

	/**
	 * Closes an DalmeriaDrawer
	 * @return true on success of close
	 */
	public boolean close() {
		if (isOpened()) {
			super.closeDrawer(mDefaultGravity);
			return true;
		}
		return false;
	}

	/**
	 * Checks if an DalmeriaDrawer is opened
	 * @return true if open
	 */
	public boolean isOpened() {
		return isDrawerOpen(mDefaultGravity);
	}
	
	/**
	 * Specifically used by methods who call an Activity and automatically close the DalmeriaDrawer
	 * @return a listener that triggers the pending Activity once the drawer is closed
	 * */
	public OnDalmeriaDrawerClosedListener triggerActivityOnClick()
	{
		// Starts the pending activity only after the drawer has finished closing.
		return new OnDalmeriaDrawerClosedListener() {
			@Override
			public void onDrawerClosed() {
				if (mActivity != null)
				{
					((DalmeriaActivity) getContext()).triggerActivity(mActivity, mActivityArguments);
					// Cleared so one closing launches the pending activity at most once.
					mActivity = null;
					mActivityArguments = new Object[0];
				}
			} 
		};
	}
	
	public void setEvent(int _id, final OnClickListener _clickListener, final OnDalmeriaDrawerClosedListener onDrawerClosed){
		// Adapts the simple closed callback; only onDrawerClosed is forwarded.
		setEvent(_id, _clickListener, new DrawerListener() {
			
			@Override
			public void onDrawerStateChanged(int newState) {
				switch (newState) {
					default:
						return;
				}  
			}
			
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				// Logs the slide offset, from 0 when closed to 1 when open, on every frame of the
				// slide.
				LogCat.debug(slideOffset);
			}
			
			@Override
			public void onDrawerOpened(View drawerView) {
			}
			
			@Override
			public void onDrawerClosed(View drawerView) {
				onDrawerClosed.onDrawerClosed();
			}
		});
	}
	
	public void setEvent(int _id, final OnClickListener _clickListener, final DrawerListener _drawerListener){
		// _id is looked up inside this drawer's view tree.
		findViewById(_id).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// _clickListener may be null; the drawer listener is still installed.
				if (_clickListener != null) _clickListener.onClick(v);
				// The drawer keeps one listener, so each click replaces the one set by an earlier
				// click.
				setDrawerListener(_drawerListener);
			}
		});
	}
}
