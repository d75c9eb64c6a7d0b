/*
 * Robolectric tests that open an uncompleted order's detail from my orders and check its shown
 * fields and the photo and audio it downloads. Selling it closes both the detail and the list and
 * opens the share screen; the not-sold path goes through the cancel-reason screen and also closes
 * both. The backend's category for each order shows the outcome, and a reloaded list shows the
 * header for each category. Orders are made and read through MyOrderListTest's helpers against the
 * TestSupport backend. A second test runs GetMultiFileTask on a download that fails and checks the
 * target file is not left behind.
 */
package activity;

import static activity.MyOrderListTest.openMyOrders;
import static activity.MyOrderListTest.order;
import static activity.MyOrderListTest.post;
import static activity.MyOrderListTest.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import bean.HorizontalPhotosItem;

import com.zenvilio.seller.R;

import config.Urls;

import dialog.ViewImageDialog;

import httptask.GetMultiFileTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import support.TestSupport;

import utils.FileMgr;
import view.HorizontalListView;

/** An order's detail from my orders; sold / not sold for an uncompleted one close the lists. */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailTest {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the row at list position pos and waits for its detail to be shown. */
    private static CompletedOrderDetailActivity detail(MyOrderListActivity list, int pos) {
        // The row's view comes from the adapter and is passed to the click, as it would be for a
        // real tap.
        ListView lv = (ListView) list.findViewById(R.id.mListView);
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        // The detail is built from the intent the list started.
        CompletedOrderDetailActivity d = Robolectric.buildActivity(CompletedOrderDetailActivity.class,
                TestSupport.nextStartedActivity(list)).setup().get();
        // The content is only shown once the detail has been loaded, which happens asynchronously.
        TestSupport.waitUntil(() -> d.findViewById(R.id.layoutContent).getVisibility() == View.VISIBLE);
        return d;
    }

    @Test
    public void detailShownThenSoldAndNotSold() throws Exception {
        // Shadows of every player created, so the test can read a player's state.
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Every clip reports 4500 ms, which the detail shows as 4".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MainActivity main = TestSupport.login("13800006011");
        // This order has a png holding "photo" and an amr holding "audio"; the next one has no
        // media.
        String sold = order(3, upload(".png", "photo"), upload(".amr", "audio"));
        String kept = order(3, "", "");

        MyOrderListActivity list = openMyOrders(main);
        // Position 2 is the order with media, the one sold below.
        CompletedOrderDetailActivity d = detail(list, 2);
        TestSupport.waitUntil(() -> d.findViewById(R.id.layoutAudioType).getVisibility() == View.VISIBLE);
        HorizontalListView photos = (HorizontalListView) d.findViewById(R.id.hlvPhotos);
        TestSupport.waitUntil(() -> photos.getAdapter() != null);
        // The downloaded photo holds the uploaded bytes, so it is the uploaded file.
        assertEquals("photo", new String(Files.readAllBytes(Paths.get(
                ((HorizontalPhotosItem) photos.getAdapter().getItem(0)).photoPath)), "UTF-8"));
        photos.performItemClick(null, 0, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ViewImageDialog);
        assertEquals(d.getString(R.string.uncompleted_order), text(d, R.id.tvTitleBarTitle));
        assertEquals("买家已经接收了您的订单", text(d, R.id.tvTipMain));
        assertEquals("建国废品回收站", text(d, R.id.tvName));
        assertEquals("13905710001", text(d, R.id.tvPhone));
        assertEquals("纸箱 杭州 文三路1号 下午在家 13800006019", text(d, R.id.tvKind) + " " + text(d, R.id.tvCity) + " "
                + text(d, R.id.tvSellerAddress) + " " + text(d, R.id.tvRemark) + " " + text(d, R.id.tvNumber));
        assertEquals("2 6", text(d, R.id.tvDistance) + " " + text(d, R.id.tvTime));
        assertEquals("4\"", text(d, R.id.tvAudioLength));
        d.findViewById(R.id.ivPlay).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // sold: amount and rating → appraise; the lists close and the share screen opens
        assertEquals("已卖", text(d, R.id.btnTitleBarRight));
        d.findViewById(R.id.btnTitleBarRight).performClick();
        // Amount 30 and rating 4, read back from the completed order below.
        TestSupport.sell("30", 4);
        assertEquals(ShareActivity.class.getName(),
                TestSupport.nextStartedActivity(d).getComponent().getClassName());
        assertTrue(d.isFinishing() && list.isFinishing());
        // After selling, the backend gives the order category 2.
        assertEquals(2, post(Urls.MY_ORDER_DETAIL, "orderId", sold).getInt("category"));

        // not sold: the cancel-reason screen → cancelOrder; the lists close
        MyOrderListActivity list2 = openMyOrders(main);
        CompletedOrderDetailActivity d2 = detail(list2, 1);
        d2.findViewById(R.id.btnTitleBarRight).performClick();
        // The dialog's right button leads to the cancel-reason screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRight).performClick();
        Intent reasons = TestSupport.nextStartedActivity(d2);
        CancelReasonActivity cancel = Robolectric.buildActivity(CancelReasonActivity.class, reasons).setup().get();
        cancel.findViewById(R.id.layoutThirdReason).performClick();
        cancel.findViewById(R.id.btnConfirm).performClick();
        TestSupport.waitUntil(cancel::isFinishing);
        // The cancel screen's own result code is handed back to the detail, since Robolectric does
        // not route it between activities.
        shadowOf(d2).receiveResult(reasons, shadowOf(cancel).getResultCode(), null);
        assertTrue(d2.isFinishing() && list2.isFinishing());
        // After the not-sold path the backend gives the order category 4.
        assertEquals(4, post(Urls.MY_ORDER_DETAIL, "orderId", kept).getInt("category"));

        // the reloaded list: each category's header
        MyOrderListActivity list3 = openMyOrders(main);
        // In the reloaded list position 1 is the failed order and position 2 the completed one.
        CompletedOrderDetailActivity failed = detail(list3, 1);
        assertEquals("交易失败的订单", text(failed, R.id.tvTipMain));
        assertEquals("旧报纸", text(failed, R.id.tvTitle));
        assertEquals(failed.getString(R.string.cancel_reason_three), text(failed, R.id.tvCancelReason));
        assertEquals(View.GONE, failed.findViewById(R.id.btnTitleBarRight).getVisibility());
        CompletedOrderDetailActivity done = detail(list3, 2);
        assertEquals("您的订单已完成", text(done, R.id.tvTipMain));
        // The amount 30 is shown with one decimal and 元.
        assertEquals("30.0元", text(done, R.id.tvSellerAmount));
        assertEquals(4f, ((RatingBar) done.findViewById(R.id.rbAppraise)).getRating(), 0);
    }

    @Test
    public void aFailedDownloadLeavesNoFileToPassForComplete() {
        // Called only for its effect on the fake backend; the value is not used.
        TestSupport.backend();
        File partial = FileMgr.newFile("orderMediaFiles", "missing.png");
        HashMap<String, File> files = new HashMap<String, File>();
        // The download URL is the upload URL with open/uploadPic swapped for files/missing.png;
        // the test expects the task to fail on it.
        files.put(Urls.FILE_UPLOAD.replace("open/uploadPic", "files/missing.png"), partial);
        // An array, so the anonymous callback can set the flag the test reads.
        boolean[] failed = new boolean[1];
        GetMultiFileTask task = new GetMultiFileTask(RuntimeEnvironment.getApplication(), new GetMultiFileTask.Callback() {
            public void onSuccess(HashMap<String, File> downloaded) {
            }

            public void onFail(Throwable t) {
                failed[0] = true;
            }
        });
        task.setRequestParams(files);
        // The files to fetch were given by setRequestParams, so execute is passed only an empty
        // string.
        task.execute("");
        TestSupport.waitUntil(() -> failed[0]);
        // The failure must leave no partial file at the target path.
        assertFalse(partial.exists());
    }
}
