package slidemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import activity.MainActivity;
import activity.MyOrderListActivity;

import com.zenvilio.seller.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.TestSupport;

/** The side menu on the main screen: a swipe from the left edge opens it, a tap on the content or a swipe back closes it. */
@RunWith(RobolectricTestRunner.class)
public class SlidingMenuTest {

    @Test
    public void swipesOpenAndCloseTheMenu() {
        MainActivity main = TestSupport.login("13800001010");
        View window = main.getWindow().getDecorView();
        View number = main.findViewById(R.id.tvNumber);
        assertFalse(number.isShown());
        TestSupport.swipe(window, 150, 200, 300, 200); // not from the edge
        assertFalse(number.isShown());
        TestSupport.swipe(window, 5, 200, 200, 200);
        assertTrue(number.isShown());
        TestSupport.swipe(window, 300, 200, 300, 200); // a tap on the uncovered content
        assertFalse(number.isShown());
        main.findViewById(R.id.btnTitleBarLeft).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(number.isShown());
        int[] at = new int[2];
        main.findViewById(R.id.tvMyOrder).getLocationInWindow(at);
        TestSupport.swipe(window, at[0] + 5, at[1] + 5, at[0] + 5, at[1] + 5); // the menu's rows take taps
        assertEquals(MyOrderListActivity.class.getName(),
                TestSupport.nextStartedActivity(main).getComponent().getClassName());
        TestSupport.swipe(window, 300, 200, 20, 200);
        assertFalse(number.isShown());
    }
}
