/*
 * Checks the start-up wiring under Robolectric. The application object is BaseApplication and has
 * started CommonService, and that service, once created and given a start command, asks the
 * LocationManager for network-provider updates. The test then resolves the package's launch intent
 * and checks that it opens LoginActivity with both input fields present and both buttons disabled
 * before any input.
 */
package config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.Button;
import android.widget.EditText;

import activity.LoginActivity;

import com.zenvilio.seller.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import service.CommonService;

/** The application from the manifest starts CommonService; the launcher shows the login screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsServiceAndLauncherShowsLogin() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BaseApplication);

        // The first service start that the application recorded while it was being created.
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        assertEquals(CommonService.class.getName(), serviceIntent.getComponent().getClassName());
        // Flags 0 and start id 1. The start command is what makes the service request location.
        Robolectric.buildService(CommonService.class, serviceIntent).create().startCommand(0, 1);
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        // At least one request on the network provider shows that the service asked for location
        // updates.
        assertFalse(shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertNotNull((EditText) login.findViewById(R.id.etNumber));
        assertNotNull((EditText) login.findViewById(R.id.etCode));
        Button getCode = (Button) login.findViewById(R.id.btnGetCode);
        assertEquals(login.getString(R.string.verify), getCode.getText().toString());
        // With the number field empty, neither getting a code nor logging in is possible.
        assertFalse(getCode.isEnabled());
        assertFalse(login.findViewById(R.id.btnLogin).isEnabled());
    }
}
