/*
 * Side-menu container with two full-size layers: a menu frame underneath and a content frame on
 * top, shifted right by its translationX to reveal the menu. attachToActivity moves the activity's
 * existing views into the content frame and puts this view in their place. Opening and closing
 * animate that offset between 0 and the menu width. A horizontal drag moves the content directly
 * and settles it open or closed on release. dispatchDraw uses the same offset to paint a fade over
 * the exposed menu and a shadow at the content's left edge.
 */
package slidemenu;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 侧滑菜单：菜单在下层靠左，界面内容在上层，打开时内容向右平移露出菜单。
 * attachToActivity 后菜单和内容都在界面的 View 树中，Activity.findViewById 能找到菜单里的控件。
 */
public class SlidingMenu extends FrameLayout {

    private static final int ANIM_DURATION = 250;

    /**
     * The menu frame is added first, so it is drawn below the content frame. It stays invisible
     * while the content is not shifted.
     */
    private final FrameLayout mMenuFrame;
    private final FrameLayout mContentFrame;
    private final Paint mFadePaint = new Paint();
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    /** 边缘模式下，能拉出菜单的左边缘宽度 */
    private final int mEdgeSize;

    /**
     * Touch mode 1 lets a drag start anywhere; any other value allows it only inside the left edge
     * strip.
     */
    private int mTouchModeAbove;
    private float mFadeDegree;
    private Drawable mShadowDrawable;
    private int mShadowWidth;
    private int mBehindWidth;
    /**
     * This is the target state. It is set at the start of showMenu or showContent, not when the
     * animation ends.
     */
    private boolean mMenuShowing;

    private float mDownX, mDownY, mLastX;
    /**
     * mTracking means the current gesture may still become a drag. mDragging means it has passed
     * the slop horizontally and now moves the content.
     */
    private boolean mTracking;
    private boolean mDragging;
    private VelocityTracker mVelocityTracker;
    private ValueAnimator mAnimator;

    public SlidingMenu(Context context) {
        super(context);
        mMenuFrame = new FrameLayout(context);
        mMenuFrame.setVisibility(View.INVISIBLE);
        addView(mMenuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mContentFrame = new FrameLayout(context);
        addView(mContentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        // The fling threshold is four times the system minimum, so only a fast swipe decides open
        // or closed regardless of position.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 4;
        // The edge strip is 48 density-independent pixels; at density 2.0 that is 96 pixels.
        mEdgeSize = (int) (48 * getResources().getDisplayMetrics().density);
    }

    /** 0：菜单在左侧（本应用只用这一种） */
    public void setMode(int mode) {
    }

    /** 0：只有从左边缘能拉出菜单；1：整个界面都能拉出 */
    public void setTouchModeAbove(int mode) {
        mTouchModeAbove = mode;
    }

    /** 菜单未完全打开时盖在菜单上的暗色程度，0~1 */
    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
    }

    public void setShadowDrawable(int resId) {
        mShadowDrawable = getResources().getDrawable(resId, getContext().getTheme());
        invalidate();
    }

    public void setShadowWidth(int width) {
        mShadowWidth = width;
        invalidate();
    }

    public void setBehindWidth(int width) {
        mBehindWidth = width;
        // The menu frame's params exist from the constructor's addView. The new width takes effect
        // on the requested relayout.
        mMenuFrame.getLayoutParams().width = width;
        mMenuFrame.requestLayout();
    }

    public void setMenu(int layoutResId) {
        mMenuFrame.removeAllViews();
        // Inflating with attachToRoot true adds the layout straight into the menu frame, after any
        // earlier menu was removed.
        LayoutInflater.from(getContext()).inflate(layoutResId, mMenuFrame, true);
    }

    /**
     * 把界面的内容放到菜单上层。
     * @param slideStyle 1：只滑动内容区域（android.R.id.content 的内容）；0：滑动整个窗口
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        // slideStyle 1 wraps only the children of the content view area. Any other value wraps the
        // decor view's children, so the whole window slides.
        ViewGroup parent = slideStyle == 1
                ? (ViewGroup) activity.findViewById(android.R.id.content)
                : (ViewGroup) activity.getWindow().getDecorView();
        // 内容层用窗口背景，不透出下面的菜单
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
        // getResourceId returns 0 if the theme gives no resource, and setBackgroundResource(0)
        // then clears the background.
        mContentFrame.setBackgroundResource(a.getResourceId(0, 0));
        a.recycle();
        // Each child must leave its old parent before addView, since a view has only one parent.
        // Taking index 0 repeatedly keeps the original order.
        while (parent.getChildCount() > 0) {
            View child = parent.getChildAt(0);
            parent.removeViewAt(0);
            mContentFrame.addView(child);
        }
        // This container becomes the parent's only child, which puts the menu's views in the
        // activity's view tree.
        parent.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    public void showMenu() {
        mMenuShowing = true;
        animateContentTo(getBehindWidth());
    }

    public void showContent() {
        mMenuShowing = false;
        animateContentTo(0);
    }

    private int getBehindWidth() {
        // A width set through setBehindWidth wins. With 0 or less it falls back to the menu
        // frame's current width, which is 0 before the first layout.
        return mBehindWidth > 0 ? mBehindWidth : mMenuFrame.getWidth();
    }

    /** 内容层右移 offset 像素 */
    private void setContentOffset(float offset) {
        mContentFrame.setTranslationX(offset);
        // Visibility follows the offset, so a closed menu is hidden and not drawn.
        mMenuFrame.setVisibility(offset > 0 ? View.VISIBLE : View.INVISIBLE);
        invalidate();
    }

    private void animateContentTo(int offset) {
        cancelAnimation();
        // Any running animator was cancelled first, so only one writes the offset. Starting from
        // the current translation lets an interrupted drag or animation continue smoothly; with
        // width 300 and translation 120, showMenu animates 120 to 300 over 250 ms.
        mAnimator = ValueAnimator.ofFloat(mContentFrame.getTranslationX(), offset);
        mAnimator.setDuration(ANIM_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setContentOffset((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    private void cancelAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int offset = (int) mContentFrame.getTranslationX();
        if (offset <= 0) {
            return;
        }
        // 菜单上的渐暗层，越接近完全打开越亮
        float openRatio = Math.min(1f, offset / (float) Math.max(1, getBehindWidth()));
        // Example: fade degree 0.4, width 300, offset 150 gives openRatio 0.5 and alpha
        // 255*0.4*0.5 = 51. Fully open gives alpha 0, so nothing is drawn.
        int alpha = (int) (255 * mFadeDegree * (1 - openRatio));
        if (alpha > 0) {
            mFadePaint.setColor(Color.argb(alpha, 0, 0, 0));
            canvas.drawRect(0, 0, offset, getHeight(), mFadePaint);
        }
        // 内容层左边的阴影
        if (mShadowDrawable != null && mShadowWidth > 0) {
            // The shadow sits just left of the shifted content edge, drawn over the menu.
            mShadowDrawable.setBounds(offset - mShadowWidth, 0, offset, getHeight());
            mShadowDrawable.draw(canvas);
        }
    }

    // ---------- 手势：横向拖动打开/关闭菜单 ----------

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = mLastX = ev.getX();
            mDownY = ev.getY();
            mDragging = false;
            if (mMenuShowing) {
                // 菜单打开时，露出的内容区域只能拖回或点击关闭
                mTracking = mDownX >= mContentFrame.getTranslationX();
                // Returning true steals the gesture from the content's children from the down
                // event on, so taps on the exposed content never reach them.
                return mTracking;
            }
            // While the menu is closed nothing is intercepted on down. Tracking only records
            // whether a later move may start a drag, per mTouchModeAbove.
            mTracking = mTouchModeAbove == 1 || mDownX < mEdgeSize;
            return false;
        case MotionEvent.ACTION_MOVE:
            return checkStartDrag(ev);
        }
        return false;
    }

    /** 横向移动超过阈值就开始拖动，先纵向移动则放弃 */
    private boolean checkStartDrag(MotionEvent ev) {
        if (mTracking && !mDragging) {
            float dx = Math.abs(ev.getX() - mDownX);
            float dy = Math.abs(ev.getY() - mDownY);
            // Horizontal movement wins only when it exceeds both the slop and the vertical
            // movement. If vertical movement passes the slop first, tracking stops for the rest of
            // the gesture. Starting a drag cancels any animation and stops ancestors from
            // intercepting.
            if (dx > mTouchSlop && dx > dy) {
                mDragging = true;
                mLastX = ev.getX();
                cancelAnimation();
                getParent().requestDisallowInterceptTouchEvent(true);
            } else if (dy > mTouchSlop) {
                mTracking = false;
            }
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Gestures that are neither tracked nor dragged are declined, so they fall through to
        // other views.
        if (!mTracking && !mDragging) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_MOVE:
            if (checkStartDrag(ev)) {
                // Moves by the delta since the last event, clamped to 0..menu width. Example:
                // translation 100, last x 200, new x 230 gives 130.
                float offset = mContentFrame.getTranslationX() + ev.getX() - mLastX;
                setContentOffset(Math.max(0, Math.min(offset, getBehindWidth())));
                mLastX = ev.getX();
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mDragging) {
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocity = mVelocityTracker.getXVelocity();
                // Velocity is in pixels per second. A fast swipe right opens and a fast swipe left
                // closes; otherwise the menu opens only when past half its width, e.g. at 160 with
                // width 300.
                boolean open = velocity > mMinFlingVelocity
                        || (velocity > -mMinFlingVelocity && mContentFrame.getTranslationX() > getBehindWidth() / 2);
                if (open) {
                    showMenu();
                } else {
                    showContent();
                }
            } else if (mMenuShowing && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                // 点击露出的内容区域，关闭菜单
                showContent();
            }
            mDragging = false;
            mTracking = false;
            // The tracker is recycled at the end of each gesture and obtained again on the next
            // event.
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            break;
        }
        return true;
    }
}
