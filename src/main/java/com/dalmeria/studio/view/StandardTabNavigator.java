/*
 * Collects the TextView children of a linear group as tabs and registers them with a
 * LockingHorizontalScrollView, with itself as the controls manager. It does nothing on activation
 * changes and only passes a tab-change listener through to the scroll view.
 */
package com.dalmeria.studio.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class StandardTabNavigator implements LockingHorizontalScrollView.LinearControlsManager
{
    private final Activity               mContext;
    private final ArrayList<View>        mTabs;
    private final LockingHorizontalScrollView mLockingHorizontalScrollView;

    public StandardTabNavigator(Activity activity, View relativeRoot, int scrollViewId, int linearGroupId)
    {
        mContext = activity;
        mLockingHorizontalScrollView = (LockingHorizontalScrollView) mContext.findViewById(scrollViewId);
        mTabs = new ArrayList<View>();

        // The group is looked up under relativeRoot when one is given, otherwise in the whole
        // activity. Only direct children are scanned, and only TextViews become tabs, in child
        // order.
        ViewGroup linearLayoutRoot = (relativeRoot != null) ? (ViewGroup) relativeRoot.findViewById(linearGroupId) : (ViewGroup) mContext.findViewById(linearGroupId);
        for (int i = 0; i < linearLayoutRoot.getChildCount(); i++) {
            if (linearLayoutRoot.getChildAt(i) instanceof TextView) {
                mTabs.add(linearLayoutRoot.getChildAt(i));
            }
        }

        mLockingHorizontalScrollView.setLinearControls(mTabs.toArray(new View[mTabs.size()]), true, this);
    }

    /**
     * Tab changes are reported by the scroll view itself.
     */
    public void setOnTabChangeListener(LockingHorizontalScrollView.OnChangeListener listener) {
        mLockingHorizontalScrollView.setOnChangeListener(listener);
    }

    @Override public void onActive(View v, Integer position) { }
    @Override public void onInactive(View v, Integer position) { }
}
