/*
 * Robolectric tests that drive the seller's new-order flows from the main screen: the text-order
 * form with photos, kinds, city, address suggestions and appointment; a voice order recorded by
 * touches on the window; and the waiting order's countdown, buyer count, cancelling, resending and
 * dropping. A shadow MediaRecorder lets the tests set the amplitude the app polls, and it writes a
 * small AMR file when started. setUp clears the SendingOrder singleton and the static shadow
 * settings before each test, because they outlive a test. Helpers build on one another: sendOrder
 * runs form, camera, kinds and commit, and record runs finger and pressedFor. Waits and presses
 * are moved on by backdating createTime or touchDownTime, never by moving a clock.
 */
package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.SystemGeocoder;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zenvilio.seller.R;

import data.SendingOrder;
import data.SendingOrderData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import preference.CommonPref;
import service.CommonService;
import support.TestSupport;
import utils.FileMgr;
import view.HorizontalListView;
import view.NumberPicker;

/**
 * From the main screen: a text order (the form and its rules), a voice order, the waiting order.
 * The app times waits and presses by the wall clock (not Robolectric's), so tests move those start times back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NewOrderTest.Microphone.class)
public class NewOrderTest {
    /**
     * Address the location fix resolves to; the form pre-fills etSellerAddress with it, and the
     * validation test types it back in to make the address valid again.
     */
    private static final String HERE = "杭州市西湖区北山街301号";
    /**
     * Every MediaPlayer created during a test, appended by the create listener set in setUp; a
     * test takes the last one as the player its click just started.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    /** The microphone, at the level the test sets; starting writes the AMR file as the recorder does. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Static so setUp and the tests can set it without a shadow instance; volatile so a value
         * the test writes is seen by whichever thread polls the amplitude. setUp puts it back to 0
         * before each test.
         */
        static volatile int level;

        @Implementation
        protected int getMaxAmplitude() {
            // Returns the level unchanged: 0 makes the app show mirc_0, and 32767, the largest
            // 16-bit amplitude, makes it show mirc_11.
            return level;
        }

        @Implementation
        @Override
        protected void start() {
            // super.start keeps the shadow's own state; the file is then written at the output
            // path the app gave, so the recording exists on disk afterwards.
            super.start();
            try {
                Files.write(Paths.get(getOutputPath()), "#!AMR\n".getBytes(StandardCharsets.US_ASCII));
            } catch (IOException e) {
                // Wrapped as an AssertionError because start cannot throw a checked IOException; a
                // failed write fails the test instead of being lost.
                throw new AssertionError(e);
            }
        }
    }

    @Before
    public void setUp() {
        // Without this, getInstance could still return the order a previous test sent, and commit
        // would report the wrong id.
        SendingOrder.releaseInstance();
        Microphone.level = 0;
        // Every data source reports a 3000 ms length, which the previews show as 3"; one test
        // later swaps in a provider that returns null to get 0".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0)); // 3 s long
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * Returns the shown text of the TextView with this id as a String.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * A geocoder result with one address line and the locality 杭州市, fed to the SystemGeocoder
     * shadow as a suggestion.
     */
    private static Address place(String name) {
        Address a = new Address(Locale.CHINA);
        a.setAddressLine(0, name);
        a.setLocality("杭州市");
        return a;
    }

    /** Logs in; CommonService, as the app started it, gets a network fix near the buyers and its address. */
    private static MainActivity loginHere(String phone) {
        // The location is set before logging in, so the fix is already in place when login starts
        // the app and its service.
        TestSupport.locateAt(HERE);
        return TestSupport.login(phone);
    }

    private static NewOrderDetailActivity form(Intent toForm) {
        // setup() takes the form through create, start and resume, so its views exist and its
        // listeners are attached.
        return Robolectric.buildActivity(NewOrderDetailActivity.class, toForm).setup().get();
    }

    /**
     * Only the dimensions matter here; the pixels are the blank RGB_565 bitmap, compressed as JPEG
     * at quality 90.
     */
    private static void writeJpeg(File f, int w, int h) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * inJustDecodeBounds reads only the header, so outWidth and outHeight are filled without
     * decoding pixels. The trailing space lets several calls be joined into one string, such as
     * "360x240 72x48 ".
     */
    private static String size(String name) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // The path is the file FileMgr gives for this name in the commitOrderPhoto folder.
        BitmapFactory.decodeFile(FileMgr.newFile("commitOrderPhoto", name).getPath(), o);
        return o.outWidth + "x" + o.outHeight + " ";
    }

    /** The camera app writes a w x h picture to the file the form asked for, and returns. */
    private static void camera(NewOrderDetailActivity form, int w, int h) throws IOException {
        form.findViewById(R.id.ivCamera).performClick();
        // The capture intent the form started for a result; its EXTRA_OUTPUT holds the file the
        // picture must go to.
        Intent capture = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The picture is written where the camera app would put it, before the result is
        // delivered.
        writeJpeg(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), w, h);
        // The result data is null because the picture is already at the output file.
        shadowOf(form).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /** Ticks these rows of the kinds popup, then its last row closes it. */
    private static void kinds(NewOrderDetailActivity form, int... rows) {
        form.findViewById(R.id.tvKind).performClick();
        // The kinds list is found in the popup window most recently shown by the application.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.lvKinds);
        for (int row : rows) {
            // Each row is clicked with its position also used as its id.
            list.performItemClick(null, row, row);
        }
        // The popup's last row is clicked last; the test leaves it at that.
        list.performItemClick(null, list.getCount() - 1, 0);
    }

    /** Commits the form and hands its result back to the main screen; returns the order's id. */
    private static String commit(MainActivity main, Intent toForm, NewOrderDetailActivity form) {
        // Committing is asynchronous, so the form is only done once it is finishing.
        form.findViewById(R.id.btnCommitOrder).performClick();
        TestSupport.waitUntil(form::isFinishing);
        // Robolectric does not route results between separately built activities, so the main
        // screen is handed RESULT_OK for the intent that opened the form.
        shadowOf(main).receiveResult(toForm, Activity.RESULT_OK, null);
        // The new order's id is read from the singleton the commit filled.
        return SendingOrder.getInstance().orderId;
    }

    /** A text order with a photo and a kind, sent from the main screen; returns its id. */
    private static String sendOrder(MainActivity main) throws IOException {
        // With the main screen's text box left empty, the title is typed into the form below.
        main.findViewById(R.id.btnSendText).performClick();
        Intent toForm = TestSupport.nextStartedActivity(main);
        NewOrderDetailActivity form = form(toForm);
        ((EditText) form.findViewById(R.id.etTitle)).setText("旧书架");
        camera(form, 400, 300);
        // Kind row 2 only, so the form passes its kind check.
        kinds(form, 2);
        return commit(main, toForm, form);
    }

    /** The seller's first order at the backend: these fields joined by spaces (a list gives its length). */
    private static String order(String phone, String... keys) {
        // The first order the fake backend holds for this phone.
        JsonObject o = TestSupport.backend().ordersOf(phone).get(0);
        // A JSON array gives its size, anything else its string value. For example photos with two
        // entries gives "2", and an empty title gives "", so the joined text has two spaces in a
        // row.
        return Arrays.stream(keys).map(k -> o.get(k).isJsonArray() ? "" + o.getAsJsonArray(k).size()
                : o.get(k).getAsString()).collect(Collectors.joining(" "));
    }

    /** The shown CommonDialog with this message (a progress dialog may come and go first). */
    private static Dialog dialog(String msg) {
        // A progress dialog may be the latest dialog for a while, so this waits until the latest
        // one is a showing CommonDialog whose tvMsg equals msg.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof dialog.CommonDialog
                && ShadowDialog.getLatestDialog().isShowing() && msg.equals(((TextView) ShadowDialog
                        .getLatestDialog().findViewById(R.id.tvMsg)).getText().toString()));
        return ShadowDialog.getLatestDialog();
    }

    /** Ends the screen as the host would, so its timers stop. */
    private static void close(Activity a) {
        ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(a), "controller")).pause().stop().destroy();
    }

    /** A finger at this fraction of the view's width and height, given to the window as the host does. */
    private static void finger(MainActivity main, int action, int id, float fx, float fy) {
        // Idling first lets layout finish, so the view has its real size and place on screen.
        shadowOf(Looper.getMainLooper()).idle();
        View v = main.findViewById(id);
        int[] p = new int[2];
        // The view's top-left corner in screen coordinates, offset below by the fractions of its
        // size.
        v.getLocationOnScreen(p);
        long t = SystemClock.uptimeMillis();
        // Sent to the decor view, so the window's own touch handling sees the event first, as with
        // a real finger. For example fx 0.25 on a 400 px wide view at x 0 gives x 100.
        main.getWindow().getDecorView().dispatchTouchEvent(
                MotionEvent.obtain(t, t, action, p[0] + v.getWidth() * fx, p[1] + v.getHeight() * fy, 0));
        // Idles again so the work the touch posted runs before the test checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pressed this long ago (the app's touchDownTime). */
    private static void pressedFor(MainActivity main, long millis) {
        // Set with System.currentTimeMillis because the app compares this field against the wall
        // clock.
        ReflectionHelpers.setField(main, "touchDownTime", System.currentTimeMillis() - millis);
    }

    /** Holds the record button this long, then moves to (fx, fy) of that view and lets go. */
    private static void record(MainActivity main, long millis, int id, float fx, float fy) {
        // Pressing starts at the centre of the record area, the place where a press begins
        // recording.
        finger(main, MotionEvent.ACTION_DOWN, R.id.layoutTouchRecord, 0.5f, 0.5f);
        pressedFor(main, millis);
        // The move comes before the release because the place the finger moves to decides whether
        // the recording is kept, previewed or discarded.
        finger(main, MotionEvent.ACTION_MOVE, id, fx, fy);
        finger(main, MotionEvent.ACTION_UP, id, fx, fy);
    }

    private static int level(MainActivity main) {
        // The resource id the level image's drawable was made from, compared with the mirc_
        // drawables.
        return shadowOf(((ImageView) main.findViewById(R.id.ivRecordingLevel)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void textOrderIsFilledInSentAndCountedDown() throws Exception {
        String phone = "13800004011";
        MainActivity main = loginHere(phone);
        ((EditText) main.findViewById(R.id.etContent)).setText("旧冰箱一台");
        main.findViewById(R.id.btnSendText).performClick();
        Intent toForm = TestSupport.nextStartedActivity(main);
        NewOrderDetailActivity form = form(toForm);
        // The form opens with the title, a city and the located address already filled in.
        assertEquals("旧冰箱一台 杭州 " + HERE,
                text(form, R.id.etTitle) + " " + text(form, R.id.tvCity) + " " + text(form, R.id.etSellerAddress));

        // a photo from the camera, one from the gallery (the media provider's row names the picture's file)
        camera(form, 1800, 1200);
        File picture = new File(form.getCacheDir(), "IMG_1.jpg");
        // 600x1000 from the gallery becomes big1 at 300x500 and thumb1 at 60x100.
        writeJpeg(picture, 600, 1000);
        Uri galleryRow = Uri.parse("content://media/external/images/media/1");
        // The gallery shadow maps the media row's content Uri to the picture's file path.
        TestSupport.gallery(Collections.singletonMap(galleryRow, picture.getPath()));
        form.findViewById(R.id.ivGallary).performClick();
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picked photo comes back as the result data's Uri, not as a file.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galleryRow));
        assertEquals(2, ((HorizontalListView) form.findViewById(R.id.hlvPhotos)).getAdapter().getCount());
        assertEquals("360x240 72x48 300x500 60x100 ",
                size("big0.jpg") + size("thumb0.jpg") + size("big1.jpg") + size("thumb1.jpg"));

        // Rows 0 and 1 give the kind "生活家电，电子产品" that the backend receives below.
        kinds(form, 0, 1);
        form.findViewById(R.id.tvCity).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvCity)).performItemClick(null, 1, 1);
        // The geocoder results are set before the address is typed, so the lookup that typing
        // starts finds them.
        shadowOf(SystemGeocoder.get(form)).setFromLocation(Arrays.asList(place("人民广场"), place("人民公园")));
        ((EditText) form.findViewById(R.id.etSellerAddress)).setText("人民");
        ListView pois = (ListView) form.findViewById(R.id.lvPoi);
        // The suggestions are looked up asynchronously, so the list only shows up after some
        // delay.
        TestSupport.waitUntil(() -> pois.getVisibility() == View.VISIBLE);
        assertEquals(3, pois.getCount()); // the two places and the row that folds the list
        // Row 1 is 人民公园, which becomes the order's sellerAddress.
        pois.performItemClick(null, 1, 1);

        // the appointment: a year on (the picker scrolls one step, the host's next frame ends the scroll)
        form.findViewById(R.id.tvAppoint).performClick();
        Dialog time = ShadowDialog.getLatestDialog();
        // Idling lays out the picker so the accessibility scroll below can act on it.
        shadowOf(Looper.getMainLooper()).idle();
        NumberPicker year = (NumberPicker) time.findViewById(R.id.np1);
        year.getAccessibilityNodeProvider().performAction(View.NO_ID, AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        year.computeScroll();
        time.findViewById(R.id.dialog_confirm).performClick();
        assertFalse(time.isShowing());
        // The chosen time starts with next year followed by 年.
        assertTrue(text(form, R.id.tvTime).startsWith((Calendar.getInstance().get(Calendar.YEAR) + 1) + "年"));
        ((EditText) form.findViewById(R.id.etNumber)).setText("13800004019");
        ((EditText) form.findViewById(R.id.etRemark)).setText("下午在家");

        String orderId = commit(main, toForm, form);
        // The two trailing values are the order's type and its photo count, two photos here.
        assertEquals(orderId + " 旧冰箱一台 生活家电，电子产品 上海 人民公园 13800004019 下午在家 2 2", order(phone, "orderId",
                "title", "kind", "city", "sellerAddress", "sellerPhoneNumber", "remark", "type", "photos"));
        // the order data kept as JSON
        SendingOrderData backup = new Gson().fromJson(CommonPref.getString("sending_order_backup", ""),
                SendingOrderData.class);
        // The backup holds the scaled copies; photo[1] is big1.jpg, the gallery picture.
        assertEquals(FileMgr.newFile("commitOrderPhoto", "big1.jpg"), backup.photo[1]);

        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutCounting).getVisibility());
        // The countdown starts at 15 minutes; one tick may already have passed.
        assertTrue(text(main, R.id.tvCountingTime).matches("00:15:00|00:14:59"));
        // Backdating by 61 s moves the countdown to 15:00 − 1:01 = 13:59, so the shown time starts
        // with 00:13:5.
        SendingOrder.getInstance().createTime -= 61_000;
        TestSupport.waitUntil(() -> text(main, R.id.tvCountingTime).startsWith("00:13:5"));
        close(main);
    }

    @Test
    public void eachMissingOrBadFieldShowsItsHintAndSendsNothing() throws Exception {
        String phone = "13800004012";
        MainActivity main = loginHere(phone);
        main.findViewById(R.id.btnSendText).performClick();
        NewOrderDetailActivity form = form(TestSupport.nextStartedActivity(main));
        View commit = form.findViewById(R.id.btnCommitOrder);
        commit.performClick();
        // The empty form fails first on the title; each fix below moves the failure to the next
        // field in the checking order.
        assertEquals("请输入要卖的物品", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.etTitle)).setText("旧书");
        commit.performClick();
        assertEquals("请至少上传一张物品图片", ShadowToast.getTextOfLatestToast());
        camera(form, 400, 300);
        commit.performClick();
        assertEquals("请选择物品类别", ShadowToast.getTextOfLatestToast());
        kinds(form, 6);
        ((EditText) form.findViewById(R.id.etSellerAddress)).setText("");
        commit.performClick();
        assertEquals("请输入地址", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.etSellerAddress)).setText(HERE);
        ((EditText) form.findViewById(R.id.etNumber)).setText("1380000401");
        commit.performClick();
        assertEquals("请输入正确的联系电话", ShadowToast.getTextOfLatestToast());

        // an appointment less than 15 minutes ahead is refused
        form.findViewById(R.id.tvAppoint).performClick();
        Dialog time = ShadowDialog.getLatestDialog();
        // Confirming straight away keeps the dialog's starting time, which is refused; the dialog
        // stays open.
        time.findViewById(R.id.dialog_confirm).performClick();
        assertEquals("预约时间必须至少在15分钟之后", ShadowToast.getTextOfLatestToast());
        assertTrue(time.isShowing());
        time.findViewById(R.id.dialog_back).performClick();

        // at most 8 photos
        for (int i = 1; i < 8; i++) {
            camera(form, 400, 300);
        }
        assertEquals(8, ((HorizontalListView) form.findViewById(R.id.hlvPhotos)).getAdapter().getCount());
        // The last activity started before the refused clicks; if it is still the same afterwards,
        // neither button opened the camera or the gallery.
        Intent lastStarted = shadowOf(form).peekNextStartedActivity();
        form.findViewById(R.id.ivCamera).performClick();
        form.findViewById(R.id.ivGallary).performClick();
        assertEquals("最多只能上传8张所卖物品的图片", ShadowToast.getTextOfLatestToast());
        assertSame(lastStarted, shadowOf(form).peekNextStartedActivity());
        // No failed check let anything reach the backend.
        assertTrue(TestSupport.backend().ordersOf(phone).isEmpty());
    }

    @Test
    public void voiceOrderIsRecordedPreviewedSentPlayedAndUploaded() throws Exception {
        String phone = "13800004013";
        MainActivity main = loginHere(phone);
        main.findViewById(R.id.ibInText).performClick();
        // Pressing the record area starts recording and shows the recording dialog.
        finger(main, MotionEvent.ACTION_DOWN, R.id.layoutTouchRecord, 0.5f, 0.5f);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutRecordingDialog).getVisibility());
        TestSupport.waitUntil(() -> level(main) == R.drawable.mirc_0);
        Microphone.level = 32767;
        // Full amplitude must move the level image to its top drawable, mirc_11.
        TestSupport.waitUntil(() -> level(main) == R.drawable.mirc_11);
        // Backdated 3 s, so the recording counts as long enough.
        pressedFor(main, 3000);
        // up onto the window's left half: release to preview
        finger(main, MotionEvent.ACTION_MOVE, R.id.layoutRecordingDialog, 0.25f, 0.5f);
        // Moving over the left half selects the play icon before the finger lifts.
        assertTrue(main.findViewById(R.id.ivToPlay).isSelected());
        finger(main, MotionEvent.ACTION_UP, R.id.layoutRecordingDialog, 0.25f, 0.5f);
        Dialog preview = ShadowDialog.getLatestDialog();
        // The preview length is the 3000 ms from the media info provider.
        assertEquals("3\"", ((TextView) preview.findViewById(R.id.tvTimeLength)).getText().toString());
        preview.findViewById(R.id.ivPlayPause).performClick();
        assertTrue(players.get(players.size() - 1).isPlaying());
        pressedFor(main, 3000 + 61000); // a minute of previewing leaves the clip 3 s long
        preview.findViewById(R.id.btnSend).performClick();

        Intent toForm = TestSupport.nextStartedActivity(main);
        NewOrderDetailActivity form = form(toForm);
        assertEquals(View.VISIBLE, form.findViewById(R.id.layoutAudioType).getVisibility());
        assertEquals("3\"", text(form, R.id.tvAudioLength));
        form.findViewById(R.id.ivPlay).performClick();
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());
        // The form plays the very file the main screen handed it in the "file" extra.
        assertEquals(DataSource.toDataSource(((File) toForm.getSerializableExtra("file")).getPath()),
                shadowOf(player).getDataSource());
        camera(form, 400, 300);
        kinds(form, 0);
        String orderId = commit(main, toForm, form);
        // The title is empty, so the joined fields hold two spaces, then one photo and one audio.
        assertEquals(orderId + "  1 1", order(phone, "orderId", "title", "photos", "audios"));
        close(main);
    }

    @Test
    public void recordingTooShortTooLongOrDiscardedSendsNothing() {
        String phone = "13800004014";
        MainActivity main = loginHere(phone);
        main.findViewById(R.id.ibInText).performClick();
        Intent lastStarted = shadowOf(main).peekNextStartedActivity();
        // Half a second is below the one-second minimum, so the recording is refused.
        record(main, 500, R.id.layoutTouchRecord, 0.5f, 0.5f);
        assertEquals("录音时长必须1~60秒", ShadowToast.getTextOfLatestToast());
        // Reset so the next assertion cannot pass on the toast this recording already showed.
        ShadowToast.reset();
        // 61 s is past the 60-second maximum.
        record(main, 61000, R.id.layoutTouchRecord, 0.5f, 0.5f);
        assertEquals("录音时长必须1~60秒", ShadowToast.getTextOfLatestToast());
        // up onto the window's right half: release to discard
        record(main, 3000, R.id.layoutRecordingDialog, 0.75f, 0.5f);
        // A discarded recording leaves no tmp.amr in the commitOrderAudio folder.
        assertFalse(FileMgr.newFile("commitOrderAudio", "tmp.amr").exists());
        // No screen was started by any of the three recordings.
        assertSame(lastStarted, shadowOf(main).peekNextStartedActivity());
        assertTrue(TestSupport.backend().ordersOf(phone).isEmpty());
        // too short to be played: its preview shows 0" and sending refuses it
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        // Released over the left half, so the clip goes to the preview.
        record(main, 500, R.id.layoutRecordingDialog, 0.25f, 0.5f);
        Dialog preview = ShadowDialog.getLatestDialog();
        assertEquals("0\"", ((TextView) preview.findViewById(R.id.tvTimeLength)).getText().toString());
        preview.findViewById(R.id.btnSend).performClick();
        assertEquals("录音时长必须1~60秒", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void waitingOrderCountsDownShowsBuyersNotifiedAndIsCancelled() throws Exception {
        String phone = "13800004015";
        MainActivity main = loginHere(phone);
        String orderId = sendOrder(main);
        // the push service tells how many buyers were notified
        Application app = RuntimeEnvironment.getApplication();
        // The push message carries the number of notified buyers, 4 here.
        TestSupport.push("{\"type\":2,\"total\":4}");
        // Idling delivers the push, so the service start it causes is queued before it is read
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        // The service is built from the intent the app started and run with flags 0 and start id
        // 2.
        Robolectric.buildService(CommonService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 2);
        // Five minutes back leaves about 10 minutes, so the countdown shows 00:09:5x.
        SendingOrder.getInstance().createTime -= 5 * 60_000;
        TestSupport.waitUntil(() -> text(main, R.id.tvBuyerCount).equals("已通知了4家废品回收店　等待")
                && text(main, R.id.tvCountingTime).startsWith("00:09:5"));

        main.findViewById(R.id.btnTitleBarRight).performClick();
        // The left button confirms the cancel question.
        dialog("您确定要取消订单？").findViewById(R.id.btnLeft).performClick();
        TestSupport.waitUntil(() -> "取消成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(orderId + " 4 13", order(phone, "orderId", "category", "cancelReason"));
        // Cancelling clears the singleton, and the bottom layout comes back in place of the
        // countdown.
        assertNull(SendingOrder.getInstance());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutBottom).getVisibility());
    }

    @Test
    public void whenTimeRunsOutTheOrderIsResentOrDropped() throws Exception {
        String phone = "13800004016";
        MainActivity main = loginHere(phone);
        String first = sendOrder(main);
        // Backdating by the whole 15 minutes runs the countdown out and raises the resend
        // question.
        SendingOrder.getInstance().createTime -= 15 * 60_000;
        // The left button resends the order.
        dialog("无人接单，重新发送订单吗？").findViewById(R.id.btnLeft).performClick();
        // copied, then the old one deleted
        TestSupport.waitUntil(() -> TestSupport.backend().ordersOf(phone).size() == 1 && !order(phone, "orderId").equals(first));
        // The copy's id is now the singleton's.
        assertEquals(SendingOrder.getInstance().orderId + " 0", order(phone, "orderId", "category"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutCounting).getVisibility());

        SendingOrder.getInstance().createTime -= 15 * 60_000;
        // The right button drops the order; the backend ends up with no orders for this phone.
        dialog("无人接单，重新发送订单吗？").findViewById(R.id.btnRight).performClick();
        TestSupport.waitUntil(() -> TestSupport.backend().ordersOf(phone).isEmpty());
        assertNull(SendingOrder.getInstance());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutBottom).getVisibility());
    }
}
