/*
 * Fills a CustomViewPager with fragments built from a RecordSet. The constructor makes itself the
 * pager's adapter and takes the offscreen limit from the overridable setOffscreenPageLimit. It
 * also forwards page events to overridable hooks and finally calls onSetAdapter. Subclasses must
 * supply getFragment and onPageChanged.
 */
package com.dalmeria.studio;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.view.CustomPagerAdapter;
import com.dalmeria.studio.view.CustomViewPager;

public abstract class ViewPagerAdapter extends CustomPagerAdapter {
	protected CustomViewPager mPager;
	private final RecordSet mData;
	private final int mSize;

	public CustomViewPager getPager(){
		return mPager;
	}
	
	public ViewPagerAdapter(DalmeriaActivity activity, int resourcePager, RecordSet data) {
		// The pager is found by its resource id in the activity, and the size is data.size().
		this(activity.getSupportFragmentManager(), activity, (CustomViewPager) activity.findViewById(resourcePager), data, data.size());
	}
	
	public ViewPagerAdapter(FragmentManager fragmentManager, DalmeriaActivity activity, int resourcePager, RecordSet data) {
		this(fragmentManager, activity, (CustomViewPager) activity.findViewById(resourcePager), data, data.size());
	}
	
	/**
	 * mData and mSize are assigned before setAdapter, so getCount and getItem already see them.
	 * setOffscreenPageLimit and onSetAdapter are called from this constructor, so overrides run
	 * before the subclass's own fields are initialized.
	 */
	public ViewPagerAdapter(FragmentManager fragmentManager, DalmeriaActivity activity, CustomViewPager pager, RecordSet data, int size) {
		super(fragmentManager);
		mData = data;
		mSize = size;
		mPager = pager;
		mPager.setAdapter(this);
		mPager.setHorizontalScrollBarEnabled(true);
		mPager.setOffscreenPageLimit(setOffscreenPageLimit());
		mPager.setOnPageChangeListener(new CustomViewPager.OnPageChangeListener() {
		
			@Override
			public void onPageSelected(int position) {
				// onPageChanged receives the size fixed at construction, not a fresh getCount.
				onPageChanged(position, mSize);
			}
		
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				onPageScrolle(position, positionOffset, positionOffsetPixels, mPager);
			}
		
			@Override
			public void onPageScrollStateChanged(int state) {
				onPageScrollState(state);
			}
		});
		onSetAdapter(data, mSize);
	}

	@Override
	public Fragment getItem(int position){
		// Each fragment comes from getFragment and is then passed to onGetItem before the pager
		// gets it.
		Fragment fragment = getFragment(mData, position);
		onGetItem(fragment, position);
		return fragment;
	}

	@Override
	public int getCount() {
		return setSize();
	}

	public int setSize() {
		// A negative size is reported as 0: -3 gives 0.
		return mSize > 0 ? mSize : 0;
	}

	public int setOffscreenPageLimit() {
		return 1;
	}

	public int getCurrentPosition() {
		return mPager.getCurrentItem();
	}

	public void onSetAdapter(RecordSet data, int size){}
	public void onGetItem(Fragment fragment, int position){}
	public abstract Fragment getFragment(RecordSet data, int position);
	public abstract void onPageChanged(int position, int itemCount);
	public void onPageScrolle(int position, float positionOffset, int positionOffsetPixels, CustomViewPager pager){}
	public void onPageScrollState(int state){}

}
