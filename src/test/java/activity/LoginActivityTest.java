/*
 * A single Robolectric test walks the SMS login screen. A back press shows a quit dialog whose
 * right button only dismisses it. The code button is enabled only for a full number, and the sent
 * code is read from the test backend. A wrong code is refused with a toast and leaves no token,
 * while the right code stores the token and phone number and opens MainActivity.
 */
package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvilio.seller.R;

import config.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import support.TestSupport;

/** Logging in by SMS code from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void codeIsSentWrongCodeRefusedRightCodeOpensMain() {
        String phone = "13800000002";
        LoginActivity login = TestSupport.launch();
        EditText number = (EditText) login.findViewById(R.id.etNumber);
        EditText code = (EditText) login.findViewById(R.id.etCode);
        Button getCode = (Button) login.findViewById(R.id.btnGetCode);
        Button btnLogin = (Button) login.findViewById(R.id.btnLogin);

        login.onBackPressed();
        Dialog quit = ShadowDialog.getLatestDialog();
        assertEquals("确定退出程序吗？", ((TextView) quit.findViewById(R.id.tvMsg)).getText().toString());
        // btnRight cancels, so the dialog closes and the login screen stays open.
        quit.findViewById(R.id.btnRight).performClick();
        assertFalse(quit.isShowing());
        assertFalse(login.isFinishing());

        // Seven digits keep the code button disabled, and the eleven-digit number enables it.
        number.setText("1380000");
        assertFalse(getCode.isEnabled());
        number.setText(phone);
        assertTrue(getCode.isEnabled());
        getCode.performClick();
        TestSupport.waitUntil(() -> TestSupport.backend().lastCode(phone) != null);
        // The countdown text appearing shows the request went through; the button is then not
        // clickable.
        TestSupport.waitUntil(() -> getCode.getText().toString().endsWith("秒"));
        assertFalse(getCode.isClickable());

        String sent = TestSupport.backend().lastCode(phone);
        // Picks a six-digit code that is certain to differ from the sent one.
        String wrong = sent.equals("000000") ? "111111" : "000000";
        // A two-digit code keeps the login button disabled.
        code.setText("12");
        assertFalse(btnLogin.isEnabled());
        code.setText(wrong);
        btnLogin.performClick();
        TestSupport.waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A refused code leaves the access token empty.
        assertEquals("", BaseApplication.getApplication().getAccessToken());

        code.setText(sent);
        btnLogin.performClick();
        // The right code starts MainActivity and finishes the login screen.
        assertEquals(MainActivity.class.getName(),
                TestSupport.nextStartedActivity(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertFalse(BaseApplication.getApplication().getAccessToken().isEmpty());
        assertEquals(phone, BaseApplication.getApplication().getPhoneNumber());
    }
}
