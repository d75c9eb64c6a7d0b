/*
 * Unit-level checks on shared pieces: the order-category notifier, the SendingOrder and
 * CurrStartedOrder singletons, a Gson round trip of SendingOrderData through CommonPref, how
 * TableDataListener uses its handler, and CommonDialog's one-button form. Both singletons are
 * static state, so release runs after every test to stop one test's instance from leaking into the
 * next.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.amap.api.maps.model.LatLng;
import com.google.gson.Gson;
import com.zenvilio.seller.R;

import db.TableDataListener;
import dialog.CommonDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import preference.CommonPref;

/** The small parts the screens rest on, where a rule of theirs can break. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @After
    public void release() {
        SendingOrder.releaseInstance();
        CurrStartedOrder.releaseInstance();
    }

    @Test
    public void categoryChangeReachesRegisteredListenersOnly() {
        List<String> heard = new ArrayList<String>();
        // Records each notice as "id:before>after", for example "o1:3>4".
        OrderCategoryChangeListener l = (id, before, after) -> heard.add(id + ":" + before + ">" + after);
        OrderCategoryChangeControler.registerListener(l);
        OrderCategoryChangeControler.notifyChange("o1", 3, 4);
        OrderCategoryChangeControler.unregisterListener(l);
        OrderCategoryChangeControler.notifyChange("o2", 3, 2);
        // Only the notice sent while the listener was registered is heard; "o2", sent after
        // unregistering, is not.
        assertEquals(List.of("o1:3>4"), heard);
    }

    @Test
    public void releasedOrdersAreGone() {
        SendingOrder first = SendingOrder.newInstance();
        // newInstance stores the instance it returns, so getInstance hands back that same object
        // until release sets it to null.
        assertSame(first, SendingOrder.getInstance());
        SendingOrder.releaseInstance();
        assertNull(SendingOrder.getInstance());
        assertSame(CurrStartedOrder.newInstance(), CurrStartedOrder.getInstance());
        CurrStartedOrder.releaseInstance();
        assertNull(CurrStartedOrder.getInstance());
    }

    /** The order form's backup as the buyer screen restores it: Gson over File and LatLng fields. */
    @Test
    public void sendingOrderBackupRestoresFilesAndPosition() {
        SendingOrderData data = new SendingOrderData();
        data.title = "旧书";
        data.audio = new File("/tmp/a.amr");
        data.photo = new File[] {new File("/tmp/p1.jpg")};
        data.geoPoint = new LatLng(30.27, 120.15);
        // Saved under the "sending_order_backup" key. The test reads that key back and has Gson
        // rebuild the object.
        CommonPref.setString("sending_order_backup", new Gson().toJson(data));
        SendingOrderData back = new Gson().fromJson(CommonPref.getString("sending_order_backup", ""),
                SendingOrderData.class);
        // File equality compares paths, so the round trip must keep the path string. The LatLng
        // must come back with the exact longitude.
        assertEquals(data.audio, back.audio);
        assertEquals(data.photo[0], back.photo[0]);
        assertEquals(120.15, back.geoPoint.longitude, 0);
        assertEquals("旧书", back.title);
    }

    @Test
    public void tableDataChangeIsPostedToTheHandler() {
        List<String> heard = new ArrayList<String>();
        new TableDataListener<String>(new Handler(Looper.getMainLooper())) {
            @Override
            public void onDataChanged(int type, String info) {
                heard.add(type + info);
            }
        }.notifyDataChange(TableDataListener.TYPE_ADD, "x");
        // notifyDataChange does not call onDataChanged directly; the call waits on the handler's
        // looper.
        assertTrue(heard.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // Running the main looper delivers it. TYPE_ADD prints as 1, which gives "1x".
        assertEquals(List.of("1x"), heard);
    }

    /** One-button dialog (right text null): the other button is hidden; the button runs its listener and closes. */
    @Test
    public void commonDialogButtonRunsListenerAndDismisses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<View> clicked = new ArrayList<View>();
        // Arguments in order: context, title, message, left text, left listener, right text and
        // right listener; a null right text hides the right button.
        CommonDialog dlg = new CommonDialog(activity, "提醒", "消息", "确定", clicked::add, null, null);
        dlg.show();
        assertEquals(View.GONE, dlg.findViewById(R.id.btnRight).getVisibility());
        dlg.findViewById(R.id.btnLeft).performClick();
        assertEquals(1, clicked.size());
        // One click runs the listener exactly once and then dismisses the dialog.
        assertFalse(dlg.isShowing());
    }
}
