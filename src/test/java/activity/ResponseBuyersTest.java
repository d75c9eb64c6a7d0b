/*
 * Drives the buyer-response screen end to end through TestSupport. A logged-in main screen places
 * an order that buyers answer, and the tests check the list's three sort orders, the 30-minute
 * countdown, the swipe-to-open rows, the confirm screen, picking a buyer, and the two ways the
 * choice can end. Rows are read as text so that a whole ordering can be compared as one string.
 * lastOrder reads the backend's newest order for the test's own phone number, and the tests track
 * its category field: 3 after a pick and 4 after a cancel.
 */
package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import bean.ResponseBuyerItem;

import com.google.gson.JsonObject;
import com.zenvilio.seller.R;

import data.SendingOrder;

import dialog.CommonDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import support.TestSupport;

/** The buyers who responded to a sent order: list, sorting, countdown, swipe, pick, cancel. */
@RunWith(RobolectricTestRunner.class)
public class ResponseBuyersTest {

    /**
     * Finds the view by id inside a row or the whole window and reads its text; an id that is not
     * a TextView throws ClassCastException.
     */
    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Each row as "name distance-km minutes". */
    static String rows(ListView list) {
        // Makes the shadow ListView build and lay out its child rows, so that getChildCount and
        // getChildAt below see real row views.
        shadowOf(list).populateItems();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row showing a name, 2 km and 6 minutes becomes "<name> 2 6"; the list's toString
            // then joins rows as "[a, b, ...]".
            rows.add(text(row, R.id.tvName) + " " + text(row, R.id.tvDistance) + " " + text(row, R.id.tvTime));
        }
        return rows.toString();
    }

    static JsonObject lastOrder(String phone) {
        List<JsonObject> orders = TestSupport.backend().ordersOf(phone);
        // The newest order is the last one in the list. A phone with no orders would make this
        // throw IndexOutOfBoundsException.
        return orders.get(orders.size() - 1);
    }

    @Test
    public void buyersAreSortedSwipedOpenedAndPicked() throws Exception {
        String phone = "13800005010";
        MainActivity main = TestSupport.login(phone);
        ResponseBuyersActivity buyers = TestSupport.respondedOrder(main, "旧纸箱");
        View screen = buyers.getWindow().getDecorView();
        ListView list = (ListView) buyers.findViewById(R.id.mListView);
        // The order the rows arrive in. Clicking the default sort after the other two must restore
        // exactly this string.
        String byDefault = "[王建国 2 6, 李秀英 1 4, 张伟 2 7, 陈芳 9 27]";
        assertEquals(byDefault, rows(list));
        assertEquals("4", text(screen, R.id.tvBuyerCount));
        buyers.findViewById(R.id.rbAppraise).performClick();
        // The appraisal sort puts the farthest buyer (9 km) first, so this ordering is not derived
        // from distance.
        assertEquals("[陈芳 9 27, 王建国 2 6, 李秀英 1 4, 张伟 2 7]", rows(list));
        buyers.findViewById(R.id.rbDistance).performClick();
        // Ascending by distance: 1, 2, 2, 9. The two 2 km rows appear with the 6-minute one before
        // the 7-minute one.
        assertEquals("[李秀英 1 4, 王建国 2 6, 张伟 2 7, 陈芳 9 27]", rows(list));
        buyers.findViewById(R.id.rbDefault).performClick();
        assertEquals(byDefault, rows(list));

        // 30 minutes to choose, counting down
        assertEquals("30:0", text(screen, R.id.tvMinuteCount) + ":" + text(screen, R.id.tvSecondCount));
        // Waits in real time for the minute display to fall from 30 to 29, which shows that the
        // countdown ticks rather than only showing its start value.
        TestSupport.waitUntil(() -> "29".equals(text(screen, R.id.tvMinuteCount)));

        // a left swipe opens the first row; a tap then only closes it
        View first = list.getChildAt(0);
        // The vertical middle of the first row, so that the whole swipe stays on that row.
        float y = first.getTop() + first.getHeight() / 2f;
        // Moves from 10 px inside the right edge to x = 10, which is a leftward swipe across
        // almost the full width.
        TestSupport.swipe(list, list.getWidth() - 10, y, 10, y);
        // An open row is scrolled by exactly the width of its hidden select area.
        assertEquals(first.findViewById(R.id.layoutSelect).getWidth(), first.getScrollX());
        list.performItemClick(first, 0, 0);
        TestSupport.waitUntil(() -> first.getScrollX() == 0);
        assertNull(shadowOf(buyers).getNextStartedActivity());
        // a tap on a closed row opens the buyer confirm screen
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent toConfirm = shadowOf(buyers).getNextStartedActivity();
        assertEquals(BuyerConfirmActivity.class.getName(), toConfirm.getComponent().getClassName());
        // The buyer is passed as a serialized ResponseBuyerItem under "data". Row 1 in the default
        // order is the 1 km buyer.
        assertEquals("李秀英", ((ResponseBuyerItem) toConfirm.getSerializableExtra("data")).name);
        assertEquals(lastOrder(phone).get("orderId").getAsString(), toConfirm.getStringExtra("orderId"));

        // "选TA" confirms the buyer; the main screen shows the started order's buyer
        TestSupport.pickBuyer(buyers, 0);
        // Picking a buyer finishes this screen. The order moves to category 3, and the main screen
        // shows the started-order panel with that buyer's company and phone.
        assertTrue(buyers.isFinishing());
        assertEquals(3, lastOrder(phone).get("category").getAsInt());
        View home = main.getWindow().getDecorView();
        assertEquals(View.VISIBLE, home.findViewById(R.id.layoutOrderStarted).getVisibility());
        assertEquals("建国废品回收站", text(home, R.id.tvBuyerCompany));
        assertEquals("13905710001", text(home, R.id.tvBuyerPhone));
        assertEquals("未卖", text(home, R.id.btnTitleBarRight));
    }

    @Test
    public void countdownEndAndCancelBothEndTheChoice() throws Exception {
        String phone = "13800005011";
        MainActivity main = TestSupport.login(phone);
        ResponseBuyersActivity buyers = TestSupport.respondedOrder(main, "旧书");
        // the last second of the 30 minutes
        Field left = ResponseBuyersActivity.class.getDeclaredField("currCountingSecond");
        left.setAccessible(true);
        left.setInt(buyers, 1);
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog);
        Dialog over = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) over.findViewById(R.id.tvMsg)).getText().toString().contains("本次买卖已取消"));
        // When the countdown ends, the SendingOrder singleton is released before the user
        // dismisses the dialog.
        assertNull(SendingOrder.getInstance());
        over.findViewById(R.id.btnLeft).performClick();
        assertTrue(buyers.isFinishing());

        // the screen again, from the side menu: that order's buyers; back asks first, then cancels the order
        main.findViewById(R.id.tvResponseBuyers).performClick();
        // Robolectric only records the activity start, so the screen is built here from the intent
        // that the main screen sent.
        ResponseBuyersActivity again = Robolectric.buildActivity(ResponseBuyersActivity.class,
                TestSupport.nextStartedActivity(main)).setup().get();
        ListView list = (ListView) again.findViewById(R.id.mListView);
        // The buyers load asynchronously; the wait is for all four to reach the adapter.
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 4);
        again.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("您确定要取消订单？", ((TextView) ask.findViewById(R.id.tvMsg)).getText().toString());
        // Back only asks for confirmation at first; the screen stays open until the left button
        // confirms.
        assertFalse(again.isFinishing());
        ask.findViewById(R.id.btnLeft).performClick();
        TestSupport.waitUntil(again::isFinishing);
        assertEquals(4, lastOrder(phone).get("category").getAsInt());
        // Cancelling from this screen records reason "13", whereas the not-sold path in
        // StartedOrderTest records "12".
        assertEquals("13", lastOrder(phone).get("cancelReason").getAsString());
    }
}
