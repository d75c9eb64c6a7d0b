/*
 * A horizontal row whose content sits in a frame and whose second child is revealed by scrolling
 * the whole row left. Touch events passed to onRequireTouchEvent decide between a horizontal drag
 * and a vertical scroll, track the finger while dragging, and on release snap the row fully open
 * or closed. Snapping uses a Scroller that a posted runnable advances once per animation frame.
 * Each state change is reported to an optional listener.
 */
package view.slideview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.zenvilio.seller.R;

/**
 * 可左滑的列表行：左边是行内容，右边是滑动后露出的操作区（slide_view_merge 中 view_content 右侧的部分）。
 * 触摸由 ListViewCompat 通过 onRequireTouchEvent 交给它。
 */
public class SlideView extends LinearLayout {

    /** onSlide 的状态：已关闭 / 滑动中 / 已完全展开 */
    public static final int STATUS_OFF = 0;
    public static final int STATUS_MOVING = 1;
    public static final int STATUS_ON = 2;

    private final FrameLayout mViewContent;
    private final View mHolder;
    private final Scroller mScroller;
    private final int mTouchSlop;
    private OnSlideListener mOnSlideListener;

    private float mDownX, mDownY, mLastX;
    private boolean mDragging;
    private boolean mVertical;

    /** 平滑滚动，每帧前进一步 */
    private final Runnable mScrollStep = new Runnable() {
        @Override
        public void run() {
            // computeScrollOffset returns false once the scroll is done, so the runnable stops
            // reposting itself; a new ACTION_DOWN forcing the scroller finished also ends it on
            // the next frame.
            if (mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), 0);
                postOnAnimation(this);
            }
        }
    };

    public SlideView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        inflate(context, R.layout.slide_view_merge, this);
        mViewContent = (FrameLayout) findViewById(R.id.view_content);
        // Inflating into this row makes the layout's views children of the row itself, so child 1
        // is the action area and its width is the maximum scroll.
        mHolder = getChildAt(1);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setContentView(View view) {
        mViewContent.addView(view);
    }

    public void setOnSlideListener(OnSlideListener listener) {
        mOnSlideListener = listener;
    }

    /** 收回右侧操作区 */
    public void shrink() {
        if (getScrollX() != 0) {
            smoothScrollTo(0);
        }
    }

    private void smoothScrollTo(int destX) {
        int scrollX = getScrollX();
        // The duration is three milliseconds per pixel to travel, e.g. closing from scrollX 120
        // takes 360 ms; removing any pending step stops two runnables from advancing the same
        // scroller.
        mScroller.startScroll(scrollX, 0, destX - scrollX, 0, Math.abs(destX - scrollX) * 3);
        removeCallbacks(mScrollStep);
        postOnAnimation(mScrollStep);
    }

    private void notifySlide(int status) {
        if (mOnSlideListener != null) {
            mOnSlideListener.onSlide(this, status);
        }
    }

    /**
     * 处理 ListView 交来的触摸事件。
     * @return true 表示正在横向滑动本行，ListView 不应再处理（点击、长按）
     */
    public boolean onRequireTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        int holderWidth = mHolder.getWidth();
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mScroller.forceFinished(true);
            mDownX = mLastX = x;
            mDownY = y;
            mDragging = false;
            mVertical = false;
            return false;
        case MotionEvent.ACTION_MOVE:
            if (!mDragging && !mVertical) {
                float dx = Math.abs(x - mDownX);
                float dy = Math.abs(y - mDownY);
                // A drag starts only past the touch slop and when horizontal movement is more than
                // twice the vertical, e.g. dx 30 with dy 10 starts one but dx 30 with dy 20 does
                // not; once vertical is chosen, the row ignores the rest of the gesture.
                if (dx > mTouchSlop && dx > 2 * dy) {
                    mDragging = true;
                    // Resetting the last x here keeps the slop distance from being applied as a
                    // sudden jump.
                    mLastX = x;
                    notifySlide(STATUS_MOVING);
                } else if (dy > mTouchSlop) {
                    mVertical = true;
                }
            }
            if (mDragging) {
                int newScrollX = getScrollX() + (int) (mLastX - x);
                // Clamped to 0..holderWidth, so the row cannot scroll right of its start or past
                // the action area.
                scrollTo(Math.max(0, Math.min(newScrollX, holderWidth)), 0);
                mLastX = x;
            }
            // Before a drag starts this returns false, leaving the event to the list.
            return mDragging;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (!mDragging) {
                return false;
            }
            mDragging = false;
            // 拉出超过一半就展开，否则收回
            boolean open = getScrollX() > holderWidth / 2;
            smoothScrollTo(open ? holderWidth : 0);
            notifySlide(open ? STATUS_ON : STATUS_OFF);
            return true;
        }
        return mDragging;
    }

    public interface OnSlideListener {
        /** @param status 0 已关闭，1 滑动中，2 已完全展开 */
        void onSlide(View view, int status);
    }
}
