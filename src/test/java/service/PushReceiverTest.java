/*
 * Feeds push traffic through TestSupport.push the way the push service would, then runs the
 * CommonService start that each delivery triggers, because Robolectric only records started
 * services. One sequence is followed: a client id stored in CommonPref and sent to the backend at
 * login; a type 2 message updating the count on the main screen; a type 7 for another order that
 * shows a toast and closes the order list; and a type 4 for the sending order that hides the
 * countdown and opens that order's buyer list. releaseOrder clears the SendingOrder singleton that
 * the test creates.
 */
package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import activity.MainActivity;
import activity.MyOrderListActivity;
import activity.ResponseBuyersActivity;

import com.zenvilio.seller.R;

import config.CommonConstants;

import data.SendingOrder;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import preference.CommonPref;
import support.TestSupport;

/** Push client id and messages, delivered through the receiver as the push service does. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void releaseOrder() {
        SendingOrder.releaseInstance();
    }

    /** A message from the push service; the receiver starts CommonService with it. */
    private void push(String payload) {
        TestSupport.push(payload);
        // The receiver acts on the main looper, so the looper is run before reading the service
        // start it recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        // Creates the service and gives it the receiver's intent with flags 0 and start id 1, so
        // the message is actually handled.
        Robolectric.buildService(CommonService.class, service).create().startCommand(0, 1);
    }

    @Test
    public void clientIdSentAtLoginAndMessagesReachTheScreens() {
        // app start: CommonService starts push, whose client id reaches the receiver
        Robolectric.buildService(CommonService.class, shadowOf(app).getNextStartedService()).create();
        // Running the looper lets the push client id reach the receiver, which stores it under
        // PUSH_ID.
        shadowOf(Looper.getMainLooper()).idle();
        String pushId = CommonPref.getString(CommonConstants.PUSH_ID, "");
        assertFalse(pushId.isEmpty());

        // an order waiting for buyers, then the main screen counts down
        SendingOrder order = SendingOrder.newInstance();
        // A sending order with this id and a current create time is in place before login, so the
        // main screen shows it waiting for buyers.
        order.orderId = "push-order-1";
        order.createTime = System.currentTimeMillis();
        String phone = "13800002012";
        MainActivity main = TestSupport.login(phone);
        // Logging in sends the stored client id to the backend for this phone.
        assertEquals(pushId, TestSupport.backend().pushId(phone));

        // A type 2 message carrying total 6 updates the notified count on the main screen.
        push("{\"type\":2,\"total\":6}");
        TextView count = (TextView) main.findViewById(R.id.tvBuyerCount);
        TestSupport.waitUntil(() -> count.getText().toString().contains("已通知了6家"));

        main.findViewById(R.id.tvMyOrder).performClick();
        MyOrderListActivity orders = Robolectric.buildActivity(MyOrderListActivity.class,
                TestSupport.nextStartedActivity(main)).setup().get();
        push("{\"type\":7,\"orderId\":\"other-order\"}");
        assertEquals("买家取消了订单，请在“我的订单”列表中查看详情", ShadowToast.getTextOfLatestToast());
        assertTrue(orders.isFinishing());

        push("{\"type\":4,\"orderId\":\"push-order-1\"}");
        assertEquals(View.GONE, main.findViewById(R.id.layoutCounting).getVisibility());
        // The buyer list is started only after the looper advances 100 ms, and it receives the
        // order id from the type 4 message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent buyers = shadowOf(app).getNextStartedActivity();
        assertEquals(ResponseBuyersActivity.class.getName(), buyers.getComponent().getClassName());
        assertEquals("push-order-1", buyers.getStringExtra("orderId"));
    }
}
