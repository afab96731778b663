/*
 * Turns a HorizontalScrollView into a pager that snaps to whole pages one screen wide, all held in
 * a single WideLinearLayout child. Touches go through a GestureDetector: onScroll fixes each
 * gesture to one axis, onFling picks and snaps to a target page, and onTouchEvent snaps on release
 * when no fling ran in the last 100 ms. With an EndListener set, pages are created on demand near
 * the current one, optionally framed by start and end preloader views, and onLayout restores
 * curentPage after each layout. Flings, scrollLeft/scrollRight and setPosition report the new page
 * through OnChangeListener and refreshControls. Positions depend on the width recorded by the
 * first onMeasure, so earlier setPosition calls are deferred to onLayout.
 */
package com.dalmeria.studio.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

public class LockingHorizontalScrollView extends HorizontalScrollView {

    public final int BACKWARD = -1;
    public final int FORWARD = 1;
    public static final int CLICK = 0;

    private static final String TAG = "LockingHorizontalScrollView";
    /**
     * Page last snapped to. -1 means none yet, and onLayout then replaces it with the first page
     * after the start preloader and the prescrolled pages.
     */
    int  curentPage = -1;
    /**
     * The curentPage value onLayout last applied. A mismatch makes the next layout call
     * setPosition.
     */
    private int prevCurentPage = -1;
    private LinearControlsManager linearControlsManager;
    private View[] linearControls;
    /**
     * Created by setEndListener. It records only the preloader markers, not the pages themselves.
     */
    public RecordSet scrolls;
    protected void init(Context context) {
        // The constructors run before any child is added, so getChildAt(0) is null here and the
        // methods below resolve wide lazily.
        mGestureDetector = new GestureDetector(context, new GestureListener());
        wide = (WideLinearLayout)getChildAt(0);
    }
    /**
     * When positive, setEndListener copies this into both beforePrescrolls and afterPrescrolls.
     */
    public int prescrolls = 0;
    public int beforePrescrolls=0;
    public int afterPrescrolls=0;
    public int middlePrescrolls = 0;
    /**
     * Upper bound on page count used by the end checks. The default MAX_VALUE keeps those checks
     * from ever firing until it is set.
     */
    public int sizeOfscrolls = Integer.MAX_VALUE;
    private View prevPreloader,nextPreloader;
    public LockingHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public LockingHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LockingHorizontalScrollView(Context context) {
        super(context);
        init(context);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    /**
     * When false, both touch handlers return false at once, so the gesture detector never sees the
     * events.
     */
    public void setScrollable(Boolean b){
        mScrollable=b;
    }
    /**
     * Fired once, from the first layout, and only when no EndListener is set.
     */
    public interface AfterScrollsListener {
        public void onAfterScrollsLoaded(LockingHorizontalScrollView view);
    }
    /**
     * setNewView must return the page to insert at the given child index. The preloader getters
     * are called once, in setEndListener, and a null return means no preloader at that end.
     */
    public interface EndListener {
        public View setNewView(Integer position,Integer dirrection);
        public View setPrevPreloader();
        public View setNextPreloader();
    };
    private AfterScrollsListener afterScrollsListener = null;
    public void setAfterScrollsListener(AfterScrollsListener listener){
        afterScrollsListener=listener;
    }

    public interface OnChangeListener {
        public void onChange(LockingHorizontalScrollView v, Integer curentPage,Integer direction);
    }
    public interface LinearControlsManager {
        public void onActive(View view, Integer index);
        public void onInactive(View view, Integer index);
    }
    private EndListener endListener = null;
    public WideLinearLayout wide = null;
    private OnChangeListener onChangeListener = null;

    public OnChangeListener getOnChangeListener() {
        return onChangeListener;
    }

    private ScrollingListener mScrollingListener = null;

    public View getElementAt(int index) {
        if(wide!=null)
            return wide.getChildAt(index);
        return null;
    }
    @Override
    public void removeViewAt(int index) {
        if(wide==null && this.getChildAt(0)!=null){
            wide=(WideLinearLayout)this.getChildAt(0);
        }
        wide.removeViewAt(index);
    }
    public void clearAll(){
        if(wide==null && this.getChildAt(0)!=null){
            wide=(WideLinearLayout)this.getChildAt(0);
        }
        wide.removeAllViews();
    }
    /**
     * The child count includes any preloader views, so with an end preloader present this is true
     * only on the preloader itself.
     */
    public boolean isLast() {
        return this.getPosition()==(wide.getChildCount())-1;
    }
    public boolean isFirst() {
        return this.getPosition()==0;
    }
    private ScrollChangedListener mListener;
    public interface ScrollChangedListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    public void appendView(View view) {
        if(wide==null && this.getChildAt(0)!=null){
            wide=(WideLinearLayout)this.getChildAt(0);
        }
        wide.addView(view);
    }
    public void setViewAt(Integer where,View view) {
        if(wide==null && this.getChildAt(0)!=null){
            wide=(WideLinearLayout)this.getChildAt(0);
        }
        wide.addView(view, where);
    }
    public void setOnScrollChangedListener(ScrollChangedListener l) {
        mListener = l;
    }

    boolean mScrollingHorizontally = false;
    boolean mScrollingVertically = false;

    int mScreenWidth=0;

    public void setOnChangeListener(OnChangeListener changeListener) {
        onChangeListener = changeListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the first measure sets the page width, which is kept from then on and passed to the
        // WideLinearLayout.
        if(mScreenWidth==0) {
            mScreenWidth = MeasureSpec.getSize(widthMeasureSpec);
            if (getChildCount() > 0) {
                if(wide==null && this.getChildAt(0)!=null && this.getChildAt(0) instanceof WideLinearLayout)
                    wide=(WideLinearLayout)this.getChildAt(0);
                wide.setScreenWidth(mScreenWidth);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Applies a position requested before the width was known. For example, setPosition(3)
        // before measuring stores 3, and the first layout scrolls to 3 × width and clears it.
        if (mScheduledPosition != -1) {
            setPosition(mScheduledPosition);
            mScheduledPosition = -1;
        }
        if(endListener!=null){
            if(prevCurentPage!=curentPage)
            {
                prevCurentPage=curentPage;
                // After the first run, only a curentPage changed since the last layout triggers a
                // reposition here.
                if(curentPage!=-1)
                {
                    setPosition(curentPage);
                }else{
                    // With a start preloader, beforePrescrolls 2 and middlePrescrolls 1, the first
                    // page becomes 1 + 2 + 1 = 4.
                    int pos = 0;
                    if(prevPreloader!=null)
                        pos = 1;
                    curentPage=pos;
                    curentPage+=beforePrescrolls+middlePrescrolls;
                    setPosition(curentPage);
                }
            }
        }else{
            if(!been && afterScrollsListener!=null){
                been=true;
                afterScrollsListener.onAfterScrollsLoaded(this);
            }
        }
    }
    int mScheduledPosition = -1;

    private GestureDetector mGestureDetector;

    private boolean mInsensitiveEdges = true;

    public void setInsensitiveEdges(boolean insensitiveEdges) {
        mInsensitiveEdges = insensitiveEdges;
    }

    private Boolean mScrollable = true;

    /**
     * -1 means no scroll since the last down. completeScroll then does nothing.
     */
    float mLastScrollDelta = -1;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mScrollable) return false;
        // The detector is fed here as well, so flings and axis locking are seen even while a child
        // is receiving the events.
        mGestureDetector.onTouchEvent(ev);
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mScrollingHorizontally = false;
            mScrollingVertically = false;
            if (mScrollingListener != null) {
                mScrollingListener.onCancel();
            }
        }
        // Once a gesture is locked vertical, interception stops so children receive the vertical
        // drag.
        if (mScrollingVertically) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mScrollable) return false;
        mGestureDetector.onTouchEvent(ev);
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mScrollingHorizontally = false;
            mScrollingVertically = false;
            if (mScrollingListener != null) {
                mScrollingListener.onCancel();
            }
            if(SystemClock.uptimeMillis()-mLastFlingTimestamp>100) {  // fling detection sub-routine did not fire, let's take over
                float x = ev.getRawX();
                // A release within 20 px of either screen edge snaps to the nearest page by
                // rounding. With width 1080 and offset 1700, (1700 + 540) / 1080 gives page 2.
                if (mInsensitiveEdges && (x < 20 || x > mScreenWidth - 20)) {
                    int position = (computeHorizontalScrollOffset() + mScreenWidth / 2) / mScreenWidth;
                    setPosition(position);
                } else {
                    completeScroll(mLastScrollDelta);
                }
            }
        }
        // Consuming ACTION_UP without passing it to super keeps HorizontalScrollView from running
        // its own fling after this code has chosen a page.
        if(ev.getAction()==MotionEvent.ACTION_UP){
            return true;
        }
        return super.onTouchEvent(ev);
    }

    private class GestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            if(mScreenWidth==0)
                return false;
            // Horizontal fling is not allowed while we're scrolling vertically
            if (mScrollingVertically) return false;

            // Floor of the current offset in pages, plus one for a leftward (negative) fling. With
            // width 1000 and offset 2300, velocityX -800 gives page 3 and +800 gives page 2.
            int position = computeHorizontalScrollOffset() / mScreenWidth;
            position += velocityX > 0 ? 0 : 1;
            boolean direction=false;
            ViewGroup child = (ViewGroup)getChildAt(0);
            if(endListener!=null){
                direction = velocityX>0?true:false;
                // The end preloader is removed once the target reaches the second-to-last page (or
                // the last page) allowed by sizeOfscrolls. With sizeOfscrolls 10 and a preloader
                // present, page 8 removes it.
                int cntChilds = nextPreloader!=null?1:0;
                if(position==(sizeOfscrolls-1)-cntChilds){
                    deleteNextPreloader();
                }
                if(position==sizeOfscrolls-1){
                    deleteNextPreloader();
                }
                if(afterPrescrolls>0 || beforePrescrolls>0){

                    int dirr = direction?BACKWARD:FORWARD;
                    // A forward fling creates a page only when no page yet exists afterPrescrolls
                    // ahead of the target. With afterPrescrolls 2 and five pages before the
                    // preloader, flinging to 3 (5 == 3 + 2) asks for page 5 and inserts it ahead
                    // of the preloader.
                    if(afterPrescrolls > 0 && dirr==FORWARD && (child.getChildCount()-(nextPreloader!=null?1:0))==position+afterPrescrolls){
                        if(position+afterPrescrolls<=(sizeOfscrolls-1)){
                            View view = endListener.setNewView(position+afterPrescrolls,dirr);
                            if(view!=null)
                                child.addView(view,position+afterPrescrolls);
                        }
                    }
                    // A backward fling near the start inserts a page at the front, just after any
                    // start preloader. Existing pages then shift right by one, so position is
                    // incremented to stay on the same content. With a start preloader and
                    // beforePrescrolls 2, target 2 inserts at 1 and becomes 3.
                    if(beforePrescrolls > 0 && dirr==BACKWARD && position<(beforePrescrolls+(prevPreloader!=null?1:0))){
                        position++;
                        int where = 0;
                        if(prevPreloader!=null)
                            where=1;
                        View view = endListener.setNewView(where,dirr);
                        if(view!=null)
                            child.addView(view,where);
                    }
                }else {
                    // Without prescrolling, landing on the end preloader inserts a real page at
                    // its index and pushes the preloader right. Landing on the start preloader
                    // inserts at 1 and moves the target there.
                    if (nextPreloader != null && (child.getChildCount()-1) == position) {
                        View view = endListener.setNewView(position,velocityX>0?BACKWARD:FORWARD);
                        if(view!=null)
                            child.addView(view,position);
                    }
                    if (prevPreloader != null && (position == 0)) {
                        ++position;
                        View view = endListener.setNewView(position, velocityX > 0 ? BACKWARD : FORWARD);
                        if(view!=null)
                            child.addView(view, 1);
                    }
                }
            }

            if(getChildCount()>0){
                // Keeps the target from passing the last child, preloaders included.
                position = Math.min(position, child.getChildCount() - 1);
            }
            if(onChangeListener != null) {
                onChangeListener.onChange(LockingHorizontalScrollView.this,position,velocityX > 0 ? BACKWARD : FORWARD);
            }
            refreshControls(position);
            int scroll = mScreenWidth * position;
            smoothScrollTo(scroll, 0);

            // onTouchEvent compares against this stamp to tell that this fling already placed the
            // page.
            mLastFlingTimestamp = SystemClock.uptimeMillis();
            curentPage=position;
            // Returning false leaves the detector's caller to continue normal processing.
            return false;
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            // The delta is stored on every event so the release can snap in the direction of the
            // last movement.
            mLastScrollDelta = distanceX;
            if (mScrollingHorizontally || mScrollingVertically) {
                return true;
            }
            // The axis is fixed by the first scroll event of a gesture and held until UP or
            // CANCEL. The larger component wins, and a tie counts as vertical.
            mScrollingHorizontally = Math.abs(distanceX) > Math.abs(distanceY);
            mScrollingVertically = !mScrollingHorizontally;
            if (mScrollingListener != null) {
                if (mScrollingHorizontally) {
                    mScrollingListener.onHorizontall();
                } else {
                    mScrollingListener.onVertical();
                }
            }
            return true;
        }

        public boolean onDown(MotionEvent e) {
            // A new gesture starts without the scroll delta of an earlier one.
            mLastScrollDelta = -1;
            return false;
        }

        public void onLongPress(MotionEvent e) {
        }

        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        public void onShowPress(MotionEvent e) {
        }

    }

    public void scrollLeft() {
        int position = getPosition();
        --position;
        // Stops at page 0. scrollRight likewise stops at the last child.
        if (position >= 0) {
            int scroll = mScreenWidth * position;
            smoothScrollTo(scroll, 0);

            if(onChangeListener != null) {
                onChangeListener.onChange(LockingHorizontalScrollView.this,position,BACKWARD);
            }
            refreshControls(position);
        }
    }

    public void scrollRight() {
        int position = getPosition();
        position++;
        if (position >= ((ViewGroup) getChildAt(0)).getChildCount()) return;
        int scroll = mScreenWidth * position;
        smoothScrollTo(scroll, 0);

        if(onChangeListener != null) {
            onChangeListener.onChange(LockingHorizontalScrollView.this,position,FORWARD);
        }
        refreshControls(position);
    }

    public int getPosition() {
        // Returns 0 with a warning until the width is known. Mid-scroll it gives the page whose
        // left edge is at or before the scroll offset.
        if (mScreenWidth == 0) {
            Log.w(TAG, "getPosition() while mScreenWidth=0");
            return 0;
        } else {
            return computeHorizontalScrollOffset() / mScreenWidth;
        }
    }

    public void setPosition(int position) {
        setPosition(position, false);
    }

    public void setPosition(int position, boolean smooth) {
        if (mScreenWidth == 0) {
            // Only stored until the width is known. onLayout applies it, so listeners are notified
            // only then.
            mScheduledPosition = position;
        } else {
            if (smooth) {
                smoothScrollTo(mScreenWidth * position, 0);
            }else{
                scrollTo(mScreenWidth * position, 0);
            }
            if(onChangeListener != null) {
                // Direction 0 matches CLICK and marks a programmatic jump rather than a fling.
                onChangeListener.onChange(LockingHorizontalScrollView.this,position,0);
            }
            refreshControls(position);
            return;
        }
    }

    public void completeScroll(float lastScrollDelta) {
        // Does nothing without a scroll delta or a width. It notifies no listener and updates
        // neither curentPage nor the controls.
        if (lastScrollDelta == -1 || mScreenWidth == 0) return;
        int position = 0;
        position = computeHorizontalScrollOffset() / mScreenWidth;
        // A positive delta keeps the floored page, anything else advances by one. With offset 2300
        // and width 1000, delta 5 gives page 2 and delta -5 gives page 3.
        position += (lastScrollDelta > 0 ? 0 : 1);
        smoothScrollTo(position * mScreenWidth, 0);
        mLastScrollDelta = -1;
    }


    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mListener != null) {
            mListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    /**
     * Control i stands for page i. With autoclick, clicking control i smooth-scrolls to page i.
     */
    public void setLinearControls(View[] linearControls, boolean autoclick,LinearControlsManager linearControlsManager) {
        this.linearControlsManager = linearControlsManager;
        this.linearControls = linearControls;
        refreshControls(getPosition());
        if (autoclick) {
            int position = 0;
            for (final View control : linearControls) {
                final int finalPosition = position;
                control.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setPosition(finalPosition, true);
                    }
                });
                ++position;
            }
        }
    }

    private void refreshControls(int position) {
        // The page is clamped to the controls' range so one control is always active when any
        // exist. With three controls, page 5 activates control 2 and page -1 activates control 0.
        // An empty array makes the loop do nothing.
        if (linearControls != null && linearControlsManager != null) {
            if(position>=linearControls.length){
                position = linearControls.length - 1;
            }else if(position<0){
                position = 0;
            }
            int controlPosition = 0;
            for (final View control : linearControls) {
                if (position == controlPosition) {
                    linearControlsManager.onActive(control, controlPosition);
                } else {
                    linearControlsManager.onInactive(control, controlPosition);
                }
                ++controlPosition;
            }
        }
    }
    boolean been = false;

    /**
     * Must be called once the child layout exists, and after prescrolls, middlePrescrolls and
     * sizeOfscrolls are set, since all are read here. Preloaders are placed first so the page
     * inserts below can be positioned relative to them.
     */
    public void setEndListener(EndListener listener){
        endListener=listener;
        scrolls = new RecordSet();
        if(prescrolls>0){
            beforePrescrolls = prescrolls;
            afterPrescrolls = prescrolls;
        }
        ViewGroup child = (ViewGroup)getChildAt(0);
        prevPreloader = endListener.setPrevPreloader();
        if(prevPreloader!=null){
            child.addView(prevPreloader,0);
            scrolls.add(0,new Record("id","PreloaderStart"));
        }
        nextPreloader = endListener.setNextPreloader();
        if(nextPreloader!=null) {
            child.addView(nextPreloader, child.getChildCount());
            scrolls.add(scrolls.size(),new Record("id","PreloaderEnd"));
        }
        if(beforePrescrolls>0) {
            int remaining = beforePrescrolls;
            do {
                // Every before page is inserted at the front, just after any start preloader, so
                // each one lands ahead of the pages added before it.
                child.addView(endListener.setNewView(prevPreloader!=null?1:0,BACKWARD),prevPreloader!=null?1:0);
            }while(--remaining>0);
        }
        if(middlePrescrolls>0) {
            int remaining = middlePrescrolls;
            do {
                // Middle and after pages are appended just before any end preloader. The index
                // passed to setNewView is where the view will sit.
                child.addView(endListener.setNewView(nextPreloader!=null?child.getChildCount()-1:child.getChildCount(),FORWARD),(nextPreloader!=null?child.getChildCount()-1:child.getChildCount()));
            }while(--remaining>0);
        }
        if(afterPrescrolls>0){
            int remaining = afterPrescrolls;
            // If the middle and after pages would exceed sizeOfscrolls - 1, the end preloader is
            // removed and no after pages are added. An exact match removes the preloader but still
            // adds them. With sizeOfscrolls 4, middle 1 and after 2, 3 == 3, so the preloader goes
            // and two pages are appended.
            if(middlePrescrolls+remaining>(sizeOfscrolls-1)){
                deleteNextPreloader();
                return;
            }else if(middlePrescrolls+remaining==(sizeOfscrolls-1)){
                deleteNextPreloader();
            }
            do {
                child.addView(endListener.setNewView((nextPreloader!=null?child.getChildCount()-1:child.getChildCount()),FORWARD), (nextPreloader!=null?child.getChildCount()-1:child.getChildCount()));
            }while(--remaining>0);
        }
    }
    public void setDotedLayout(Context context,final int dotedLayout,int active,int inactive,int position){
        // The dots may sit beside the pager, so they are looked up from the root of its hierarchy.
        setDotedLayout(context,getRootView().findViewById(dotedLayout),active,inactive,position);
    }
    public void setDotedLayout(Context context,View view,int active,int inactive,int position){
        setDotedLayout(context,view,active,inactive,position,null);
    }
    public void setDotedLayout(Context context,View view,int active,int inactive,int position,final OnChangeListener listener){
        final ViewGroup vgDot = (ViewGroup) view;
        // The jump runs before the dot listener below is installed, so the dots take their initial
        // state from the loop, with dot `position` active.
        setPosition(position);
        ViewGroup vg = (ViewGroup) getChildAt(0);
        int count = vg.getChildCount();
        // One dot per current child, preloaders included.
        for(int i=0;i<count;++i){
            ImageView iv = new ImageView(context);
            iv.setImageResource(i==position?active:inactive);
            iv.setPadding(2,2,2,2);
            vgDot.addView(iv);
        }
        // Replaces any existing OnChangeListener. A listener passed in is chained after the dots
        // update.
        setOnChangeListener(new OnChangeListener() {
            int size = -1;
            @Override
            public void onChange(LockingHorizontalScrollView view,Integer position,Integer dirrection) {
                if(size==-1){
                    // The page count is read on the first change and kept, so later changes reset
                    // only that many dots.
                    size = ((ViewGroup)getChildAt(0)).getChildCount();
                }
                try{
                    for(int j=0;j<size;++j){
                        ImageView iv = (ImageView) vgDot.getChildAt(j);
                        iv.setImageResource(inactive);
                    }
                    ImageView iv = (ImageView)vgDot.getChildAt(position);
                    if(iv!=null)
                        iv.setImageResource(active);
                }catch (Exception e){
                    e.printStackTrace();
                }
                if (listener!=null)
                    listener.onChange(view,position,dirrection);
            }
        });
    }

    public void deleteNextPreloader() {
        if(wide==null && this.getChildAt(0)!=null){
            wide=(WideLinearLayout)this.getChildAt(0);
        }
        // After removal the field is set to null, so repeated calls from flings and setEndListener
        // do nothing.
        if(wide != null && nextPreloader != null){
            wide.removeView(nextPreloader);
            nextPreloader = null;
        }
    }
    /**
     * onHorizontall or onVertical runs once per gesture, when its axis is fixed. onCancel is
     * called from both touch handlers on each UP or CANCEL.
     */
    public interface ScrollingListener{
        void onHorizontall();
        void onVertical();
        void onCancel();
    }

    public void setScrollingListener(ScrollingListener listener){
        mScrollingListener = listener;
    }

    public void onChange(LockingHorizontalScrollView view, Integer position, Integer direction) {
    }

    /**
     * Starts at 0, so a release before any fling always takes the fallback snapping path.
     */
    long mLastFlingTimestamp = 0;

}
