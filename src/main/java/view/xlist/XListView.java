/*
 * Adds a stretchable header above the rows and a footer below them, and turns vertical drags at
 * either end of the list into a taller header or a larger footer bottom margin. On release, a
 * header pulled past its content height starts a refresh and a footer pulled past 50 dp starts
 * loading more, each calling the listener; the caller ends them with stopRefresh and stopLoadMore.
 * Heights live in layout params and spring back through ValueAnimators, which are cancelled
 * whenever the finger moves that part again. The mPulling flag keeps the rest of a gesture with
 * the header or footer once pulling has begun.
 */
package view.xlist;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvilio.seller.R;

/**
 * 带下拉刷新头部和加载更多尾部的 ListView。
 * 头部是真正的 header，所以数据行的 position 从 1 开始。
 */
public class XListView extends ListView {

    /** 手指移动距离与头部/尾部拉伸距离之比 */
    private static final float OFFSET_RADIO = 1.8f;
    /** 尾部上拉超过此距离(dp)松手即加载更多 */
    private static final int PULL_LOAD_MORE_DELTA = 50;

    private IXListViewListener mListener;
    /**
     * -1 means no gesture is being tracked; onTouchEvent resets it on release and fills it from
     * the next event it sees.
     */
    private float mLastY = -1;
    /** 本次手势正在拉头部或尾部，列表不再处理 */
    private boolean mPulling;

    private final View mHeaderView;
    private final ViewGroup mHeaderContent;
    private final ImageView mHeaderArrow;
    private final View mHeaderProgress;
    private final TextView mHeaderHint;
    private final TextView mHeaderTime;
    private boolean mEnablePullRefresh = true;
    /**
     * True from a release past the threshold until stopRefresh; while set, the header rests at its
     * content height and the hint is not changed by dragging.
     */
    private boolean mPullRefreshing = false;
    /**
     * Mirrors whether the hint currently reads as ready, so setHeaderReady changes the text and
     * arrow only when readiness actually flips.
     */
    private boolean mHeaderReady = false;
    private ValueAnimator mHeaderAnimator;

    private final View mFooterView;
    private final View mFooterContent;
    private final View mFooterProgress;
    private final TextView mFooterHint;
    private boolean mEnablePullLoad;
    private boolean mPullLoading;
    private ValueAnimator mFooterAnimator;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHeaderView = inflate(context, R.layout.xlistview_header, null);
        mHeaderContent = (ViewGroup) mHeaderView.findViewById(R.id.xlistview_header_content);
        mHeaderArrow = (ImageView) mHeaderView.findViewById(R.id.xlistview_header_arrow);
        mHeaderProgress = mHeaderView.findViewById(R.id.xlistview_header_progressbar);
        mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
        mHeaderTime = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
        // Added as not selectable so a tap on it is no item click; as the first header, it moves
        // data rows to position 1.
        addHeaderView(mHeaderView, null, false);

        mFooterView = inflate(context, R.layout.xlistview_footer, null);
        mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
        mFooterProgress = mFooterView.findViewById(R.id.xlistview_footer_progressbar);
        mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
        addFooterView(mFooterView, null, false);
        // The footer starts hidden and unclickable until the caller enables loading more.
        setPullLoadEnable(false);
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        if (enable) {
            mPullLoading = false;
            // Called after clearing mPullLoading, so the footer shows the normal hint and hides
            // the progress.
            setFooterState(false);
            mFooterContent.setVisibility(View.VISIBLE);
            mFooterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLoadMore();
                }
            });
        } else {
            mFooterContent.setVisibility(View.GONE);
            mFooterView.setOnClickListener(null);
            mFooterView.setClickable(false);
        }
    }

    public void stopRefresh() {
        if (mPullRefreshing) {
            mPullRefreshing = false;
            // With mPullRefreshing now false, this animates the header from its current height
            // down to 0.
            resetHeaderHeight();
        }
    }

    public void stopLoadMore() {
        if (mPullLoading) {
            mPullLoading = false;
            setFooterState(false);
        }
    }

    public void setRefreshTime(String time) {
        mHeaderTime.setText(time);
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    // ---------- 头部 ----------

    private int getHeaderVisibleHeight() {
        // The visible part of the header is the content's layout-params height, which the drag
        // code sets directly rather than measuring.
        return mHeaderContent.getLayoutParams().height;
    }

    private void setHeaderVisibleHeight(int height) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
        // Negative heights are clamped to 0, so an upward drag past closed simply keeps the header
        // hidden.
        lp.height = Math.max(0, height);
        mHeaderContent.setLayoutParams(lp);
    }

    /** 头部内容的完整高度，拉过它松手就刷新 */
    private int getHeaderContentHeight() {
        // The threshold is the first child's declared layout height, not its measured height.
        return mHeaderContent.getChildAt(0).getLayoutParams().height;
    }

    private void updateHeaderHeight(float delta) {
        if (mHeaderAnimator != null) {
            // A finger moving the header again stops any return animation, so the two do not fight
            // over the height.
            mHeaderAnimator.cancel();
        }
        setHeaderVisibleHeight((int) delta + getHeaderVisibleHeight());
        if (mEnablePullRefresh && !mPullRefreshing) {
            // While refreshing, the hint stays on loading, so readiness is updated only when not
            // refreshing.
            setHeaderReady(getHeaderVisibleHeight() > getHeaderContentHeight());
        }
    }

    private void setHeaderReady(boolean ready) {
        if (ready == mHeaderReady) {
            return;
        }
        mHeaderReady = ready;
        mHeaderHint.setText(ready ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
        // The arrow turns to 180 degrees when ready and back to 0 otherwise, over 180 ms.
        mHeaderArrow.animate().rotation(ready ? 180 : 0).setDuration(180);
    }

    private void showHeaderRefreshing(boolean refreshing) {
        mHeaderArrow.animate().cancel();
        // Cancelling the arrow's rotation and zeroing it leaves the arrow unturned for the next
        // pull after a refresh.
        mHeaderArrow.setRotation(0);
        mHeaderArrow.setVisibility(refreshing ? View.INVISIBLE : View.VISIBLE);
        mHeaderProgress.setVisibility(refreshing ? View.VISIBLE : View.INVISIBLE);
        mHeaderHint.setText(refreshing ? R.string.xlistview_header_hint_loading : R.string.xlistview_header_hint_normal);
        // Cleared so the next drag past the threshold updates the hint again through
        // setHeaderReady.
        mHeaderReady = false;
    }

    /** 头部收回：刷新中停在完整高度，否则收起 */
    private void resetHeaderHeight() {
        if (!mPullRefreshing) {
            showHeaderRefreshing(false);
        }
        // e.g. while refreshing with a content height of 60 and the header pulled to 150, it
        // animates from 150 to 60; if it is already at 60 or less, it stays put.
        int target = mPullRefreshing ? getHeaderContentHeight() : 0;
        int from = getHeaderVisibleHeight();
        if (mPullRefreshing && from <= target) {
            return;
        }
        mHeaderAnimator = ValueAnimator.ofInt(from, target).setDuration(250);
        mHeaderAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setHeaderVisibleHeight((Integer) animation.getAnimatedValue());
            }
        });
        mHeaderAnimator.start();
    }

    // ---------- 尾部 ----------

    private void setFooterState(boolean ready) {
        // Progress and hint swap on mPullLoading; the ready flag only picks the hint text.
        mFooterProgress.setVisibility(mPullLoading ? View.VISIBLE : View.INVISIBLE);
        mFooterHint.setVisibility(mPullLoading ? View.INVISIBLE : View.VISIBLE);
        mFooterHint.setText(ready ? R.string.xlistview_footer_hint_ready : R.string.xlistview_footer_hint_normal);
    }

    private int getFooterBottomMargin() {
        return ((LinearLayout.LayoutParams) mFooterContent.getLayoutParams()).bottomMargin;
    }

    private void setFooterBottomMargin(int margin) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFooterContent.getLayoutParams();
        lp.bottomMargin = Math.max(0, margin);
        mFooterContent.setLayoutParams(lp);
    }

    private void updateFooterHeight(float delta) {
        if (mFooterAnimator != null) {
            mFooterAnimator.cancel();
        }
        setFooterBottomMargin(getFooterBottomMargin() + (int) delta);
        if (mEnablePullLoad && !mPullLoading) {
            // Ready once the margin passes 50 dp in pixels, e.g. 150 px at density 3.0.
            setFooterState(getFooterBottomMargin() > dp(PULL_LOAD_MORE_DELTA));
        }
        // 保持滚动在底部，让拉高的尾部可见
        setSelection(getCount() - 1);
    }

    private void resetFooterHeight() {
        // Unlike the header, the footer always returns to margin 0, even while loading.
        mFooterAnimator = ValueAnimator.ofInt(getFooterBottomMargin(), 0).setDuration(250);
        mFooterAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setFooterBottomMargin((Integer) animation.getAnimatedValue());
            }
        });
        mFooterAnimator.start();
    }

    private void startLoadMore() {
        // Prevents a second onLoadMore while one is outstanding, whether it was started by a pull
        // or a footer click.
        if (mPullLoading) {
            return;
        }
        mPullLoading = true;
        setFooterState(false);
        if (mListener != null) {
            mListener.onLoadMore();
        }
    }

    private int dp(int value) {
        // Truncates toward zero, e.g. 50 dp at density 1.5 gives 75.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    // ---------- 手势 ----------

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // If the down event never reached this method, measuring starts from the first event seen.
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mLastY = ev.getRawY();
            break;
        case MotionEvent.ACTION_MOVE:
            // Raw screen y is used, so the delta is the finger's own movement.
            float deltaY = ev.getRawY() - mLastY;
            mLastY = ev.getRawY();
            // The header grows only while position 0, the header, is showing and it is either
            // already open or the finger moves down; dividing by 1.8 means a 180 px drag opens it
            // 100 px.
            if (mEnablePullRefresh && getFirstVisiblePosition() == 0
                    && (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
                // 顶部下拉：拉出头部
                updateHeaderHeight(deltaY / OFFSET_RADIO);
                takeOverGesture(ev);
                return true;
            } else if (mEnablePullLoad && !mPullLoading && getLastVisiblePosition() == getCount() - 1
                    && (getFooterBottomMargin() > 0 || deltaY < 0)) {
                // 底部上拉：拉高尾部
                updateFooterHeight(-deltaY / OFFSET_RADIO);
                takeOverGesture(ev);
                return true;
            } else if (mPulling) {
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mLastY = -1;
            // On release the header is settled first, then the footer, and last the takeover ends.
            if (getFirstVisiblePosition() == 0 && getHeaderVisibleHeight() > 0) {
                if (mEnablePullRefresh && !mPullRefreshing
                        && getHeaderVisibleHeight() > getHeaderContentHeight()) {
                    mPullRefreshing = true;
                    showHeaderRefreshing(true);
                    if (mListener != null) {
                        mListener.onRefresh();
                    }
                }
                // Runs whether or not a refresh began: to content height when refreshing,
                // otherwise to 0.
                resetHeaderHeight();
            }
            if (getFooterBottomMargin() > 0) {
                // Loading starts only past 50 dp; otherwise the footer just springs back.
                if (mEnablePullLoad && getFooterBottomMargin() > dp(PULL_LOAD_MORE_DELTA)) {
                    startLoadMore();
                }
                resetFooterHeight();
            }
            if (mPulling) {
                mPulling = false;
                // The release is consumed, so the list does not treat the end of a pull as a tap.
                return true;
            }
            break;
        }
        return super.onTouchEvent(ev);
    }

    /** 拉动开始时取消列表自己的点击/滚动，之后整个手势由头部或尾部处理 */
    private void takeOverGesture(MotionEvent ev) {
        if (!mPulling) {
            mPulling = true;
            // A copy of the current event turned into a cancel makes ListView drop its pressed
            // state and any pending click or long press; it is recycled once delivered.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
    }

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }
}
