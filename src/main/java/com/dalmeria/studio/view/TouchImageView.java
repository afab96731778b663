/*
 * Keeps one Matrix as the image's only transform. setZoom rebuilds it from scratch as a centred
 * fit multiplied by the zoom. Pinch and double tap post a relative scale about the gesture point,
 * and drags post translations. Every change ends in keepInBounds, which shifts the matrix so the
 * image is centred or covers the view, then hands the matrix to the view. The public scaled flag
 * mirrors mZoom > mMinZoom. It gates dragging and canScrollHorizontally, so a parent only gets
 * swipes at minimum zoom.
 */
package com.dalmeria.studio.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that can be zoomed (pinch or double tap) and, when zoomed, dragged within its bounds.
 * Zoom 1 shows the whole image fitted to the view. A single tap is a click. While not zoomed the
 * image does not scroll, so a parent pager gets the swipes.
 */
public class TouchImageView extends ImageView {

	/**
	 * Target of a double tap from minimum zoom. zoomTo still clamps it, so with a max zoom below
	 * 2.5 a double tap lands on the max.
	 */
	private static final float DOUBLE_TAP_ZOOM = 2.5f;

	/** True while the image is zoomed in above its minimum zoom. */
	public boolean scaled = false;

	/**
	 * Assigned after super(), so a setImageDrawable run from the super constructor reaches setZoom
	 * while this is still null, hence the null check there.
	 */
	private Matrix mMatrix;
	/**
	 * Zoom relative to the fitted size: setZoom multiplies it into the fit scale, and zoomTo
	 * scales the matrix by the ratio of the new value to this one.
	 */
	private float mZoom = 1f;
	/**
	 * zoomTo clamps to these two bounds, but setZoom and the setters take any value unclamped.
	 */
	private float mMinZoom = 1f;
	private float mMaxZoom = 3f;
	private OnZoomChangedListener mOnZoomChangedListener;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public interface OnZoomChangedListener {
		void onZoomChanged(float zoom);
	}

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mMatrix = new Matrix();
		setScaleType(ScaleType.MATRIX);

		// The detector reports the change since its last event, so multiplying the current zoom
		// gives the new absolute one: zoom 1.5 times factor 1.2 gives 1.8.
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomTo(mZoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});

		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			// Confirmed only once no second tap follows, so a double tap never also clicks.
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Toggles: a zoomed image goes back to the minimum, an unzoomed one goes to
				// DOUBLE_TAP_ZOOM, both about the tap point.
				zoomTo(scaled ? mMinZoom : DOUBLE_TAP_ZOOM, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// The distances are old minus new positions, so they are negated to move the image
				// with the finger. At minimum zoom drags are ignored and the image stays put.
				if (scaled) {
					mMatrix.postTranslate(-distanceX, -distanceY);
					keepInBounds();
				}
				return true;
			}
		});

		// With no drawable or size yet this only sets scaled; the matrix is first built from
		// setImageDrawable or onSizeChanged.
		setZoom(mZoom);
	}

	/**
	 * Shows the image at this zoom, centred. Not reported to the listener.
	 */
	public void setZoom(float zoom) {
		// Stored before the guard below, so a zoom set before layout or image is applied once both
		// exist.
		mZoom = zoom;
		scaled = mZoom > mMinZoom;

		Drawable drawable = getDrawable();

		// Returns when there is nothing to fit yet; a non-positive intrinsic size would make the
		// fit scale divide by zero or go negative.
		if (mMatrix == null || drawable == null || getWidth() == 0 || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
			return;

		// Fit scale times zoom: a 1000x500 view and a 2000x2000 image give min(0.5, 0.25) = 0.25,
		// and zoom 2 gives 0.5.
		float scale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight()) * zoom;
		mMatrix.setScale(scale, scale);
		// Centres the scaled image: with the numbers above it is 1000x1000, offset by (0, -250).
		// keepInBounds then leaves it, since it covers the view on both axes.
		mMatrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * scale) / 2, (getHeight() - drawable.getIntrinsicHeight() * scale) / 2);
		keepInBounds();
	}

	public void setMinZoom(float zoom) {
		mMinZoom = zoom;
		// Only refreshes scaled; the current zoom is neither clamped nor re-fitted.
		scaled = mZoom > mMinZoom;
	}

	public void setMaxZoom(float zoom) {
		mMaxZoom = zoom;
	}

	public void setOnZoomChangedListener(OnZoomChangedListener listener) {
		mOnZoomChangedListener = listener;
	}

	/**
	 * A new image is shown whole at the current zoom.
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		// super first, so setZoom sees the new drawable; any pan or pinch offset is discarded.
		super.setImageDrawable(drawable);
		setZoom(mZoom);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The fit depends on the view size, and getWidth is 0 until the first layout, so this is
		// where the first real matrix is built.
		setZoom(mZoom);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors see every event, and returning true keeps the whole gesture in this view.
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		RectF bounds = getImageBounds();

		if (!scaled || bounds == null)
			return false;

		// A negative direction asks whether content lies left of the view. The one pixel of slack
		// stops float rounding at an edge from counting as scrollable.
		return direction < 0 ? bounds.left < -1 : bounds.right > getWidth() + 1;
	}

	/**
	 * Zooms (within the min and max zoom) keeping the point (x, y) in place, and reports the change.
	 */
	private void zoomTo(float zoom, float x, float y) {
		// Clamped first: with max 3, a pinch to 3.6 becomes 3.
		zoom = Math.max(mMinZoom, Math.min(mMaxZoom, zoom));

		// An unchanged zoom, such as pinching further at the max, leaves the matrix alone and is
		// not reported.
		if (getDrawable() == null || zoom == mZoom)
			return;

		// The matrix already holds mZoom, so it scales by the ratio: going from 1 to 2.5 scales by
		// 2.5 about (x, y), keeping that point fixed until keepInBounds shifts it.
		mMatrix.postScale(zoom / mZoom, zoom / mZoom, x, y);
		mZoom = zoom;
		scaled = mZoom > mMinZoom;
		keepInBounds();

		if (mOnZoomChangedListener != null)
			mOnZoomChangedListener.onZoomChanged(mZoom);
	}

	private RectF getImageBounds() {
		Drawable drawable = getDrawable();

		if (drawable == null)
			return null;

		// Maps the drawable's intrinsic rectangle through the matrix. Only scale and translate are
		// applied, so the result is the image's exact rectangle in view coordinates.
		RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		mMatrix.mapRect(bounds);
		return bounds;
	}

	/**
	 * Centres an image smaller than the view and keeps a larger one covering it, then shows it.
	 */
	private void keepInBounds() {
		RectF bounds = getImageBounds();

		if (bounds != null)
			mMatrix.postTranslate(offset(bounds.left, bounds.right, getWidth()), offset(bounds.top, bounds.bottom, getHeight()));

		// Applied even without a drawable, so the view always holds the current matrix.
		setImageMatrix(mMatrix);
	}

	private static float offset(float start, float end, float size) {
		// Image fits on this axis, so it is centred: size 500 with the image at 100..300 gives
		// (500 - 300 - 100) / 2 = 50, moving it to 150..350.
		if (end - start <= size)
			return (size - end - start) / 2;
		// A gap at the start edge: shift back by it.
		if (start > 0)
			return -start;
		// A gap at the end edge: shift forward to close it. An image overlapping both edges
		// returns 0.
		if (end < size)
			return size - end;
		return 0;
	}
}
