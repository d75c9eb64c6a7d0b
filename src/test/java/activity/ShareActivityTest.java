/*
 * Takes an order through picking a buyer, marking it sold and selling, then opens the share screen
 * and taps each of eight platform entries twice. Each table row gives the platform's view id, the
 * intent action it must start, whether a toast follows a tap that sends, and whether the second
 * tap is blocked with a notice instead of sending again. Before each tap the toast record is
 * reset, and after it the main looper is drained, so only that click's toast and intent are
 * checked.
 */
package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.zenvilio.seller.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import support.TestSupport;

/** Sharing after a sold order: each platform hands the text on; the guarded ones only once. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    @Test
    public void eachPlatformHandsTheTextOnGuardedOnesOnce() throws Exception {
        MainActivity main = TestSupport.login("13800005016");
        TestSupport.pickBuyer(TestSupport.respondedOrder(main, "旧报纸"), 0);
        main.findViewById(R.id.btnConfirmSold).performClick();
        TestSupport.sell("20", 5);
        // Robolectric records the share screen's start on the main screen; the screen is built
        // here from that intent.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, TestSupport.nextStartedActivity(main))
                .setup().get();

        // platform, the intent it hands on, whether the outcome is toasted, whether a second tap only says "已分享"
        Object[][] platforms = {
                {R.id.layoutSinaBlog, Intent.ACTION_SEND, true, true}, {R.id.layoutQzone, Intent.ACTION_SEND, true, true},
                {R.id.layoutTencentBlog, Intent.ACTION_SEND, true, true}, {R.id.layoutWeChat, Intent.ACTION_SEND, true, false},
                {R.id.layoutFriendsCircle, Intent.ACTION_SEND, false, true}, {R.id.layoutRenRen, Intent.ACTION_SEND, true, true},
                {R.id.layoutEmail, Intent.ACTION_SENDTO, false, false}, {R.id.layoutMsg, Intent.ACTION_SENDTO, false, false}};
        for (Object[] p : platforms) {
            for (int tap = 1; tap <= 2; tap++) {
                ShadowToast.reset();
                share.findViewById((Integer) p[0]).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                Intent sent = shadowOf(share).getNextStartedActivity();
                // A guarded platform refuses the second tap. It starts nothing and only shows the
                // "already shared" toast.
                if (tap == 2 && (Boolean) p[3]) {
                    assertNull(sent);
                    assertEquals("已分享", ShadowToast.getTextOfLatestToast());
                } else {
                    assertEquals(p[1], sent.getAction());
                    // The SMS entry carries its text under "sms_body" and every other entry uses
                    // EXTRA_TEXT; the text must contain the download-address wording.
                    String text = sent.getStringExtra(p[0].equals(R.id.layoutMsg) ? "sms_body" : Intent.EXTRA_TEXT);
                    assertTrue(text.contains("下载地址"));
                    // Where no toast is expected, the latest toast must be null, so any toast at
                    // all fails the check.
                    assertEquals((Boolean) p[2] ? "分享成功" : null, ShadowToast.getTextOfLatestToast());
                }
            }
        }
    }
}
