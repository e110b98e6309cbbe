package kr.co.ellanix;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here (README: "Start the app"): the launcher
 * activity from the manifest, then each screen it reaches, printed; the user presses the
 * permission dialog's button and grants what is asked. The LMS stand-in serves the app.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        lms.LmsServer.start();
        AppDriver app = new AppDriver();
        app.launch();
        System.out.println("screen: " + app.describe());
        Dialog permission = AppDriver.dialog();
        if (permission != null) {
            permission.findViewById(R.id.btn_pchk).performClick();
            app.answerPermissions(true);
        }
        app.idle(2000);
        while (app.follow() != null) {
            System.out.println("screen: " + app.describe());
        }
    }
}
