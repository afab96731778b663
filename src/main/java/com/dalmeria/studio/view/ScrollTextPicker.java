/*
 * Implements a vertical text picker: a layout that holds a custom view drawing three labels around
 * a fractional scroll position, plus an optional overlay stacked on top of it. setResources gives
 * the inner view its values and labels and is the only place that adds the inner view to the
 * layout. Dragging changes the position by one option per third of the view's height. Releasing
 * snaps the position to the nearest option and sends that option's value to the listener.
 */
package com.dalmeria.studio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ScrollTextPicker extends RelativeLayout
{

    /**
     * Created by every constructor, but attached only when buildLayout runs.
     */
    private final ScrollTextPickerInner mPicker;
    private TextView mOverlay;
    /**
     * Read by the inner view on each touch release; when it is null, no one is notified.
     */
    OnChangeListener mListener;

    public ScrollTextPicker(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mPicker = new ScrollTextPickerInner(context);
    }

    public ScrollTextPicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mPicker = new ScrollTextPickerInner(context);
    }

    public ScrollTextPicker(Context context)
    {
        super(context);
        mPicker = new ScrollTextPickerInner(context);
    }


    public String getSelectedOption()
    {
        return mPicker.getSelectedOption();
    }

    /**
     * Values are returned by getSelectedOption and labels are drawn, paired by index, so values
     * needs at least as many entries as labels. The overlay is a background resource id, and null
     * removes the overlay. Each call rebuilds the children and returns this for chaining.
     */
    public ScrollTextPicker setResources(String[] values, String[] labels, Integer overlayBackground)
    {
        mPicker.setOptions(values, labels);
        if (overlayBackground != null) {
            mOverlay = new TextView(getContext());
            mOverlay.setBackgroundResource(overlayBackground);
        } else {
            mOverlay = null;
        }

        buildLayout();

        return this;
    }

    public void setOnChangeListener(OnChangeListener listener) {
        mListener = listener;
    }

    private void buildLayout()
    {
        // Clearing first lets setResources run more than once, because addView throws for a view
        // that already has a parent.
        removeAllViews();

        addView(mPicker);

        // Added after the picker so the overlay draws above it, filling this layout.
        if (mOverlay != null) {
            addView(mOverlay);
            mOverlay.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
    }

    private class ScrollTextPickerInner extends View
    {
        private final Paint mTextPaint;
        private String[]    mValues;
        private String[]    mLabels;
        private float x;
        private final float[] y;
        private float       optionHeight;
        /**
         * Fractional index into the labels: 0 is the first option, and 1.5 lies halfway between
         * the second and third.
         */
        private float       position;
        private float       mOriginalPosition;
        /**
         * Screen y of the touch-down, in pixels, that later moves are measured from.
         */
        private int         mFlingStart;
        private final float mTextSize;

        public ScrollTextPickerInner(Context context) {
            super(context);
            mTextSize = 13f;
            y = new float[3];
            position = 0f;
            mOriginalPosition = 0f;
            mTextPaint = new Paint();
            init(context);
        }

        public void setOptions(String[] values, String[] labels)
        {
            mValues = values;
            mLabels = labels;
            // A shorter list keeps the position within its options.
            position = Math.min(position, labels.length - 1);
        }

        public String getSelectedOption() {
            // Rounds to the nearest option, so 1.4 gives index 1 and 1.5 gives 2. This is the same
            // index that onDraw draws in the middle.
            return mValues[(int) Math.floor(position + .5)];
        }

        private void init(Context context)
        {
            mTextPaint.setColor(Color.parseColor("#262626"));
            mTextPaint.setAntiAlias(true);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

            float scale = context.getResources().getDisplayMetrics().density;
            // The 13 is scaled by screen density, so the text keeps the same physical size on
            // every display.
            mTextPaint.setTextSize(mTextSize * scale);

            this.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            //The nearest whole option to position is the 'base' option that is drawn
            //in the middle, with its neighbours above and below.
            //------------------------
            //'percent' is the distance of position from that base option, scaled by
            //optionHeight, and shifts all three options vertically while scrolling.
            double halfPosition = position + .5f;
            int basePosition = (int) Math.floor(halfPosition);
            // With optionHeight 40 and position 2.3, the base is 2 and percent is 12, so every
            // label moves 12px up. With position 2.6, the base is 3 and percent is -16, so every
            // label moves 16px down.
            int percent = (int) ((position - (int) Math.floor(halfPosition)) * optionHeight);

            // Past either end of the list an empty string is drawn, leaving that slot blank.
            String[] options = new String[] {
                    (basePosition > 0 ? mLabels[basePosition - 1] : ""),
                    mLabels[basePosition],
                    (basePosition < mLabels.length - 1 ? mLabels[basePosition + 1] : "")
            };

            int height = getHeight();
            // Derived from the current height with integer division, and also used by onTouchEvent
            // to turn drag pixels into options.
            optionHeight = height / 3;
            x = getWidth() / 2;
            // Middle baseline, with the neighbours one optionHeight above and below it.
            y[1] = (height / 2) + 11;
            y[0] = y[1] - optionHeight;
            y[2] = y[1] + optionHeight;

            canvas.drawText(options[0], x, y[0] - percent, mTextPaint);
            canvas.drawText(options[1], x, y[1] - percent, mTextPaint);
            canvas.drawText(options[2], x, y[2] - percent, mTextPaint);

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }


        @Override
        public boolean onTouchEvent(MotionEvent event)
        {

            switch (event.getAction())
            {
                //Store the starting point of the 'fling' start
                case MotionEvent.ACTION_DOWN:
                {
                    // Takes a snapshot so that each move is computed from the gesture's start
                    // rather than added up step by step.
                    mOriginalPosition = position;
                    mFlingStart = (int) event.getY();
                    break;
                }

                //Round to the nearest option to 'select', also when a parent takes over the drag
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                {
                    // Math.round sends 1.5 to 2 and 1.4 to 1, matching getSelectedOption.
                    position = Math.round(position);
                    if (mListener != null) {
                        mListener.onChange(getSelectedOption());
                    }
                    break;
                }

                //Controls the scrolling up and down the option list.
                case MotionEvent.ACTION_MOVE:
                {
                    // Dragging down lowers the position. From 1, with optionHeight 40, a 60px drag
                    // down gives -0.5, which is then clamped to 0.
                    position = mOriginalPosition - ((event.getY() - mFlingStart) / optionHeight);

                    //Clamp the position to the index of the start of the option list.
                    if (position < 0) {
                        position = 0;
                    }
                    //Clamp the position to the index of the end of the option list.
                    else if (position > mLabels.length - 1) {
                        position = mLabels.length - 1;
                    }
                    break;
                }
            }

            // Redraws after every event. Returning true keeps the view receiving the rest of the
            // gesture after ACTION_DOWN.
            invalidate();
            return true;
        }

    }

    public interface OnChangeListener {
        public void onChange(String option);
    }

}
