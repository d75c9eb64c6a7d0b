package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import service.CommonService;

/**
 * Starts the app in Robolectric, its host here, from the manifest's launcher, and lets a person use it from the
 * console: each screen's views are listed by id; commands are "type ID TEXT", "click ID", "back",
 * "wait SECONDS" and "quit". Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConsole {

    public static void main(String[] args) {
        System.setProperty("appconsole", "true");
        System.exit(JUnitCore.runClasses(AppConsole.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws IOException {
        if (!Boolean.getBoolean("appconsole")) {
            return; // picked up by a test-name pattern: the console runs only from main()
        }
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(CommonService.class, shadowOf(app).getNextStartedService()).create();
        Activity current = TestSupport.launch();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String toast = null;
        while (true) {
            current = follow(app, current);
            if (current == null) {
                System.out.println("(the app has closed)");
                return;
            }
            View root = screen(current);
            System.out.println("== " + current.getClass().getSimpleName() + (root == current.getWindow().getDecorView() ? "" : " (dialog)"));
            show(root);
            String latest = ShadowToast.getTextOfLatestToast();
            if (latest != null && !latest.equals(toast)) {
                System.out.println("toast: " + latest);
            }
            toast = latest;
            System.out.print("> ");
            System.out.flush();
            String line = in.readLine();
            if (line == null || line.trim().equals("quit")) {
                return;
            }
            String[] words = line.trim().split(" ", 3);
            try {
                switch (words[0]) {
                case "type":
                    ((TextView) find(root, words[1])).setText(words.length > 2 ? words[2] : "");
                    break;
                case "click":
                    View view = find(root, words[1]);
                    if (view.isEnabled()) {
                        view.performClick();
                    } else {
                        System.out.println(words[1] + " is disabled");
                    }
                    break;
                case "back":
                    current.onBackPressed();
                    break;
                case "wait":
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(words[1])));
                    break;
                default:
                    System.out.println("commands: type ID TEXT | click ID | back | wait SECONDS | quit");
                }
            } catch (RuntimeException e) {
                System.out.println("cannot do that: " + e);
            }
            for (int i = 0; i < 25; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
                sleep();
            }
        }
    }

    /** The screen the app shows next: a started activity, or the current one while it is open. */
    private static Activity follow(Application app, Activity current) {
        Intent next = shadowOf(current).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(app).getNextStartedActivity();
        }
        if (next == null) {
            return current.isFinishing() ? null : current;
        }
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static View screen(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    private static void show(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() > 0 && view.getId() >>> 24 == 0x7f) {
            String name = view.getResources().getResourceEntryName(view.getId());
            if (view instanceof TextView) {
                System.out.println("  " + name + ": " + ((TextView) view).getText() + (view.isEnabled() ? "" : " [disabled]"));
            } else if (view.isClickable()) {
                System.out.println("  " + name + " [clickable]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static View find(View root, String name) {
        int id = root.getResources().getIdentifier(name, "id", root.getContext().getPackageName());
        View view = id == 0 ? null : root.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view " + name);
        }
        return view;
    }

    private static void sleep() {
        try {
            Thread.sleep(40);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
