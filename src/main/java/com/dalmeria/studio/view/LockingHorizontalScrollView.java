/*
 * Pages horizontally through the children of its single wrapped layout, one measured screen width
 * per page, snapping to a page after each fling or drag. Touch events feed a GestureDetector whose
 * listener decides once per gesture whether movement is horizontal or vertical; vertical gestures
 * are left to children, and flings pick a target page and smooth-scroll to it. When an EndListener
 * is set, preloader views sit at the ends and new page views are requested from it as the user
 * nears them, with prescroll counts deciding how many pages are built up front. Page changes reach
 * an OnChangeListener and optional indicator controls, and the first layout pass positions the
 * view because widths are unknown until measurement.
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
    private static final String TAG = "LockingHorizontalScrollView";

    /**
     * Replaced by a fresh RecordSet on every setEndListener call, which records a "PreloaderStart"
     * or "PreloaderEnd" entry for each preloader it adds.
     */
    public RecordSet scrolls;
    private GestureDetector mGestureDetector;
    private OnChangeListener onChangeListener = null;
    private EndListener endListener = null;
    private AfterScrollsListener afterScrollsListener = null;
    private ScrollingListener mScrollingListener = null;
    /**
     * Only read by setEndListener: if positive there, it overwrites both beforePrescrolls and
     * afterPrescrolls, so it must be set before that call.
     */
    public int prescrolls = 0;
    public int beforePrescrolls = 0;
    public int afterPrescrolls = 0;
    public int middlePrescrolls = 0;
    /**
     * Total page count used by the end checks; the MAX_VALUE default keeps comparisons against
     * sizeOfscrolls - 1 from matching any real page.
     */
    public int sizeOfscrolls = Integer.MAX_VALUE;
    View prevPreloader;
    View nextPreloader;
    public final int BACKWARD = -1;
    public final int FORWARD = 1;
    /**
     * -1 means no page chosen yet; onLayout then computes the starting page instead of reapplying
     * this one.
     */
    int curentPage = -1;
    private View[] linearControls;
    private LienarControlsManager linearControlsManager;
    private ScrollChangedListener mListener;

    /**
     * Receives one callback per control on every refresh: onActive for the control at the clamped
     * position, onInactive for all the others.
     */
    public interface LienarControlsManager {
        public void onActive(View control, Integer order);

        public void onInactive(View control, Integer order);
    }

    /**
     * Supplies optional preloader views for both ends and builds page views; setNewView gets the
     * insert index and BACKWARD or FORWARD, and during a fling a null result is simply not
     * inserted.
     */
    public interface EndListener {
        public View setPrevPreloader();

        public View setNextPreloader();

        public View setNewView(Integer InserPosition, Integer move);
    }

    public interface AfterScrollsListener {
        public void onAfterScrollsLoaded(LockingHorizontalScrollView scrollView);
    }

    public LockingHorizontalScrollView(Context context) {
        super(context);
        init(context);
    }

    public LockingHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LockingHorizontalScrollView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setAfterScrollsListener(
            AfterScrollsListener afterScrollsListener) {
        this.afterScrollsListener = afterScrollsListener;
    }

    /**
     * Returns null until wide has been resolved by init, onMeasure or one of the mutators below.
     */
    public View getElementAt(int index) {
        if (wide != null) {
            return wide.getChildAt(index);
        } else {
            return null;
        }
    }
    
    /**
     * Resolves wide from the first child when it is not cached yet, the same lazy lookup repeated
     * in clearAll, setView and setViewAt.
     */
    public void removeViewAt(int index)
    {
        if (wide == null && (this.getChildAt(0) != null))
        {
            wide = (WideLinearLayout) getChildAt(0);
        }
        wide.removeViewAt(index);
    }
    
    public void clearAll()
    {
        if (wide == null && (this.getChildAt(0) != null))
        {
            wide = (WideLinearLayout) getChildAt(0);
        }
        wide.removeAllViews();
    }

    /**
     * curentPage follows every page move (fling, drag snap, setPosition, scrollLeft/Right) and the
     * first layout.
     */
    public boolean isLast() {
        // The child count includes any preloader views still in the layout, so the last index may
        // be a preloader rather than content.
        return curentPage == wide.getChildCount() - 1;
    }

    public boolean isFirst() {
        return curentPage == 0;
    }

    public void setView(View view) {
        if (wide == null && (this.getChildAt(0) != null))
        {
            wide = (WideLinearLayout) getChildAt(0);
        }
        wide.addView(view);

    }

    public void setViewAt(Integer index, View view) {
        if (wide == null && (this.getChildAt(0) != null))
        {
            wide = (WideLinearLayout) getChildAt(0);
        }
        wide.addView(view, index);

    }

    public void setOnScrollChangedListener(ScrollChangedListener l) {
        mListener = l;
    }

    // CONTROLS
    public static final int CLICK = 0;
    public static final int TO_LEFT = -1;
    public static final int TO_RIGHT = 1;

    /**
     * getChildAt(0) may be null at construction time, which is why later methods repeat this
     * lookup while wide is still null.
     */
    protected void init(Context context) {
        mGestureDetector = new GestureDetector(context, new GestureListener());
        wide = (WideLinearLayout) getChildAt(0);
    }

    /**
     * Set a listener that will be informed any time the wrapped view is changed
     * page.
     */
    public void setOnChangeListener(OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    /**
     * Highlights the control matching the current scroll offset at once; with allowClick, a
     * control's index in the array is the page it smooth-scrolls to, e.g. the third control calls
     * setPosition(2, true).
     */
    public void setLinearControls(View[] linearControls, boolean allowClick,
            LienarControlsManager linearControlsManager) {
        this.linearControlsManager = linearControlsManager;
        this.linearControls = linearControls;
        refreshControls(getPosition());
        if (allowClick) {
            int order = 0;
            for (View control : linearControls) {
                // A final copy is needed because the anonymous listener captures it while order
                // keeps changing.
                final int position = order;
                control.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        setPosition(position, true);
                    }
                });
                order++;
            }
        }
    }

    private void refreshControls(int position) {
        int order = 0;
        if (linearControls != null && linearControlsManager != null) {
            // Clamping makes out-of-range pages, such as a preloader page past the last control,
            // light the nearest end control: with 3 controls, position 5 activates control 2.
            if (position >= linearControls.length) {
                position = linearControls.length - 1;
            } else if (position < 0) {
                position = 0;
            }
            for (View control : linearControls) {
                if (position == order) {
                    linearControlsManager.onActive(control, order);
                } else {
                    linearControlsManager.onInactive(control, order);
                }
                order++;
            }
        }
    }

    /**
     * Builds the initial pages in a fixed order: preloaders first, then before pages inserted just
     * after the previous preloader, then middle and after pages inserted just before the next
     * preloader, so every prescroll field must be set beforehand.
     */
    public void setEndListener(EndListener endListener) {
        this.endListener = endListener;
        this.scrolls = new RecordSet();

        if (this.prescrolls > 0) {
            this.beforePrescrolls = this.prescrolls;
            this.afterPrescrolls = this.prescrolls;
        }
        ViewGroup scrollizeWrp = (ViewGroup) getChildAt(0);

        // The previous preloader goes at index 0, so every later backward insert targets index 1
        // to stay after it.
        prevPreloader = endListener.setPrevPreloader();
        if (prevPreloader != null) {
            scrollizeWrp.addView(prevPreloader, 0);
            this.scrolls.add(0, new Record("id", "PreloaderStart"));
        }

        nextPreloader = endListener.setNextPreloader();
        if (nextPreloader != null) {
            scrollizeWrp.addView(nextPreloader, scrollizeWrp.getChildCount());
            this.scrolls.add(this.scrolls.size(),
                    new Record("id", "PreloaderEnd"));
        }

        // Each new view goes to the same index, pushing earlier ones right, so the last one
        // created ends up leftmost; with a preloader and two before pages the children are [prev,
        // B2, B1, next].
        if (this.beforePrescrolls > 0) {
            int beforePrescroll = beforePrescrolls;
            do {
                scrollizeWrp.addView(
                        endListener.setNewView(
                                (prevPreloader != null) ? 1 : 0, BACKWARD),
                        (prevPreloader != null) ? 1 : 0);

            } while (--beforePrescroll > 0);
        }
        // The index passed to setNewView equals the insert index: before the next preloader when
        // present, otherwise at the end.
        if (this.middlePrescrolls > 0) {
            int middlePrescroll = middlePrescrolls;
            do {
                scrollizeWrp
                        .addView(
                                endListener.setNewView((nextPreloader != null) ? scrollizeWrp
                                        .getChildCount() - 1 : scrollizeWrp
                                        .getChildCount(), FORWARD),
                                (nextPreloader != null) ? scrollizeWrp
                                        .getChildCount() - 1 : scrollizeWrp
                                        .getChildCount());

            } while (--middlePrescroll > 0);
        }
        if (this.afterPrescrolls > 0) {
            int afterPrescroll = afterPrescrolls;
            // If middle plus after pages would pass the last page, the preloader is removed and no
            // after pages are added; if they reach it exactly, e.g. size 5, middle 1, after 3, the
            // preloader goes first and the three pages are appended at the end.
            if(middlePrescrolls+afterPrescroll>sizeOfscrolls - 1)
            {
                deleteNextPreloader();
            }
            else
            {
                if (middlePrescrolls+afterPrescroll == sizeOfscrolls - 1) {
                    deleteNextPreloader();
                }
                do {
                    scrollizeWrp
                            .addView(
                                    endListener.setNewView((nextPreloader != null) ? scrollizeWrp
                                            .getChildCount() - 1 : scrollizeWrp
                                            .getChildCount(), FORWARD),
                                    (nextPreloader != null) ? scrollizeWrp
                                            .getChildCount() - 1 : scrollizeWrp
                                            .getChildCount());
    
                } while (--afterPrescroll > 0);
            }
        }
    }

    /**
     * The dot count is the wrapped layout's child count at call time, preloaders included, and the
     * OnChangeListener installed below replaces any previous one.
     */
    protected void setDotedLayout(Context applicationContext,
            int dotsParentResourceId, int dotActive, int dotInAvtive,
            int defaultPage) {
        final int dotActive_protected = dotActive;
        final int dotInActive_protected = dotInAvtive;

        final ViewGroup dots = (ViewGroup) findViewById(dotsParentResourceId);

        // Before the first measure this only schedules the page, which onLayout applies later.
        setPosition(defaultPage);

        final Context context_protected = applicationContext;
        final int size = ((ViewGroup) getChildAt(0)).getChildCount();
        for (int i = 0; i < size; i++) {
            ImageView dot = new ImageView(context_protected);
            dot.setImageResource(i == defaultPage ? dotActive : dotInAvtive);
            dot.setPadding(2, 2, 2, 2);
            dots.addView(dot);
        }

        setOnChangeListener(new OnChangeListener() {
            public void onChange(LockingHorizontalScrollView wrapper,
                    Integer page, Integer move) {
                for (int i = 0; i < size; i++) {
                    ((ImageView) dots.getChildAt(i))
                            .setImageResource(dotInActive_protected);
                }
                // A page at or past the dot count leaves every dot inactive.
                if (page < size) {
                    ((ImageView) dots.getChildAt(page))
                            .setImageResource(dotActive_protected);
                }
            }
        });

    }

    /**
     * Ignoring the request keeps children from stopping this view from intercepting touches.
     */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // we do not allow any one trying to lock our touchy view
    }

    private class GestureListener implements GestureDetector.OnGestureListener {

        public boolean onDown(MotionEvent e) {
            return false;
        }

        public void onLongPress(MotionEvent e) {
            // unused
        }

        /**
         * Keeps the latest distanceX for completeScroll; direction is fixed only on the first
         * scroll of a gesture, since both flags are reset on up or cancel. Example: distanceX 12
         * and distanceY 5 gives horizontal.
         */
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            mLastScrollDelta = distanceX;
            if (!mScrollingHorizontally && !mScrollingVertically) {
                mScrollingHorizontally = Math.abs(distanceX) > Math.abs(distanceY);
                mScrollingVertically = !mScrollingHorizontally;
                if (mScrollingListener != null) {
                    if (mScrollingHorizontally) {
                        mScrollingListener.onHorizontall();
                    } else {
                        mScrollingListener.onVertical();
                    }
                }
            }
            return true;
        }

        /**
         * The target is the page under the current offset, plus one unless velocityX is positive.
         * Example: width 1000, offset 2300 and velocityX -800 give page 3.
         */
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            if (mScreenWidth != 0 && !mScrollingVertically) {
                int pageWidth = mScreenWidth;
                int curX = computeHorizontalScrollOffset();
                int page = curX / pageWidth;
                page = page + (velocityX > 0 ? 0 : 1);
                if (endListener != null) {
                    ViewGroup scrollizeWrp = (ViewGroup) getChildAt(0);
                    // Drops the next preloader when the target reaches the page before the last
                    // while a preloader remains, or the last page itself.
                    if (page == sizeOfscrolls - 1
                            - ((nextPreloader != null) ? 1 : 0)) {
                        deleteNextPreloader();
                    }
                    if (page == sizeOfscrolls - 1) {
                        deleteNextPreloader();
                    }
                    // Without prescrolls a page is created only when the target is a preloader: at
                    // the end it is inserted at the preloader's index, pushing it right; at the
                    // start the target moves to page 1 where the new view is inserted.
                    if (afterPrescrolls <= 0 && beforePrescrolls <= 0) {                        
                        if (nextPreloader != null
                                && (scrollizeWrp.getChildCount() - 1 == page)) {
                            View newView = endListener.setNewView(page,
                                    (velocityX > 0 ? BACKWARD : FORWARD));
                            if(newView != null)
                            {
                                scrollizeWrp.addView(newView, page);
                            }
                        }
                        if (prevPreloader != null && page == 0) {
                            page = page + 1;

                            View newView = endListener.setNewView(page,
                                    (velocityX > 0 ? BACKWARD : FORWARD));

                            if(newView != null)
                            {
                                scrollizeWrp.addView(newView, 1);
                            }
                        }
                    } else {
                        // A forward fling adds a page when content children, preloader excluded,
                        // equal afterPrescrolls plus the target, and that index is still within
                        // sizeOfscrolls. Example: after 2, page 3 and 5 content children insert at
                        // index 5.
                        if (afterPrescrolls > 0
                                && (velocityX > 0 ? BACKWARD : FORWARD) == FORWARD
                                && scrollizeWrp.getChildCount()
                                        - ((nextPreloader != null) ? 1 : 0) == afterPrescrolls
                                        + page
                                && (afterPrescrolls + page <= sizeOfscrolls - 1)) {
                            View newView = endListener.setNewView(afterPrescrolls + 
                                    page, FORWARD);

                            if(newView != null)
                            {
                                scrollizeWrp.addView(newView, afterPrescrolls+ 
                                    page);
                            }
                        }
                        // A backward fling within the first beforePrescrolls pages prepends a page
                        // after the previous preloader; page is bumped because every existing
                        // child shifted one place right.
                        if (beforePrescrolls > 0
                                && (velocityX > 0 ? BACKWARD : FORWARD) == BACKWARD
                                && page < beforePrescrolls
                                        + (prevPreloader != null ? 1 : 0)) {
                            page = page + 1;
                            View newView = endListener.setNewView((prevPreloader != null) ? 1 : 0,
                                    BACKWARD);

                            if(newView != null)
                            {
                                scrollizeWrp.addView(newView,
                                    (prevPreloader != null) ? 1 : 0);
                            }
                            
                        }
                    }
                }
                // Clamping keeps the scroll target on an existing child after inserts or preloader
                // removal.
                if (getChildCount() > 0) {
                    page = Math.min(page,
                            ((ViewGroup) getChildAt(0)).getChildCount() - 1);
                }
                if (onChangeListener != null) {
                    onChangeListener
                            .onChange(LockingHorizontalScrollView.this, page,
                                    (velocityX > 0 ? BACKWARD : FORWARD));
                }
                refreshControls(page);
                int newX = page * pageWidth;
                smoothScrollTo(newX, 0);
                // onTouchEvent skips its own snapping within 100 ms of this timestamp, so the
                // fling's scroll is not overridden.
                mLastFlingTimestamp = SystemClock.uptimeMillis();
                curentPage = page;
            }
            return false;
        }

        public void onShowPress(MotionEvent e) {
            // unused
        }

        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

    }

    // helpers
    boolean mScrollingHorizontally = false, mScrollingVertically = false;
    /**
     * mScreenWidth is taken once, at the first measure, and 0 means not measured yet;
     * mScheduledPosition is -1 when no page is waiting for layout.
     */
    int mScreenWidth = 0, mScheduledPosition = -1;

    private boolean mInsensitiveEdges = true;

    float mLastScrollDelta = 0;

    long mLastFlingTimestamp = 0;

    /**
     * Makes onAfterScrollsLoaded fire once, and only when no EndListener is set.
     */
    boolean been = false;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the first measure records the width and passes it to wide through setScreenWidth.
        if (mScreenWidth == 0) {
            int screenWidth = MeasureSpec.getSize(widthMeasureSpec);
            mScreenWidth = screenWidth;
            if (getChildCount() > 0) {
                if (wide == null && (this.getChildAt(0) != null)
                        && (this.getChildAt(0) instanceof WideLinearLayout)) {
                    wide = (WideLinearLayout) this.getChildAt(0);
                }
                wide.setScreenWidth(screenWidth);

            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public WideLinearLayout wide = null;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        super.onLayout(changed, l, t, r, b);

        // A page requested before measuring is applied here once widths are known.
        if (mScheduledPosition != -1) {
            setPosition(mScheduledPosition);
            mScheduledPosition = -1;
        }

        // With an EndListener the current page is reapplied on every layout; the first time it
        // skips the previous preloader and all before and middle pages, e.g. preloader, before 2,
        // middle 1 give page 4.
        if (this.endListener != null) {
            if (curentPage != -1) {
                setPosition(curentPage);
            } else {
                curentPage = (prevPreloader == null) ? 0 : 1;

                curentPage = curentPage + beforePrescrolls + middlePrescrolls;
                setPosition(curentPage);
            }
        }
        else if (!been && afterScrollsListener!=null)
        {
            been = true;
            afterScrollsListener.onAfterScrollsLoaded(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Feeding the detector here decides the gesture direction before any child handles it.
        mGestureDetector.onTouchEvent(ev);
        switch (ev.getAction()) {
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mScrollingHorizontally = false;
            mScrollingVertically = false;
            if (mScrollingListener != null) {
                mScrollingListener.onCancel();
            }
            break;
        }
        // Once a gesture is vertical it is never intercepted, so children keep vertical scrolling.
        return !mScrollingVertically && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        mGestureDetector.onTouchEvent(ev);
        switch (ev.getAction()) {
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mScrollingHorizontally = false;
            mScrollingVertically = false;
            if (mScrollingListener != null) {
                mScrollingListener.onCancel();
            }
            // is it an after-flight action?
            if ((SystemClock.uptimeMillis() - mLastFlingTimestamp) > 100) {
                float x = ev.getRawX();
                // Touches released within 20 px of either screen edge snap to the nearest page:
                // width 1000 and offset 2600 give (500 + 2600) / 1000 = 3.
                if (mInsensitiveEdges && (x < 20 || x > mScreenWidth - 20)) {
                    // just get in position brooo
                    int width = mScreenWidth;
                    int curX = computeHorizontalScrollOffset();
                    int posi = (width / 2 + curX) / width;
                    setPosition(posi);
                } else {
                    // distanceX is positive for a drag forward, where a fling's velocity is negative
                    completeScroll(-mLastScrollDelta);
                }
            }
            break;
        }

        // ACTION_UP is consumed without calling super, so the base class does not run its own
        // release handling after the snap above.
        return (ev.getAction() != MotionEvent.ACTION_UP) ? super.onTouchEvent(ev) : true;

    }

    /**
     * Moves the scrollview one page to the previous position. Only works when
     * contained view is wide containing at least 2 subviews.
     */
    public void scrollLeft() {
        // The target comes from the scroll offset through getPosition, not from curentPage, and
        // page 0 is the lower bound.
        int position = getPosition() - 1;
        if (position >= 0) {
            int newPosition = mScreenWidth * position;
            smoothScrollTo(newPosition, 0);
            curentPage = position;
            if (onChangeListener != null) {
                onChangeListener.onChange(this, position, BACKWARD);
            }
        }
    }

    /**
     * Moves the scrollview one page to the next position. Only works when
     * contained view is wide containing at least 2 subviews.
     */
    public void scrollRight() {
        // Moves only while the next index is below the wrapped layout's child count.
        int position = getPosition() + 1;
        if (position < ((ViewGroup) getChildAt(0)).getChildCount()) {
            int newPosition = mScreenWidth * position;
            smoothScrollTo(newPosition, 0);
            curentPage = position;
            if (onChangeListener != null) {
                onChangeListener.onChange(this, (position), FORWARD);
            }
        }
    }

    /**
     * Gets the current position of scrolled view. Only works when contained
     * view is wide containing at least 2 subviews.
     * 
     * @return Zero indexed index of the currently scrolled view.
     */
    public int getPosition() {
        int position;
        if (mScreenWidth == 0) {
            Log.w(TAG, "getPosition() while mScreenWidth=0");
            position = 0;
        } else {
            // Integer division floors the offset, so with width 1000 an offset of 2999 still gives
            // position 2.
            position = computeHorizontalScrollOffset() / mScreenWidth;
        }
        return position;
    }

    /**
     * Scrolls the view an imediate move to view at specified position if it is
     * wide. This view has to be a direct parent of the wide layout that is
     * ofcourse in the scrollviews context.
     * 
     * @param index
     *            Position of the view in the wide layout which you want to
     *            scroll to. Indexes start with zero.
     */
    public void setPosition(int index) {
        setPosition(index, false);
    }

    /**
     * Before the first measure this only stores the index for onLayout; once measured it scrolls,
     * updates curentPage, reports move 0 and refreshes controls, without clamping the index.
     */
    public void setPosition(int index, boolean smooth) {
        if (mScreenWidth == 0) {
            // applied on the next layout pass
            mScheduledPosition = index;
        } else {
            if (smooth) {
                smoothScrollTo(mScreenWidth * index, 0);
            } else {
                scrollTo(mScreenWidth * index, 0);
            }
            curentPage = index;
            if (onChangeListener != null) {
                onChangeListener.onChange(this, index, 0);
            }
            refreshControls(index);
        }
    }

    /**
     * Positive speed stays on the floored page, otherwise it advances one; onTouchEvent passes the
     * negated last distanceX, and unlike a fling this notifies neither listeners nor controls.
     */
    public void completeScroll(float speed) {
        if (mScreenWidth != 0) {
            int pageWidth = mScreenWidth;
            // end scroll
            int curX = computeHorizontalScrollOffset();
            int page = curX / pageWidth;
            page = page + (speed > 0 ? 0 : 1);
            int newX = page * pageWidth;

            smoothScrollTo(newX, 0);
            curentPage = page;
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mListener != null) {
            this.mListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    /**
     * Clearing the reference makes every later index computation treat the layout as having no
     * next preloader; the scrolls record is left as it is.
     */
    public void deleteNextPreloader() {
        ((ViewGroup) getChildAt(0)).removeView(nextPreloader);
        nextPreloader = null;
    }

    /**
     * WrappedScrollview Change page listener
     */
    public interface OnChangeListener {
        public void onChange(LockingHorizontalScrollView scrollView,
                Integer page, Integer move);
    }

    /**
     * ScrollChangedListener
     */
    public interface ScrollChangedListener {
        public void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    /**
     * Set a listener that will be informed whether the user's touch scroll is
     * horizontal or vertical, and when it is cancelled.
     */
    public void setScrollingListener(ScrollingListener l) {
        mScrollingListener = l;
    }

    /**
     * onHorizontall or onVertical fires once per gesture when direction is decided, and onCancel
     * on every up or cancel seen by either touch method.
     */
    public interface ScrollingListener {
        public void onHorizontall();

        public void onVertical();

        public void onCancel();
    }

}
