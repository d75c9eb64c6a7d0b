package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import bean.OrderItem;

import com.zenvilio.seller.R;

import config.BaseApplication;
import config.Urls;

import httptask.HttpUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import support.TestSupport;

/** My orders from the side menu: tabs, load more, refresh, delete in edit mode, a row opens its detail. */
@RunWith(RobolectricTestRunner.class)
public class MyOrderListTest {

    /** Posts form field "value" (with the token) as the app's screens do; returns the backend's answer. */
    static JSONObject post(String url, Object... kv) throws Exception {
        JSONObject json = new JSONObject().put("accessToken", BaseApplication.getApplication().getAccessToken());
        for (int i = 0; i < kv.length; i += 2) {
            json.put((String) kv[i], kv[i + 1]);
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("value", json.toString()));
        return new JSONObject(HttpUtil.doPost(url, params));
    }

    /** Uploads a file as the order form does (uploadPic) and returns its id. */
    static String upload(String name, String content) throws Exception {
        File f = File.createTempFile("upload", name);
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        MultipartEntity entity = new MultipartEntity();
        entity.addPart("myFile[]", new FileBody(f));
        return new JSONObject(HttpUtil.doPost(Urls.FILE_UPLOAD, entity)).getJSONArray("data").getJSONObject(0).getString("id");
    }

    /** An order as the app makes it: saveOrder, confirmBuyer (→3), then appraise (→2) or cancelOrder (→4). */
    static String order(int category, String photo, String audio) throws Exception {
        String id = post(Urls.CREATE_ORDER, "title", "旧报纸", "address", "文三路1号", "sellerLatitude", "30.2741",
                "sellerLongitude", "120.1551", "kind", "纸箱", "phoneNumber", "13800006019", "remark", "下午在家",
                "type", "1", "city", "杭州", "photo", photo, "audio", audio).getString("orderId");
        post(Urls.SELECT_BUYER, "orderBuyerId",
                post(Urls.BUYERS_LIST, "orderId", id).getJSONArray("data").getJSONObject(0).getString("orderBuyerId"));
        if (category == 2) {
            post(Urls.COMPLETE_ORDER, "orderId", id, "score", 80, "price", 12.5);
        } else if (category == 4) {
            post(Urls.CANCEL_ORDER, "orderId", id, "cancelReason", "13");
        }
        return id;
    }

    /** The side menu's "my orders", once its first page is shown. */
    static MyOrderListActivity openMyOrders(MainActivity main) {
        main.findViewById(R.id.tvMyOrder).performClick();
        MyOrderListActivity list = Robolectric.buildActivity(MyOrderListActivity.class,
                TestSupport.nextStartedActivity(main)).setup().get();
        TestSupport.waitUntil(() -> rows(list) > 0);
        return list;
    }

    /** Order rows shown (the list adds a header and a footer). */
    static int rows(MyOrderListActivity list) {
        return ((ListView) list.findViewById(R.id.mListView)).getAdapter().getCount() - 2;
    }

    /** The order of the row at list position pos (1 = first row, below the header). */
    static OrderItem row(MyOrderListActivity list, int pos) {
        return (OrderItem) ((ListView) list.findViewById(R.id.mListView)).getItemAtPosition(pos);
    }

    /** A finger pulls the list down and lets go: page 1 is loaded again. */
    static void pull(ListView lv) {
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            lv.onTouchEvent(MotionEvent.obtain(0, 0, e[0], 10, e[1], 0));
        }
    }

    @Test
    public void tabsPagesRefreshDeleteAndDetail() throws Exception {
        MainActivity main = TestSupport.login("13800006010");
        for (int i = 0; i < 11; i++) {
            order(2, "", "");
        }
        String started = order(3, "", "");
        String cancelled = order(4, "", "");
        MyOrderListActivity list = openMyOrders(main);
        ListView lv = (ListView) list.findViewById(R.id.mListView);
        Button edit = (Button) list.findViewById(R.id.btnTitleBarRight);
        assertEquals(10, rows(list));
        assertEquals(cancelled, row(list, 1).orderId);

        list.findViewById(R.id.rbUncompleted).performClick();
        assertEquals(1, rows(list));
        assertEquals(started, row(list, 1).orderId);
        assertEquals(View.GONE, edit.getVisibility());
        list.findViewById(R.id.rbCompleted).performClick();
        assertEquals(8, rows(list));
        assertEquals(View.VISIBLE, edit.getVisibility());

        // load more: the footer fetches page 2, then there is no next page
        list.findViewById(R.id.rbAll).performClick();
        View footer = (View) lv.findViewById(R.id.xlistview_footer_content).getParent();
        footer.performClick();
        TestSupport.waitUntil(() -> rows(list) == 13);
        assertEquals(View.GONE, lv.findViewById(R.id.xlistview_footer_content).getVisibility());

        // a pull reloads page 1 from the server
        String newest = order(3, "", "");
        pull(lv);
        TestSupport.waitUntil(() -> rows(list) == 10);
        assertEquals(newest, row(list, 1).orderId);

        // edit mode on the completed tab deletes an order; the tabs follow
        list.findViewById(R.id.rbCompleted).performClick();
        assertEquals(7, rows(list));
        edit.performClick();
        assertEquals(list.getString(R.string.complete), edit.getText().toString());
        String deleted = row(list, 1).orderId;
        View delete = lv.getAdapter().getView(1, null, lv).findViewById(R.id.btnDelete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        TestSupport.waitUntil(() -> rows(list) == 6);
        assertFalse(post(Urls.MY_ORDER_DETAIL, "orderId", deleted).getBoolean("result"));
        list.findViewById(R.id.rbCanceled).performClick();
        lv.getAdapter().getView(1, null, lv).findViewById(R.id.btnDelete).performClick();
        TestSupport.waitUntil(() -> rows(list) == 0);
        assertEquals(View.GONE, edit.getVisibility());
        list.findViewById(R.id.rbAll).performClick();
        assertEquals(8, rows(list));

        // a row opens its detail
        lv.performItemClick(lv.getAdapter().getView(2, null, lv), 2, 2);
        Intent detail = TestSupport.nextStartedActivity(list);
        assertEquals(CompletedOrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(started, ((OrderItem) detail.getSerializableExtra("data")).orderId);
    }

    @Test
    public void aRefreshThatFindsNoOrdersEmptiesTheTab() throws Exception {
        MainActivity main = TestSupport.login("13800006012");
        String id = order(2, "", "");
        MyOrderListActivity list = openMyOrders(main);
        list.findViewById(R.id.rbCompleted).performClick();
        post(Urls.DELETE_ORDER, "orderId", id);
        pull((ListView) list.findViewById(R.id.mListView));
        TestSupport.waitUntil(() -> "暂时没有任何订单".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, rows(list));
        assertEquals(View.GONE, list.findViewById(R.id.btnTitleBarRight).getVisibility());
    }
}
