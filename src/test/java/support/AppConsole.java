/*
 * Lets a person drive the app inside Robolectric from the console: main sets a system property and
 * runs the one test, whose loop lets simulated time pass, prints the top window's shown views,
 * reads a command and carries it out. Commands reach views through find, which resolves id names
 * on the top window, and a finger's down, move and up events go to the root view it pressed. Each
 * slice of time idles the main looper and then calls host, which turns the services and activities
 * the app asked to start into created services and activities on a list used as the back stack,
 * and closes finished ones, handing their results down. A camera or gallery request waits in
 * request until picture or back answers it, and the two shadow classes stand in for the recorder
 * and the geocoder.
 */
package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app in Robolectric, its host here, from the manifest's launcher, and lets a person use it from the
 * console as on a phone. It does the part of Android (a back stack that hands results down, every service start,
 * other apps' screens), of the phone's devices (touch screen, back key, camera and gallery, microphone, position
 * and geocoder) and of the push service, and no more. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppConsole.Microphone.class, AppConsole.PhoneGeocoder.class})
public class AppConsole {
    // Printed once at start and again for any unknown command word; the N in ID#N counts shown
    // views with that id in the order find walks the view tree.
    private static final String HELP = "commands: type ID TEXT | tap ID | row ID N | press ID | move ID | move DX DY"
            + " | release | back | locate LAT LNG CITY ADDRESS | places NAME,NAME... | picture FILE | push JSON"
            + " | marker N | map | wait SECONDS | launch | quit   (ID#N: the Nth view with that id, from 0)";

    /** An activity on the back stack, or another app's screen (controller null) started for a result. */
    private static final class Screen {
        /**
         * Screens with a null controller live only in the request field, never on stack, so code
         * walking stack can call activity() on every entry.
         */
        final ActivityController<? extends Activity> controller;
        /**
         * Passed back in receiveResult by closeFinished and answer; picture reads its action and
         * its output extra.
         */
        final Intent intent;
        /**
         * -1 for a start that wants no result: closeFinished hands a result down only when this is
         * 0 or more.
         */
        final int requestCode;
        /**
         * The activity that was on top when this one started, which is the one that receives its
         * result.
         */
        final Activity caller;
        /**
         * Set once the controller has been stopped, so pause and stop are not run twice and
         * closeFinished knows to restart this screen when it is uncovered.
         */
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode, Activity caller) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
            this.caller = caller;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    // Index 0 is the bottom, the last entry is the top.
    private final List<Screen> stack = new ArrayList<Screen>();
    // Keyed by service class name, so a second start of the same service reuses the created one
    // and only runs its start command again.
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    // Content Uris handed out by picture, mapped to absolute file paths; the same map is given to
    // TestSupport.gallery at start.
    private final Map<Uri, String> gallery = new HashMap<Uri, String>();
    // Raised before each start command, so the first start id is 1.
    private int startId;
    // The most recently opened activity; host polls only its shadow for starts that ask for a
    // result.
    private Activity last;
    // A pending camera or gallery request; while it is set, find refuses and show prints only a
    // banner.
    private Screen request;
    // Root view of the window the finger went down in, or null when no finger is down; later moves
    // and the release go to this same root.
    private View finger;
    // Last position of the finger; release lifts it there.
    private float fingerX, fingerY;
    // Down time shared by every event of one gesture.
    private long fingerDown;

    // The property gates run, so a test runner that picks up this class returns at once; the exit
    // code is 0 when the JUnit run succeeds.
    public static void main(String[] args) {
        System.setProperty("appconsole", "true");
        System.exit(JUnitCore.runClasses(AppConsole.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws IOException {
        if (!Boolean.getBoolean("appconsole")) {
            return; // picked up by a test-name pattern: the console runs only from main()
        }
        // Each played source reports the length amrMillis reads from its file, so a recording
        // plays as long as the Microphone wrote it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(amrMillis(source), 0));
        TestSupport.gallery(gallery);
        // Request code -1: the launcher start has no caller to hand a result to.
        started(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        System.out.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Number of toasts already reported; when several appear between commands, only the latest
        // text is printed.
        int toasts = 0;
        // A press or move leaves time still until the next command; any other command lets at
        // least a second pass.
        boolean settle = true;
        while (true) {
            if (settle) {
                settle();
            } else {
                pass(0); // a finger that is down or moving: no time passes until the next command
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            if (stack.isEmpty()) {
                System.out.println("(the app has closed: launch taps its icon)");
            } else {
                show();
            }
            System.out.print("> ");
            System.out.flush();
            String line = in.readLine();
            // Null at the end of input, as when a piped script runs out.
            if (line == null || line.trim().equals("quit")) {
                return;
            }
            // Split only once, so the rest keeps its spaces for type, locate and push.
            String[] words = line.trim().split(" +", 2);
            // Chosen before the command runs, so a press that fails still keeps time still.
            settle = !words[0].equals("press") && !words[0].equals("move");
            try {
                command(words);
            } catch (RuntimeException | IOException e) {
                System.out.println("cannot do that: " + e);
            }
        }
    }

    private void command(String[] words) throws IOException {
        String rest = words.length > 1 ? words[1] : "";
        String[] args = rest.split(" +");
        switch (words[0]) {
        case "type":
            // Split once, so the text may contain spaces; "type ID" alone empties the field.
            String[] idText = rest.split(" ", 2);
            View field = find(idText[0]);
            if (!(field instanceof EditText) || !field.isEnabled()) {
                throw new IllegalArgumentException(idText[0] + " takes no typing");
            }
            ((EditText) field).setText(idText.length > 1 ? idText[1] : "");
            break;
        case "tap":
            tap(find(rest));
            break;
        case "row":
            View list = find(args[0]);
            // Turns the adapter position into a child index: row 12 with position 10 first on
            // screen is child 2.
            int row = Integer.parseInt(args[1]) - ((AdapterView<?>) list).getFirstVisiblePosition();
            if (row < 0 || row >= ((ViewGroup) list).getChildCount()) {
                throw new IllegalArgumentException("row " + args[1] + " is not on the screen");
            }
            tap(((ViewGroup) list).getChildAt(row));
            break;
        case "press":
            press(find(rest));
            break;
        case "move":
            if (finger == null) {
                throw new IllegalStateException("no finger is down");
            }
            // Two numbers move the finger by that offset, as "move 0 -300"; anything else is a
            // view id whose centre is the target.
            float[] to = args.length == 2 ? new float[] {fingerX + Float.parseFloat(args[0]), fingerY + Float.parseFloat(args[1])}
                    : center(find(rest));
            float fromX = fingerX, fromY = fingerY;
            // Ten steps 20 ms apart, step i at i/10 of the way, so the last lands exactly on the
            // target: from x 100 to 300 the steps go 120, 140 and on to 300.
            for (int i = 1; i <= 10; i++) {
                pass(20);
                touch(MotionEvent.ACTION_MOVE, fromX + (to[0] - fromX) * i / 10, fromY + (to[1] - fromY) * i / 10);
            }
            break;
        case "release":
            release();
            break;
        case "back":
            // With another app's screen pending, back cancels it and never reaches the app.
            if (request != null) {
                answer(Activity.RESULT_CANCELED, null);
            } else {
                View window = window();
                long t = SystemClock.uptimeMillis();
                // Down and up share down time t, with the up 60 ms later, and go to the top
                // window, so an open dialog or popup gets the key first.
                window.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
                window.dispatchKeyEvent(new KeyEvent(t, t + 60, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
            }
            break;
        case "locate":
            // Four parts: latitude, longitude, a one-word city, and an address that may hold
            // spaces.
            String[] fix = rest.split(" +", 4);
            Address here = new Address(Locale.CHINA);
            here.setLocality(fix[2]);
            here.setAddressLine(0, fix[3]);
            // From now on the geocoder answers every position with this address.
            PhoneGeocoder.here = here;
            Location location = new Location(LocationManager.NETWORK_PROVIDER);
            location.setLatitude(Double.parseDouble(fix[0]));
            location.setLongitude(Double.parseDouble(fix[1]));
            // Stamped with the current wall-clock and elapsed times.
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
            break;
        case "places":
            // Each places command replaces the whole list; names are split on commas and trimmed.
            PhoneGeocoder.places.clear();
            for (String name : rest.split(",")) {
                Address place = new Address(Locale.CHINA);
                place.setFeatureName(name.trim());
                PhoneGeocoder.places.add(place);
            }
            break;
        case "picture":
            if (request == null) {
                throw new IllegalStateException("neither the camera nor the gallery is open");
            }
            // Camera: the file is copied to the path of the Uri the app passed as output, and the
            // result carries no data.
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(request.intent.getAction())) {
                Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                Files.copy(Paths.get(rest), Paths.get(output.getPath()), StandardCopyOption.REPLACE_EXISTING);
                answer(Activity.RESULT_OK, null);
            } else {
                // Gallery: a new content Uri is numbered by the gallery's size, so the first is
                // .../1, and the result carries it as its data.
                Uri picture = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(String.valueOf(gallery.size() + 1)).build();
                gallery.put(picture, Paths.get(rest).toAbsolutePath().toString());
                answer(Activity.RESULT_OK, new Intent().setData(picture));
            }
            break;
        case "push":
            TestSupport.push(rest);
            break;
        case "marker":
            AMap onScreen = map();
            // N indexes the on-screen markers in the order show prints them.
            onScreen.performMarkerClick(onScreen.getMapScreenMarkers().get(Integer.parseInt(rest)));
            break;
        case "map":
            AMap tapped = map();
            // Taps the map at its camera target, the point at the centre of the view.
            tapped.performMapClick(tapped.getCameraPosition().target);
            break;
        case "launch":
            if (!stack.isEmpty()) {
                throw new IllegalStateException("the app is open");
            }
            started(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
            break;
        case "wait":
            // Passes time in 40 ms steps until the total reaches the given seconds: "wait 0.1"
            // runs three steps, 120 ms.
            for (long waited = 0; waited < Double.parseDouble(rest) * 1000; waited += 40) {
                pass(40);
            }
            break;
        default:
            System.out.println(HELP);
        }
    }

    // ---- Android: activities, services, other apps ----

    /** Runs what the app asked of Android since the last look, until nothing more is asked. */
    private void host() {
        // Repeats until a round starts nothing and closes nothing, because a new service or
        // activity may start more, and closing a screen resumes one that may start others.
        boolean changed = true;
        while (changed) {
            changed = false;
            // Each call takes one recorded start off the shadow's queue, so every start is handled
            // once.
            for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; changed = true) {
                startService(start);
            }
            for (ShadowActivity.IntentForResult start; (start = shadowOf(last).getNextStartedActivityForResult()) != null; changed = true) {
                started(start.intent, start.requestCode);
            }
            // A round that only closed screens still counts as a change and is followed by another
            // round.
            changed |= closeFinished();
        }
    }

    private void startService(Intent intent) {
        ServiceController<? extends Service> service = services.get(intent.getComponent().getClassName());
        if (service == null) {
            service = Robolectric.buildService(type(intent, Service.class), intent).create();
            services.put(intent.getComponent().getClassName(), service);
        }
        // Every start sends the intent with flags 0 and the next start id.
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private void started(Intent intent, int requestCode) {
        ComponentName component = intent.getComponent();
        Screen top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // No component, or another package, means another app's screen: it is only printed, and
        // just camera captures and content picks that ask for a result become pending; share or
        // dial intents return nothing.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            System.out.println("(another app) " + intent.getAction() + (intent.getData() == null ? "" : " " + intent.getData())
                    + (intent.hasExtra(Intent.EXTRA_TEXT) ? " text: " + intent.getStringExtra(Intent.EXTRA_TEXT) : ""));
            String action = intent.getAction();
            if (requestCode >= 0 && (MediaStore.ACTION_IMAGE_CAPTURE.equals(action) || Intent.ACTION_GET_CONTENT.equals(action))) {
                request = new Screen(null, intent, requestCode, top.activity());
            }
            return;
        }
        Class<? extends Activity> type = type(intent, Activity.class);
        // Same class on top with the single-top flag or manifest launch mode: the top gets the
        // intent as a new intent, and no screen is added.
        if (top != null && top.activity().getClass() == type && singleTop(intent)) {
            top.controller.newIntent(intent);
            return;
        }
        // Order as on Android: the old top pauses, the new activity is set up through resume, and
        // only then is the old top stopped.
        if (top != null && !top.stopped) {
            top.controller.pause();
        }
        ActivityController<? extends Activity> opened = Robolectric.buildActivity(type, intent).setup();
        stack.add(new Screen(opened, intent, requestCode, top == null ? null : top.activity()));
        last = opened.get();
        if (top != null && !top.stopped) {
            top.controller.stop();
            top.stopped = true;
        }
    }

    private boolean singleTop(Intent intent) {
        try {
            // Either the intent's flag or the manifest entry's launch mode makes the start
            // single-top.
            return (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                    || app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Takes finished activities off the stack; each result goes to its caller, and the new top resumes. */
    private boolean closeFinished() {
        // The top before any removal, to tell afterwards whether a different screen is now
        // uncovered.
        Screen top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        List<Screen> finished = new ArrayList<Screen>();
        // Walks from the top down, so removing index i leaves the lower indexes in place; finished
        // holds the top-most first.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).activity().isFinishing()) {
                finished.add(stack.remove(i));
            }
        }
        for (Screen closed : finished) {
            if (!closed.stopped) {
                closed.controller.pause();
            }
            // A result goes down only when one was asked for and the caller is still on the stack.
            if (closed.requestCode >= 0 && isOpen(closed.caller)) {
                ShadowActivity result = shadowOf(closed.activity());
                shadowOf(closed.caller).receiveResult(closed.intent, result.getResultCode(), result.getResultIntent());
            }
            // A camera or gallery request made by a closing activity is dropped with it.
            if (request != null && request.caller == closed.activity()) {
                request = null;
            }
        }
        Screen now = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // The uncovered screen restarts and resumes before the closed ones are stopped and
        // destroyed, matching Android's order.
        if (now != top && now != null && now.stopped) {
            now.controller.restart().resume();
            now.stopped = false;
        }
        for (Screen closed : finished) {
            if (!closed.stopped) {
                closed.controller.stop();
            }
            closed.controller.destroy();
        }
        // True makes host look again for starts and finishes.
        return !finished.isEmpty();
    }

    private boolean isOpen(Activity activity) {
        for (Screen screen : stack) {
            if (screen.activity() == activity) {
                return true;
            }
        }
        return false;
    }

    /** The camera or the gallery hands its answer to the screen that asked. */
    private void answer(int resultCode, Intent data) {
        Screen asked = request;
        // Cleared before the result is delivered, so show and find treat the app as on screen
        // again.
        request = null;
        shadowOf(asked.caller).receiveResult(asked.intent, resultCode, data);
    }

    private static <T> Class<? extends T> type(Intent intent, Class<T> kind) {
        try {
            // asSubclass throws ClassCastException when the named class is not of the asked kind.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(kind);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets time pass, on the app's clock and the wall clock, while the host runs; a progress dialog is waited out. */
    private void settle() {
        // Passes 1000 ms in 40 ms steps (25 steps), then keeps going while busy, up to 30000 ms in
        // all.
        for (long passed = 0; passed < 1000 || (busy() && passed < 30000); passed += 40) {
            pass(40);
        }
    }

    private boolean busy() {
        if (stack.isEmpty()) {
            return false;
        }
        View window = window();
        // Only a dialog or popup over the activity can make it busy, and only while it shows an
        // indeterminate ProgressBar.
        if (window == stack.get(stack.size() - 1).activity().getWindow().getDecorView()) {
            return false;
        }
        for (ProgressBar spinner : shown(window, ProgressBar.class)) {
            if (spinner.isIndeterminate()) {
                return true;
            }
        }
        return false;
    }

    private void pass(long millis) {
        // The looper runs 'millis' of scheduled work, then the thread sleeps as long, so code
        // reading the wall clock, as Microphone does, sees the same time go by; host then handles
        // what was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        host();
    }

    // ---- the screen and the finger ----

    /** The window on top: the top activity's last shown dialog or popup, else the activity itself. */
    private View window() {
        Activity top = stack.get(stack.size() - 1).activity();
        View window = top.getWindow().getDecorView();
        // The last matching root in the global window list wins: attached, visible and owned by
        // the top activity.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.isAttachedToWindow() && root.getVisibility() == View.VISIBLE && owner(root.getContext()) == top) {
                window = root;
            }
        }
        return window;
    }

    private static Activity owner(Context context) {
        // Unwraps ContextWrapper layers until an Activity is reached; null when the chain ends
        // without one.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    private void show() {
        Activity top = stack.get(stack.size() - 1).activity();
        View window = window();
        if (request != null) {
            System.out.println("== another app: " + request.intent.getAction() + " (picture FILE answers it, back returns)");
            return;
        }
        // The label comes from the window class name: one containing "Popup" is a popup, any other
        // non-activity window a dialog.
        String kind = window == top.getWindow().getDecorView() ? "" : window.getClass().getSimpleName().contains("Popup") ? " (popup)" : " (dialog)";
        System.out.println("== " + top.getClass().getSimpleName() + kind + (finger == null ? "" : " (finger down)"));
        Map<String, Integer> seen = new HashMap<String, Integer>();
        List<View> views = shown(window, View.class);
        for (View v : views) {
            // Before the first view of each list row, a header gives its adapter position, the
            // number the row command takes.
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                System.out.println("  -- row " + (list.getFirstVisiblePosition() + list.indexOfChild(v)));
            }
            String name = name(v, views, seen);
            // Named before the skip, so #N counts stay in step with find.
            if (v.getParent() instanceof NumberPicker) {
                continue; // shown with its wheel
            }
            String state = (v.isEnabled() ? "" : " [disabled]") + (v.getGlobalVisibleRect(new Rect()) ? "" : " [off screen]") + (v instanceof Checkable && ((Checkable) v).isChecked() ? " [checked]" : "") + (v.isSelected() ? " [selected]" : "");
            if (v instanceof TextView) {
                CharSequence text = ((TextView) v).getText();
                // Text views are printed when they have an app id or some text; unnamed ones show
                // "·", and an empty EditText shows its hint in parentheses.
                if (name != null || text.length() > 0) {
                    System.out.println("  " + (name == null ? "·" : name + ":") + " " + text + state
                            + (v instanceof EditText && text.length() == 0 && ((TextView) v).getHint() != null ? "(" + ((TextView) v).getHint() + ")" : ""));
                }
            } else if (name != null) {
                String what = v instanceof AdapterView ? " (list)" : v instanceof NumberPicker ? " (wheel): " + ((TextView) ((NumberPicker) v).getChildAt(0)).getText() : v instanceof RatingBar ? ": " + ((RatingBar) v).getRating() + " stars"
                        : v instanceof ImageView ? ": " + picture(((ImageView) v).getDrawable()) : "";
                // Reads View's private listener info by reflection to find views that take touches
                // only through a touch listener; clickable views get [tap], those [touch].
                Object listeners = ReflectionHelpers.getField(v, "mListenerInfo");
                String touch = v.isClickable() ? " [tap]"
                        : listeners != null && ReflectionHelpers.getField(listeners, "mOnTouchListener") != null ? " [touch]" : "";
                // Other named views are printed only when they take touches or have a kind to
                // report.
                if (touch.length() > 0 || what.length() > 0) {
                    System.out.println("  " + name + what + touch + state);
                }
            }
        }
        // Marker indexes printed here are the N the marker command takes.
        for (MapView map : shown(window, MapView.class)) {
            List<Marker> markers = map.getMap().getMapScreenMarkers();
            for (int i = 0; i < markers.size(); i++) {
                System.out.println("  marker " + i + ": " + markers.get(i).getTitle());
            }
        }
    }

    private static String picture(Drawable drawable) {
        // A drawable made from a resource is named by its entry name; any other is described by
        // its intrinsic size.
        if (drawable == null || shadowOf(drawable).getCreatedFromResId() > 0) {
            return drawable == null ? "no picture" : "picture " + RuntimeEnvironment.getApplication().getResources()
                    .getResourceEntryName(shadowOf(drawable).getCreatedFromResId());
        }
        return "picture " + drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight();
    }

    /** The id's name, with #N when several shown views share it; null for views without an app id. */
    private static String name(View v, List<View> views, Map<String, Integer> seen) {
        // No id, or an id whose top byte is not 0x7f, gives null, so such views get no name.
        if (v.getId() <= 0 || v.getId() >>> 24 != 0x7f) {
            return null;
        }
        String name = v.getResources().getResourceEntryName(v.getId());
        // Counts shown views with this id; one alone gets the bare name.
        int count = 0;
        for (View other : views) {
            count += other.getId() == v.getId() ? 1 : 0;
        }
        if (count == 1) {
            return name;
        }
        // Shared ones are numbered #0, #1 and on in walk order, the same order find counts in, so
        // printed names work in commands.
        int n = seen.containsKey(name) ? seen.get(name) + 1 : 0;
        seen.put(name, n);
        return name + "#" + n;
    }

    // Pre-order walk, parent before children; a view that is not VISIBLE hides its whole subtree.
    private static <T extends View> List<T> shown(View view, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (view.getVisibility() == View.VISIBLE) {
            if (type.isInstance(view)) {
                found.add(type.cast(view));
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    found.addAll(shown(((ViewGroup) view).getChildAt(i), type));
                }
            }
        }
        return found;
    }

    /** The shown view of the top window with that id ("name" or "name#N"). */
    private View find(String target) {
        if (request != null) {
            throw new IllegalStateException("another app is on the screen");
        }
        String[] parts = target.split("#");
        // getIdentifier gives 0 for an unknown name; the id != 0 test below keeps that from
        // matching views without an id.
        int id = app.getResources().getIdentifier(parts[0], "id", app.getPackageName());
        int n = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        for (View v : shown(window(), View.class)) {
            // n counts down through views with the id, so #2 returns the third.
            if (id != 0 && v.getId() == id && n-- == 0) {
                return v;
            }
        }
        throw new IllegalArgumentException("no view " + target + " on the screen");
    }

    /** The app's map (its one MapView, id map) on the top window. */
    private AMap map() {
        return ((MapView) find("map")).getMap();
    }

    /** The middle of the part of the view that is on the screen. */
    private static float[] center(View v) {
        Rect shown = new Rect();
        // False when no part of the view is on the screen.
        if (!v.getGlobalVisibleRect(shown)) {
            throw new IllegalArgumentException("it is off the screen: swipe to it");
        }
        return new float[] {shown.exactCenterX(), shown.exactCenterY()};
    }

    /** A finger goes down on the middle of the view, in its window. */
    private void press(View v) {
        if (finger != null) {
            throw new IllegalStateException("a finger is down: move or release it");
        }
        float[] at = center(v);
        // The root view takes the event, since the centre comes from getGlobalVisibleRect in
        // window coordinates.
        finger = v.getRootView();
        fingerDown = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
    }

    private void tap(View v) {
        press(v);
        // 60 ms between down and up.
        pass(60);
        release();
    }

    private void release() {
        if (finger == null) {
            throw new IllegalStateException("no finger is down");
        }
        touch(MotionEvent.ACTION_UP, fingerX, fingerY);
        finger = null;
    }

    private void touch(int action, float x, float y) {
        fingerX = x;
        fingerY = y;
        // Every event of a gesture shares the down time set by press; the event is recycled once
        // dispatched.
        MotionEvent event = MotionEvent.obtain(fingerDown, SystemClock.uptimeMillis(), action, x, y, 0);
        finger.dispatchTouchEvent(event);
        event.recycle();
    }

    // ---- the phone's devices ----

    /** Length of an AMR-NB recording: 20 ms a frame, each frame's size given by its header. */
    private static int amrMillis(DataSource source) {
        try {
            // The path is read from DataSource's private field by reflection.
            Field path = DataSource.class.getDeclaredField("dataSource");
            path.setAccessible(true);
            byte[] amr = Files.readAllBytes(Paths.get((String) path.get(source)));
            int[] sizes = {13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1};
            int frames = 0;
            // Skips the six-byte "#!AMR\n" header; bits 3 to 6 of each frame's first byte pick its
            // length from sizes. The Microphone's byte 0x7c gives (0x7c >> 3) & 0x0f = 15 and
            // sizes[15] = 1, so each byte is one frame and 50 bytes make 1000 ms.
            for (int at = 6; at < amr.length; at += sizes[(amr[at] >> 3) & 0x0f]) {
                frames++;
            }
            return frames * 20;
        } catch (IOException | ReflectiveOperationException e) {
            // An unreadable source counts as 0 ms.
            return 0;
        }
    }

    /** The microphone: a recording holds what it heard, silence (AMR-NB no-data frames, one per 20 ms). */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Wall-clock time of start, the same clock pass advances by sleeping.
         */
        private long startedAt;

        @Override
        @Implementation
        protected void start() {
            super.start();
            startedAt = System.currentTimeMillis();
        }

        @Override
        @Implementation
        protected void stop() {
            super.stop();
            ByteArrayOutputStream amr = new ByteArrayOutputStream();
            amr.writeBytes("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
            // One byte per started 20 ms: 1000 ms gives 50 bytes and 1010 ms gives 51.
            for (long t = startedAt; t < System.currentTimeMillis(); t += 20) {
                amr.write(0x7c);
            }
            try {
                // Written to the output path the app set, overwriting any earlier file.
                Files.write(Paths.get(getOutputPath()), amr.toByteArray());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** The geocoder: the address of the position fix, and the places a name search finds, as the user gave them. */
    @Implements(Geocoder.class)
    public static class PhoneGeocoder {
        /**
         * Null until the first locate, when a lookup by position returns an empty list.
         */
        static Address here;
        static final List<Address> places = new ArrayList<Address>();

        @Implementation
        protected void getFromLocation(double latitude, double longitude, int max, Geocoder.GeocodeListener listener) {
            List<Address> found = new ArrayList<Address>();
            if (here != null) {
                found.add(here);
            }
            listener.onGeocode(found);
        }

        @Implementation
        protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
            // At most max places, copied out of the list, so a later places command does not
            // change what the listener got.
            listener.onGeocode(new ArrayList<Address>(places.subList(0, Math.min(max, places.size()))));
        }
    }
}
