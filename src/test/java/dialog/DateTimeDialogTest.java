/*
 * Opens DateTimeDialog on a bare activity and drives its year, month and day NumberPicker wheels
 * with synthetic touch drags. It checks that the day wheel's maximum follows the chosen month and
 * leap years. The confirm button passes a time in milliseconds to the left-button callback, and
 * the test formats it as yyyy-MM-dd to show which day survived the changes of limit.
 */
package dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.zenvilio.seller.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import view.NumberPicker;

/** The appointment dialog's day picker follows the month's length and leap years. */
@RunWith(RobolectricTestRunner.class)
public class DateTimeDialogTest {

    /** Drags the wheel up (it wraps) until it shows the value, as a finger would. */
    private static void pick(NumberPicker p, int value) {
        // Every event of the gesture shares this down time, while each move advances the event
        // time by 50 ms.
        long t = SystemClock.uptimeMillis();
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 90, 0));
        // Moves up 5 px at a time, starting at y = 85, until the wheel shows the value. The y >
        // -9999 bound stops it after about 2000 moves if the value never comes up, and the asserts
        // that follow then fail.
        for (int y = 85; p.getValue() != value && y > -9999; y -= 5) {
            p.dispatchTouchEvent(MotionEvent.obtain(t, t += 50, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        p.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 0, 0));
    }

    @Test
    public void dayFollowsMonthAndLeapYear() {
        DateTimeDialog dialog = new DateTimeDialog(Robolectric.buildActivity(Activity.class).setup().get());
        String[] set = new String[1];
        dialog.setLeftButton("确定", t -> set[0] = new SimpleDateFormat("yyyy-MM-dd").format(new Date(t)));
        dialog.show();
        // Running the looper lets the dialog lay out, so the wheels have a size before any touch
        // reaches them.
        shadowOf(Looper.getMainLooper()).idle(); // laid out
        NumberPicker year = (NumberPicker) dialog.findViewById(R.id.np1);
        NumberPicker month = (NumberPicker) dialog.findViewById(R.id.np2);
        NumberPicker day = (NumberPicker) dialog.findViewById(R.id.np3);
        pick(year, 2027);
        pick(month, 1);
        pick(day, 31);
        pick(month, 4);
        // 31 January, then April, gives a maximum of 30.
        assertEquals(30, day.getMaxValue());
        pick(month, 2);
        // 2027 is not a leap year, so February allows 28 days.
        assertEquals(28, day.getMaxValue());
        pick(year, 2028);
        // 2028 is a leap year, so February allows 29 days.
        assertEquals(29, day.getMaxValue());
        pick(month, 3);
        assertEquals(31, day.getMaxValue());
        pick(month, 2);
        assertEquals(29, day.getMaxValue());
        dialog.findViewById(R.id.dialog_confirm).performClick();
        // Raising the limit to 31 or 29 afterwards does not put the day back up.
        assertEquals("2028-02-28", set[0]); // the day shown, cut to 30, then 28
    }
}
