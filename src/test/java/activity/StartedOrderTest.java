/*
 * Covers the started-order panel on the main screen after a buyer is picked: the dial intent, the
 * sold path through CompleteOrderDialog with its input checks, and the not-sold path through
 * CancelReasonActivity. Both paths read the backend's newest order for the test's phone to check
 * its category (3 while started, 2 after sold, 4 after a cancel), price, rating score and cancel
 * reason. Both also check that the panel is hidden at the end.
 */
package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zenvilio.seller.R;

import dialog.CompleteOrderDialog;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import support.TestSupport;

/** The started order on the main screen: call, sold (amount and rating), not sold (a reason). */
@RunWith(RobolectricTestRunner.class)
public class StartedOrderTest {

    static JsonObject lastOrder(String phone) {
        List<JsonObject> orders = TestSupport.backend().ordersOf(phone);
        return orders.get(orders.size() - 1);
    }

    /** The toast a click on the view gives. */
    static String toastOf(View v) {
        // Resets the toast record first so that an earlier toast is not read as this click's; the
        // result is null when the click shows no toast.
        ShadowToast.reset();
        v.performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void soldTakesAmountAndRatingThenAppraisesAndShares() throws Exception {
        String phone = "13800005014";
        MainActivity main = TestSupport.login(phone);
        TestSupport.pickBuyer(TestSupport.respondedOrder(main, "旧沙发"), 0);
        assertEquals("杭州市上城区延安路98号", ((TextView) main.findViewById(R.id.tvBuyerAddress)).getText().toString());
        main.findViewById(R.id.ivCall).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The call icon opens the dialer with ACTION_DIAL rather than placing the call, using a
        // tel: URI with the picked buyer's phone.
        assertEquals("tel:13905710001", dial.getDataString());

        main.findViewById(R.id.btnConfirmSold).performClick();
        // Confirm-sold first opens a dialog that asks which way it went; its left button leads to
        // the sold form.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnLeft).performClick(); // 已卖
        Dialog sold = ShadowDialog.getLatestDialog();
        assertTrue(sold instanceof CompleteOrderDialog);
        EditText amount = (EditText) sold.findViewById(R.id.etAmount);
        RatingBar rating = (RatingBar) sold.findViewById(R.id.rbAppraise);
        View ok = sold.findViewById(R.id.btnConfirm);
        // an empty or zero amount and a zero rating are refused
        assertEquals("请输入有效的交易金额", toastOf(ok));
        amount.setText("0");
        assertEquals("请输入有效的交易金额", toastOf(ok));
        amount.setText("35.5");
        assertEquals("请提交评分", toastOf(ok));
        // A refused submit changes nothing: the order is still in category 3.
        assertEquals(3, lastOrder(phone).get("category").getAsInt());
        rating.setRating(4);
        ok.performClick();
        Intent toShare = TestSupport.nextStartedActivity(main);
        assertEquals(ShareActivity.class.getName(), toShare.getComponent().getClassName());
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        JsonObject order = lastOrder(phone);
        assertEquals(2, order.get("category").getAsInt());
        assertEquals(35.5, order.get("price").getAsDouble(), 0);
        // A 4-star rating reaches the backend as 80, and the sold price 35.5 is stored exactly.
        assertEquals(80, order.get("appraiseScore").getAsInt());
        assertEquals(View.GONE, main.findViewById(R.id.layoutOrderStarted).getVisibility());
    }

    @Test
    public void notSoldCancelsWithTheChosenReason() throws Exception {
        String phone = "13800005015";
        MainActivity main = TestSupport.login(phone);
        TestSupport.pickBuyer(TestSupport.respondedOrder(main, "旧衣服"), 0);
        main.findViewById(R.id.btnTitleBarRight).performClick(); // 未卖
        Intent toReasons = TestSupport.nextStartedActivity(main);
        // The reasons screen is built from the intent the main screen started, because Robolectric
        // only records that start.
        CancelReasonActivity reasons = Robolectric.buildActivity(CancelReasonActivity.class, toReasons).setup().get();
        View first = reasons.findViewById(R.id.layoutFirstReason);
        View second = reasons.findViewById(R.id.layoutSecondReason);
        // The first reason starts selected. Selecting another one clears it, so only one reason is
        // selected at a time.
        assertTrue(first.isSelected());
        second.performClick();
        assertTrue(second.isSelected() && !first.isSelected());
        reasons.findViewById(R.id.btnConfirm).performClick();
        TestSupport.waitUntil(reasons::isFinishing);
        assertEquals(4, lastOrder(phone).get("category").getAsInt());
        // The second reason is sent as cancel reason "12".
        assertEquals("12", lastOrder(phone).get("cancelReason").getAsString());
        // Robolectric does not route results back by itself. Delivering the result here is what
        // lets the main screen hide the started panel and show its bottom layout again.
        shadowOf(main).receiveResult(toReasons, shadowOf(reasons).getResultCode(), null);
        assertEquals(Activity.RESULT_OK, shadowOf(reasons).getResultCode());
        assertEquals(View.GONE, main.findViewById(R.id.layoutOrderStarted).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutBottom).getVisibility());
    }
}
