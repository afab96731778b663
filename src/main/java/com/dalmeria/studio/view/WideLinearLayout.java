/*
 * Lays out children in a row and stretches some of them to the parent's measured width. The view's
 * tag, read once at construction, gives the index of the first child to stretch.
 */
package com.dalmeria.studio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class WideLinearLayout extends LinearLayout
{

    private int mScreenWidth = 0;
    private int mMode = 0;
    private Object mTag = null;

    public WideLinearLayout(Context context)
    {
        super(context);
        mTag = getTag();
    }




    public WideLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mTag = getTag();
    }




    public void setScreenWidth(int screenWidth)
    {
        mScreenWidth = screenWidth;
    }




    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int i = getChildCount();
        // The row orientation is forced on every measure, whatever the constructor or layout set.
        setOrientation(LinearLayout.HORIZONTAL);

        if (mTag != null) {
            try {
                // A tag that is not a number leaves mMode unchanged, at 0 unless an earlier parse
                // set it. With tag "1", every child except the first is widened.
                mMode = Integer.parseInt(mTag.toString());
            } catch (Exception e) {}
        }

        // Children from index mMode on are stretched to the parent's width
        for (int j = mMode; j < i; j++) {
            getChildAt(j).getLayoutParams().width = ((View) getParent()).getMeasuredWidth();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
