/*
 * Robolectric tests that log in, reach the responding-buyers list through TestSupport, tap a row
 * and build the confirm activity from the intent that row started. One test checks the shown order
 * and buyer fields, the dial intent and the photo viewer, and that the confirmation dialog
 * outlives the countdown before the sale is confirmed. The other clears the cached sending order,
 * so the screen must fetch its photo and audio, and then plays and stops the audio.
 */
package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvilio.seller.R;

import data.SendingOrder;

import dialog.CommonDialog;
import dialog.ViewImageDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import support.TestSupport;

/** The buyer confirm screen, opened from a row of the responding buyers. */
@RunWith(RobolectricTestRunner.class)
public class BuyerConfirmTest {

    static String text(Activity a, int id) {
        // Fails with a ClassCastException if the id is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps that row of the buyers list and opens the confirm screen it asks for. */
    static BuyerConfirmActivity open(ResponseBuyersActivity buyers, int row) {
        ListView list = (ListView) buyers.findViewById(R.id.mListView);
        // The row serves as both position and id; the list's own item-click handling starts the
        // confirm screen.
        list.performItemClick(list.getChildAt(row), row, row);
        // Peeking leaves the intent queued, so the first test can later take it with
        // getNextStartedActivity and send a result back to the buyers list.
        return Robolectric.buildActivity(BuyerConfirmActivity.class, shadowOf(buyers).peekNextStartedActivity())
                .setup().get();
    }

    @Test
    public void sendingOrderDetailsCallPhotoAndConfirm() throws Exception {
        MainActivity main = TestSupport.login("13800005012");
        ResponseBuyersActivity buyers = TestSupport.respondedOrder(main, "旧电视");
        BuyerConfirmActivity confirm = open(buyers, 1);
        assertEquals("秀英再生资源", text(confirm, R.id.tvName));
        assertEquals("13905710002", text(confirm, R.id.tvPhone));
        assertEquals("1", text(confirm, R.id.tvDistance));
        assertEquals("4", text(confirm, R.id.tvTime));
        assertEquals("旧电视", text(confirm, R.id.tvTitle));
        assertEquals("生活家电", text(confirm, R.id.tvKind));
        assertEquals("杭州市上城区湖滨路1号", text(confirm, R.id.tvSellerAddress));
        assertEquals("13800005012", text(confirm, R.id.tvNumber));

        confirm.findViewById(R.id.ivCall).performClick();
        // The call button only opens the dialer with the buyer's number; it places no call.
        Intent dial = shadowOf(confirm).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13905710002", dial.getDataString());
        AdapterView<?> photos = (AdapterView<?>) confirm.findViewById(R.id.hlvPhotos);
        assertEquals(1, photos.getAdapter().getCount());
        // A null view is enough, because the click goes to the adapter view's item-click listener.
        photos.performItemClick(null, 0, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ViewImageDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // the countdown runs out while the confirmation shows: the sale is not called off
        ReflectionHelpers.setField(confirm, "currCountingSecond", 2);
        confirm.findViewById(R.id.tvConfirm).performClick();
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog);
        Dialog confirmed = ShadowDialog.getLatestDialog();
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(confirmed, ShadowDialog.getLatestDialog());
        confirmed.findViewById(R.id.btnLeft).performClick();
        // btnLeft confirms, so the screen finishes with RESULT_OK.
        assertTrue(confirm.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        // Handing that result to the buyers list finishes it and switches the main screen to its
        // started-order panel.
        shadowOf(buyers).receiveResult(shadowOf(buyers).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertTrue(buyers.isFinishing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutOrderStarted).getVisibility());
        assertEquals("秀英再生资源", text(main, R.id.tvBuyerCompany));
    }

    @Test
    public void withoutTheSendingOrderDetailsPhotosAndAudioAreDownloaded() throws Exception {
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Every MediaPlayer the screen creates is collected, so the last one can be checked after
        // the play tap.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        MainActivity main = TestSupport.login("13800005013");
        ResponseBuyersActivity buyers = TestSupport.respondedOrder(main, null);
        // as after a restart of the app: only the order id is known
        SendingOrder.releaseInstance();
        BuyerConfirmActivity confirm = open(buyers, 0);
        AdapterView<?> photos = (AdapterView<?>) confirm.findViewById(R.id.hlvPhotos);
        // Details arrive asynchronously, so the test waits for both the single photo and the
        // visible audio layout.
        TestSupport.waitUntil(() -> photos.getAdapter() != null && photos.getAdapter().getCount() == 1
                && confirm.findViewById(R.id.layoutAudioType).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, confirm.findViewById(R.id.layoutTextType).getVisibility());
        assertEquals("生活家电", text(confirm, R.id.tvKind));
        assertEquals("建国废品回收站", text(confirm, R.id.tvName));
        // The audio length is shown in seconds followed by a double quote.
        assertEquals("4\"", text(confirm, R.id.tvAudioLength));
        File photo = new File(((bean.HorizontalPhotosItem) photos.getItemAtPosition(0)).photoPath);
        assertTrue(photo.getParent().endsWith("orderMediaFiles") && photo.length() > 0);
        File[] audio = photo.getParentFile().listFiles((dir, name) -> name.endsWith(".amr"));
        // The .amr file in the same folder holds exactly the AMR header line.
        assertEquals("#!AMR\n", new String(Files.readAllBytes(audio[0].toPath())));

        confirm.findViewById(R.id.ivPlay).performClick();
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());
        // A second tap on the same button stops playback.
        confirm.findViewById(R.id.ivPlay).performClick();
        assertFalse(player.isPlaying());
    }
}
