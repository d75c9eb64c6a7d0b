/*
 * Exercises token refresh against the TestSupport backend. The test logs in while the backend
 * issues zero-lifetime access tokens, so the first authorised request, the order list behind the
 * side menu's entry, meets an expired token. With a valid refresh token the request succeeds after
 * a new token is stored in both the application and CommonPref. With an unknown refresh token both
 * stored tokens are cleared and CommonService is started with a refreshTokenError flag; running
 * that service finishes the open screens and opens login with a notice.
 */
package httptask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import activity.LoginActivity;
import activity.MainActivity;
import activity.MyOrderListActivity;

import com.zenvilio.seller.R;

import config.BaseApplication;
import config.CommonConstants;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import preference.CommonPref;
import service.CommonService;
import support.TestSupport;

/** An expired token is refreshed and the request retried; a failed refresh sends the user to log in. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private final BaseApplication app = BaseApplication.getApplication();

    @After
    public void restoreLifetime() {
        // Puts the backend's token lifetime back to 2 hours (7,200,000 ms) after each test so that
        // a later test does not inherit a shortened one.
        TestSupport.backend().setTokenLifetime(2 * 60 * 60 * 1000L);
    }

    /** Logs in; the access token issued is already expired (later ones last an hour). */
    private MainActivity loginExpired(String phone) {
        TestSupport.backend().setTokenLifetime(0);
        MainActivity main = TestSupport.login(phone);
        TestSupport.backend().setTokenLifetime(60 * 60 * 1000L);
        return main;
    }

    /** "My orders" from the side menu: its list request carries the stored token. */
    private MyOrderListActivity openOrders(MainActivity main) {
        main.findViewById(R.id.tvMyOrder).performClick();
        Intent intent = TestSupport.nextStartedActivity(main);
        return Robolectric.buildActivity(MyOrderListActivity.class, intent).setup().get();
    }

    @Test
    public void expiredTokenIsRefreshedAndRequestRetried() {
        MainActivity main = loginExpired("13800002010");
        String expired = app.getAccessToken();
        openOrders(main);
        // The empty-list toast can only come from the retried request, which shows that the
        // refresh succeeded.
        TestSupport.waitUntil(() -> "暂时没有任何订单".equals(ShadowToast.getTextOfLatestToast()));
        assertNotEquals(expired, app.getAccessToken());
        assertEquals(app.getAccessToken(), CommonPref.getString(CommonConstants.ACCESS_TOKEN, ""));
    }

    @Test
    public void failedRefreshClearsTokensClosesScreensAndOpensLogin() {
        MainActivity main = loginExpired("13800002011");
        // The access token is still expired, so the request forces a refresh with this unknown
        // refresh token, and the refresh fails.
        app.setRefreshToken("stale"); // a refresh token the backend does not know
        MyOrderListActivity orders = openOrders(main);
        TestSupport.waitUntil(() -> "登录凭证已过期".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", CommonPref.getString(CommonConstants.ACCESS_TOKEN, ""));
        assertEquals("", CommonPref.getString(CommonConstants.REFRESH_TOKEN, ""));

        Intent service;
        // Earlier service starts, such as the one from application start, are queued first and are
        // skipped until the one carrying the flag. If none carries it, getNextStartedService
        // returns null and the loop throws.
        do {
            service = shadowOf(app).getNextStartedService();
        } while (!service.getBooleanExtra("refreshTokenError", false));
        Robolectric.buildService(CommonService.class, service).create().startCommand(0, 1);
        assertTrue(main.isFinishing());
        assertTrue(orders.isFinishing());
        Intent loginIntent = shadowOf(app).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        // Advances the main looper by one second so that the login screen's posted work runs
        // before its toast is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("您已太久未登录或在异地登录，请重新登录", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }
}
