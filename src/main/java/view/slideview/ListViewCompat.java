/*
 * ListView whose rows may be SlideView items. On each down it finds the row under the finger and
 * offers every event of that gesture to the row's onRequireTouchEvent. While the row reports
 * sliding, the list swallows the events and sends itself one cancel, so its own press, click and
 * long-press handling is dropped. Otherwise events get normal ListView handling.
 */
package view.slideview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * 行是 SlideView 的 ListView：把按下那一行的触摸交给它，横向滑动时不再当作点击。
 */
public class ListViewCompat extends ListView {

    private SlideView mFocusedItemView;
    private boolean mSliding;

    public ListViewCompat(Context context) {
        super(context);
    }

    public ListViewCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int position = pointToPosition((int) event.getX(), (int) event.getY());
            // pointToPosition gives an adapter position, and subtracting the first visible
            // position turns it into a child index. A down between rows, or on a row that isn't a
            // SlideView, leaves no focused row.
            View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
            mFocusedItemView = row instanceof SlideView ? (SlideView) row : null;
            mSliding = false;
        }
        boolean sliding = mFocusedItemView != null && mFocusedItemView.onRequireTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Cleared only after the up or cancel has been offered to the row, so the next gesture
            // starts fresh.
            mFocusedItemView = null;
        }
        if (sliding) {
            if (!mSliding) {
                // 取消列表对这次按下的点击/长按处理
                mSliding = true;
                // The cancel is a copy of the current event with its action changed, recycled
                // after use. mSliding ensures it is sent only once per gesture.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
