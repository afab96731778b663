package com.dalmeria.studio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.DalmeriaFragment;

/**
 * Create a connection between the field of view and the screen flow
 * Used to display a graphic, container or overview
 * The tag holds the class name of the fragment to attach
 * 
 * @example
 * <view class="fragmentView" tag="data.game" id="GameFragment" />
 */
public class FragmentLayout extends FrameLayout
{
	DalmeriaFragment<?> mAttachedFragment;
	Object[] mData = null;
	
	public FragmentLayout(Context context) {
		super(context);
	}

	public FragmentLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FragmentLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Registers only with an DalmeriaActivity; onReady casts the context to one regardless.
		if (getContext() instanceof DalmeriaActivity)
		{
			((DalmeriaActivity) getContext()).addFragmentLayout(this);
		}
	}
	
	public void onReady() {
		// The fragment is built once; later onReady calls leave it unchanged.
		if (mAttachedFragment == null)
		{
			try
			{
				// The tag must be a fully qualified class name with a public no-argument
				// constructor.
				mAttachedFragment = (com.dalmeria.studio.DalmeriaFragment<?>) Class.forName(getTag().toString()).newInstance();
				// Data reaches the fragment only if setData ran before onReady.
				if (mData != null)
				{
					mAttachedFragment.setData(mData);
				}
				((DalmeriaActivity) getContext()).inflateFragment(mAttachedFragment, getId());
			}
			catch (Exception e)
			{
				// Errors are only printed; if creation failed, mAttachedFragment stays null and
				// the next onReady tries again.
				e.printStackTrace();
			}
		}
	}
	
	public  DalmeriaFragment<?> getFragment()
	{
		return mAttachedFragment;
	}

	public void setData(Object... data)
	{
		mData = data;
	}

}
