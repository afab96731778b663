/*
 * Shows every adapter item in one horizontally scrolling row. A data change only sets a flag and
 * requests layout; onLayout then rebuilds all children from the adapter, places them left to right
 * at full height and records the total width, which the clamping scrollTo uses as its bound. Every
 * touch goes first to a gesture detector: drags scroll and switch on interception so children stop
 * getting the gesture, and taps are mapped to the child under them.
 */
package com.dalmeria.studio.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A plain list laid out in one row: every item of the adapter is a child, side by side at the
 * view's height, dragged sideways to scroll. A tap on an item goes to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	private boolean mDataChanged = false;
	private boolean mScrolling = false;
	private int mContentWidth = 0;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	private final GestureDetector mGestureDetector;

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				mScrolling = true;
				// distanceX is the previous x minus the current x, so moving the finger left gives
				// a positive distance and scrolls further into the content.
				scrollTo(getScrollX() + (int) distanceX);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);

					// Child bounds are in content coordinates, so the scroll offset is added to
					// the tap x; e.g. with 300 scrolled, a tap at x 50 picks the child spanning
					// 350. The child index equals the adapter position, since children are added
					// in adapter order.
					if (e.getX() + getScrollX() >= child.getLeft() && e.getX() + getScrollX() < child.getRight())
						return performItemClick(child, i, mAdapter.getItemId(i));
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);

		mAdapter = adapter;

		if (mAdapter != null)
			mAdapter.registerDataSetObserver(mObserver);

		// Forces a rebuild for the new adapter even if it never notifies, and clears the old items
		// when the adapter is null.
		mObserver.onChanged();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/**
	 * Scrolls the item at this position to the left edge.
	 */
	@Override
	public void setSelection(int position) {
		if (position >= 0 && position < getChildCount())
			scrollTo(getChildAt(position).getLeft());
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (mDataChanged) {
			mDataChanged = false;
			removeAllViewsInLayout();

			for (int i = 0; mAdapter != null && i < mAdapter.getCount(); i++) {
				// No view is reused: every item is created anew, all at once, on each rebuild.
				View child = mAdapter.getView(i, null, this);
				LayoutParams params = child.getLayoutParams();
				addViewInLayout(child, -1, params != null ? params : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT), true);
			}
		}

		int x = 0;
		int height = bottom - top;

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Width is unspecified, so each item takes its own width, while height is forced to
			// the list's height.
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			child.layout(x, 0, x + child.getMeasuredWidth(), height);
			x += child.getMeasuredWidth();
		}

		mContentWidth = x;
		// Reapplies the clamp, since the content may now be narrower than the current scroll.
		scrollTo(getScrollX());
	}

	private void scrollTo(int x) {
		// Example: content 900 wide in a 400-wide view allows 0 to 500, so -30 gives 0 and 700
		// gives 500; content narrower than the view always gives 0.
		scrollTo(Math.max(0, Math.min(x, mContentWidth - getWidth())), 0);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Each new gesture starts without interception, so a tap can reach the child under it.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
			mScrolling = false;

		mGestureDetector.onTouchEvent(event);
		super.dispatchTouchEvent(event);
		// Returning true keeps the rest of the gesture coming here even when no child takes it.
		return true;
	}

	/**
	 * A drag scrolls the list rather than acting on the item under it.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Once a drag has started, later events are intercepted and the child under the finger
		// gets a cancel.
		return mScrolling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
}
