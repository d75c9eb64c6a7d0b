package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;

import activity.LoginActivity;
import activity.MainActivity;
import activity.NewOrderDetailActivity;
import activity.ResponseBuyersActivity;

import backend.BackendServer;

import com.amap.api.services.core.SystemGeocoder;
import com.igexin.sdk.PushConsts;
import com.zenvilio.seller.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import data.SendingOrder;

import dialog.CommonDialog;

import service.CommonService;

import utils.FileMgr;

/** What the tests share: the stand-in backend, waiting for requests, logging in from the launcher. */
public final class TestSupport {
    private static BackendServer backend;

    private TestSupport() {
    }

    /** The stand-in backend, started once on port 443, where stubs/hosts sends the app's backend host. */
    public static synchronized BackendServer backend() {
        if (backend == null) {
            try {
                backend = BackendServer.start(443);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return backend;
    }

    /** Runs the main looper until the condition holds, while the app's requests run in the background. */
    public static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting");
    }

    /** Waits until the activity starts another one and returns that intent. */
    public static Intent nextStartedActivity(Activity activity) {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The launcher screen, started from the manifest's launcher intent. */
    public static LoginActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
    }

    /** Logs in from the launcher with the code the backend sent, and returns the main screen that opens. */
    public static MainActivity login(String phone) {
        LoginActivity login = launch();
        ((EditText) login.findViewById(R.id.etNumber)).setText(phone);
        login.findViewById(R.id.btnGetCode).performClick();
        waitUntil(() -> backend().lastCode(phone) != null);
        ((EditText) login.findViewById(R.id.etCode)).setText(backend().lastCode(phone));
        login.findViewById(R.id.btnLogin).performClick();
        Intent main = nextStartedActivity(login);
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /** A finger drag on the view from (x0, y0) to (x1, y1) in ten moves, 20 ms apart, then 300 ms pass
     *  (a tap's click and the release's animations run). */
    public static void swipe(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x1, y1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The position as the host gives it: CommonService, started as the app started it, gets a network fix at
     *  West Lake, near the buyers, and reverse-geocodes it to this address. */
    public static void locateAt(String addressLine) {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(CommonService.class, shadowOf(app).getNextStartedService()).create();
        Address here = new Address(Locale.CHINA);
        here.setAddressLine(0, addressLine);
        here.setLocality("杭州市");
        shadowOf(SystemGeocoder.get(app)).setFromLocation(Collections.singletonList(here));
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(30.2741);
        fix.setLongitude(120.1551);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitUntil(() -> CommonService.getCurrPoint() != null && fix.getLatitude() == CommonService.getCurrPoint().latitude
                && addressLine.equals(CommonService.getCurrAddress()));
    }

    /** From the main screen: the position is fixed at West Lake, an order goes out through the order form
     *  (typed title, or held-to-record voice when title is null; one camera photo, the first kind), then
     *  the push service announces that buyers responded (type 4). Returns the buyers screen it opens. */
    public static ResponseBuyersActivity respondedOrder(MainActivity main, String title) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        locateAt("杭州市上城区湖滨路1号");
        if (title != null) {
            ((EditText) main.findViewById(R.id.etContent)).setText(title);
            main.findViewById(R.id.btnSendText).performClick();
        } else {
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
            main.findViewById(R.id.ibInText).performClick();
            View hold = main.findViewById(R.id.layoutTouchRecord);
            hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            // what the microphone recorded
            Files.write(FileMgr.newFile("commitOrderAudio", "tmp.amr").toPath(), "#!AMR\n".getBytes());
            Thread.sleep(1600); // the app times the recording by the wall clock
            hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        }
        Intent toForm = nextStartedActivity(main);
        NewOrderDetailActivity form = Robolectric.buildActivity(NewOrderDetailActivity.class, toForm).setup().get();
        form.findViewById(R.id.ivCamera).performClick();
        Intent camera = shadowOf(form).getNextStartedActivity();
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        form.findViewById(R.id.tvKind).performClick();
        PopupWindow kinds = shadowOf(app).getLatestPopupWindow();
        ((ListView) kinds.getContentView().findViewById(R.id.lvKinds)).performItemClick(null, 0, 0);
        kinds.dismiss();
        form.findViewById(R.id.btnCommitOrder).performClick();
        waitUntil(form::isFinishing);
        shadowOf(main).receiveResult(toForm, shadowOf(form).getResultCode(), null);

        push("{\"type\":4,\"orderId\":\"" + SendingOrder.getInstance().orderId + "\"}");
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(CommonService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ResponseBuyersActivity buyers = Robolectric.buildActivity(ResponseBuyersActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ListView list = (ListView) buyers.findViewById(R.id.mListView);
        waitUntil(() -> list.getChildCount() > 0);
        return buyers;
    }

    /** The push service delivers this message payload to the app's receiver. */
    public static void push(String payload) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.igexin.sdk.action.PUSH").setPackage(app.getPackageName())
                .putExtra(PushConsts.CMD_ACTION, PushConsts.GET_MSG_DATA)
                .putExtra("payload", payload.getBytes(StandardCharsets.UTF_8)));
    }

    /** The gallery's media provider: the DATA column of each picture's row names its file. */
    public static void gallery(Map<Uri, String> pictures) {
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] cols, String s, String[] a, String o) {
                MatrixCursor c = new MatrixCursor(cols);
                c.addRow(new Object[] {pictures.get(u)});
                return c;
            }
            public String getType(Uri u) { return "image/jpeg"; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
    }

    /** Picks the buyer of that row (its "选TA", shown by a left swipe) and agrees to the dialog that follows. */
    public static void pickBuyer(ResponseBuyersActivity buyers, int row) {
        ListView list = (ListView) buyers.findViewById(R.id.mListView);
        list.getChildAt(row).findViewById(R.id.layoutSelect).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnLeft).performClick();
    }

    /** After 已卖 was tapped: agrees to the warning, then gives the amount and the rating and confirms them. */
    public static void sell(String amount, float rating) {
        ShadowDialog.getLatestDialog().findViewById(R.id.btnLeft).performClick();
        Dialog sold = ShadowDialog.getLatestDialog();
        ((EditText) sold.findViewById(R.id.etAmount)).setText(amount);
        ((RatingBar) sold.findViewById(R.id.rbAppraise)).setRating(rating);
        sold.findViewById(R.id.btnConfirm).performClick();
    }
}
