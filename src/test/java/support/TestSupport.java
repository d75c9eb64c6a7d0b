package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import activity.LoginActivity;
import activity.MainActivity;

import backend.BackendServer;

import com.zenvilio.seller.R;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the job tests share: the stand-in backend, waiting for requests, logging in from the launcher. */
public final class TestSupport {
    private static BackendServer backend;

    private TestSupport() {
    }

    /** The stand-in backend, started once on port 80, where stubs/hosts sends the app's backend host. */
    public static synchronized BackendServer backend() {
        if (backend == null) {
            try {
                backend = BackendServer.start(80);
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
}
