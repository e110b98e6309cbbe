/*
 * Launches the app and follows the permission flow both ways. Granting leads on to the login
 * screen and records that the first start is over. Denying shows an alert whose button closes the
 * app without starting another screen.
 */
package kr.co.ellanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    @Test
    public void startShowsPermissionDialogThenLoginScreen() {
        AppDriver app = new AppDriver();
        assertTrue(app.launch() instanceof IntroActivity);
        Dialog permission = AppDriver.dialog();
        assertNotNull(permission);
        permission.findViewById(R.id.btn_pchk).performClick();
        app.answerPermissions(true);
        // Tasks due within two seconds run, so the next screen has been started before follow
        // looks for it.
        app.idle(2000);
        assertTrue(app.follow() instanceof LoginActivity);
        // The flag is read with default 1, so 0 proves the app wrote it rather than the flag being
        // absent.
        assertEquals(0, app.current.getSharedPreferences("isfirst", 0).getInt("isfirst", 1));
    }

    @Test
    public void deniedPermissionClosesTheAppWithItsAlert() {
        AppDriver app = new AppDriver();
        app.launch();
        AppDriver.dialog().findViewById(R.id.btn_pchk).performClick();
        app.answerPermissions(false);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(org.robolectric.Shadows.shadowOf(alert).getMessage().toString().contains("필수 권한이 거부"));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle(2000);
        assertTrue(app.current.isFinishing());
        // follow returns null because no app activity was started.
        assertNull(app.follow());
    }
}
