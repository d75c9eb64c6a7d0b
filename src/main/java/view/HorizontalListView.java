/*
 * AdapterView that lays all adapter rows side by side and scrolls them horizontally with its own
 * scroll offset. A data change, from the adapter's observer or from setAdapter, only sets a flag;
 * the next measure or layout rebuilds every child and places them left to right. A GestureDetector
 * handles touches: drags move the scroll position, flings run an OverScroller stepped once per
 * frame, and a single tap fires performItemClick on the child under it. Every scroll position
 * passes through scrollTo, which keeps it between 0 and the overflow width.
 */
package view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * 横向滚动的列表：所有行排成一行，左右滑动，点击行回调 OnItemClickListener。
 * 行数很少（几张照片），所以每次数据变化时重新生成全部行，不做复用。
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /**
     * Set whenever the rows must be rebuilt; fillViews clears it.
     */
    private boolean mDataChanged;
    private final OverScroller mScroller;
    private final GestureDetector mGesture;
    private final int mTouchSlop;
    private float mDownX;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            // A layout request is needed because the rows are only rebuilt in onMeasure or
            // onLayout; invalidating alone would not re-create them.
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    /** 惯性滑动，每帧前进一步 */
    private final Runnable mFlingStep = new Runnable() {
        @Override
        public void run() {
            // computeScrollOffset returns false once the fling ends or a new down forces it to
            // finish, which stops the repost loop.
            if (mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), 0);
                postOnAnimation(this);
            }
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new OverScroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops any running fling. Returning true is required for the detector to report
                // later scroll, fling and tap events.
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the previous x minus the current x, so dragging the finger left
                // gives a positive value and scrolls toward later rows.
                scrollTo(getScrollX() + (int) distanceX, 0);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The velocity is negated because a leftward fling has negative velocity but must
                // increase the scroll x. The range is bounded to 0..getMaxScrollX.
                mScroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, getMaxScrollX(), 0, 0);
                postOnAnimation(mFlingStep);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Children keep their unscrolled positions, so the tap is shifted into content
                // coordinates: a tap at x 50 with scroll 120 lands at 170. The child index equals
                // the adapter position because fillViews adds one child per position in order.
                int x = (int) e.getX() + getScrollX();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (x >= child.getLeft() && x < child.getRight()) {
                        performItemClick(child, i, mAdapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
        // 不等双击，每次单击都算一次点击
        mGesture.setOnDoubleTapListener(null);
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Moves the observer from the old adapter to the new one, so only the current adapter
        // triggers rebuilds.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        scrollTo(0, 0);
        // Marks the rows for rebuild right away, since swapping adapters does not notify the
        // observer by itself.
        mObserver.onChanged();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    /** 重新生成全部行 */
    private void fillViews() {
        // The in-layout variants avoid requesting another layout while rebuilding during measure
        // or layout. getView receives a null convertView, so every row is inflated anew.
        removeAllViewsInLayout();
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            View child = mAdapter.getView(i, null, this);
            LayoutParams lp = child.getLayoutParams();
            if (lp == null) {
                // Rows without params default to content width and full height.
                lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            }
            addViewInLayout(child, -1, lp, true);
        }
        mDataChanged = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mDataChanged) {
            fillViews();
        }
        int padV = getPaddingTop() + getPaddingBottom();
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            // A fixed row width is measured exactly. Wrap or match width is measured unbounded, so
            // a row takes its content's width however narrow this view is.
            int childWidthSpec = lp.width >= 0
                    ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(childWidthSpec, getChildMeasureSpec(heightMeasureSpec, padV, lp.height));
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        // Width comes from the parent's spec alone. Height is the tallest row plus vertical
        // padding, limited by the height spec.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(maxHeight + padV, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mDataChanged) {
            fillViews();
            // Rows rebuilt here have not been measured yet, so they are measured against the
            // current bounds before being placed.
            measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
        }
        int left = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Rows sit back to back from the left padding, each at its measured width. Scrolling
            // moves only the view's scroll offset, never the rows.
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
        // Re-applies the clamp, since the overflow width may have shrunk with the new rows.
        scrollTo(getScrollX(), 0);
    }

    /** 最右端时的滚动距离 */
    private int getMaxScrollX() {
        int contentWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            contentWidth += getChildAt(i).getWidth();
        }
        // Example: three 200-pixel rows in a view 500 wide with 10 padding on each side give 600 -
        // 480 = 120. Content that fits gives 0.
        return Math.max(0, contentWidth - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    @Override
    public void scrollTo(int x, int y) {
        // y is ignored because the view scrolls only horizontally.
        super.scrollTo(Math.max(0, Math.min(x, getMaxScrollX())), 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 横向拖动时由本控件接管，点击仍交给行自己
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = ev.getX();
            // The down is fed to the detector here so it has the gesture's start even when a child
            // takes the down and onTouchEvent never sees it.
            mGesture.onTouchEvent(ev);
            break;
        case MotionEvent.ACTION_MOVE:
            // Once the finger moves horizontally past the slop, the gesture is taken from the
            // child and ancestors are told not to intercept. Vertical movement alone never
            // triggers this.
            if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
            break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGesture.onTouchEvent(event);
    }
}
