/*
 * Robolectric tests of the main screen after login. One places the device at a fixed address,
 * checks the map's own marker and its info window, then taps each buyer marker that appears after
 * the first poll and checks that their details differ. The other drives the side menu's links to
 * other screens, the version check and update dialog, the quit dialog and logout. Before each
 * test, the cached sending order is released.
 */
package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.zenvilio.seller.R;

import config.BaseApplication;

import data.SendingOrder;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import support.TestSupport;

/** The main screen's map and its side menu, after logging in from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void noOrderWaiting() {
        SendingOrder.releaseInstance(); // another test's order must not put the map into its sending state
    }

    private static String text(View root, int id) {
        // Looks up the view within the given root, so it serves both map info windows and dialog
        // windows.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits for a shown CommonDialog with this message (a progress dialog may come first). */
    private static Dialog dialog(String msg) {
        // Matching on the message lets the wait skip a progress dialog or an earlier CommonDialog
        // still reported as the latest.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof dialog.CommonDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && msg.equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tvMsg)));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void mapShowsWhereIAmAndNearbyBuyers() {
        TestSupport.locateAt("杭州市西湖区北山街301号");

        MainActivity main = TestSupport.login("13800003011");
        MapView mv = (MapView) main.findViewById(R.id.map);
        AMap map = mv.getMap();
        // Right after login only the user's own marker is on the map, and its title starts with
        // 我在.
        assertEquals(1, map.getMapScreenMarkers().size());
        assertEquals("我在杭州市西湖区北山街301号", text(mv, R.id.tvTitle));

        // Advancing the main looper five seconds lets the scheduled buyer fetch run; the wait then
        // polls until markers beyond the first appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TestSupport.waitUntil(() -> map.getMapScreenMarkers().size() > 1);
        Set<String> shown = new HashSet<String>();
        // Index 0, the user's own marker, is skipped; each click opens that buyer's info window,
        // and the set drops duplicate texts.
        for (Marker m : map.getMapScreenMarkers().subList(1, map.getMapScreenMarkers().size())) {
            map.performMarkerClick(m);
            assertEquals(View.VISIBLE, mv.findViewById(R.id.ivHead).getVisibility());
            shown.add(text(mv, R.id.tvTitle) + "|" + text(mv, R.id.tvAddress) + "|" + text(mv, R.id.tvNumber));
        }
        // b1-b4 are within 10 km, b5 is not
        assertEquals(4, shown.size());
        assertTrue(shown.contains("建国废品回收站|杭州市上城区延安路98号|联系电话：13905710001"));
        map.performMapClick(new LatLng(30.27, 120.15));
        // A map click closes the info window, so its title view is gone.
        assertNull(mv.findViewById(R.id.tvTitle));
    }

    @Test
    public void sideMenuOpensScreensChecksVersionAndLogsOut() {
        MainActivity main = TestSupport.login("13800003012");
        View menu = (View) main.findViewById(R.id.tvMyOrder).getParent();
        assertEquals("13800003012", text(menu, R.id.tvNumber));
        main.findViewById(R.id.tvMyOrder).performClick();
        assertEquals(MyOrderListActivity.class.getName(),
                TestSupport.nextStartedActivity(main).getComponent().getClassName());
        main.findViewById(R.id.tvResponseBuyers).performClick();
        assertEquals(ResponseBuyersActivity.class.getName(),
                TestSupport.nextStartedActivity(main).getComponent().getClassName());

        main.findViewById(R.id.tvVersion).performClick();
        TestSupport.waitUntil(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        // Raising the backend's newest version to 2 makes the same click show an update dialog;
        // the finally block restores version 1 so later checks see no update.
        TestSupport.backend().setNewestVersion(2, "新版本301");
        try {
            main.findViewById(R.id.tvVersion).performClick();
            Dialog update = dialog("新版本301");
            // btnLeft accepts the update and opens the apk link with ACTION_VIEW.
            update.findViewById(R.id.btnLeft).performClick();
            Intent download = TestSupport.nextStartedActivity(main);
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            assertTrue(download.getDataString().endsWith("seller-2.apk"));
        } finally {
            TestSupport.backend().setNewestVersion(1, "");
        }

        main.onBackPressed();
        Dialog quit = dialog("确定退出程序吗？");
        // btnRight cancels the quit dialog, so the main screen stays open.
        quit.findViewById(R.id.btnRight).performClick();
        assertFalse(quit.isShowing());
        assertFalse(main.isFinishing());

        main.findViewById(R.id.tvExit).performClick();
        // btnLeft confirms logout: the token is cleared, the login screen is started and the main
        // screen finishes.
        dialog("确定退出登录吗？").findViewById(R.id.btnLeft).performClick();
        assertEquals("", BaseApplication.getApplication().getAccessToken());
        assertEquals(LoginActivity.class.getName(),
                TestSupport.nextStartedActivity(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
