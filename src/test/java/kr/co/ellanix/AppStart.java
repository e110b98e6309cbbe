package kr.co.ellanix;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here (README: "Start the app"): the launcher
 * activity from the manifest, then each screen it reaches, printed; the user presses the
 * permission dialog's button and grants what is asked. With -Dapp.login=id:password the user then
 * logs in with that id on the login screen. The LMS stand-in serves the app (its certificate
 * login with the test CA, and the web relay).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        lms.LmsServer.start();
        kr.co.ellanix.cert.Certs.ca();
        AppDriver app = new AppDriver();
        app.launch();
        System.out.println("screen: " + app.describe());
        Dialog permission = AppDriver.dialog();
        if (permission != null) {
            permission.findViewById(R.id.btn_pchk).performClick();
            app.answerPermissions(true);
        }
        // Two seconds moves the clock past the intro's timed step so it starts the next screen.
        app.idle(2000);
        // Follows chained starts until no started app screen is left.
        while (app.follow() != null) {
            System.out.println("screen: " + app.describe());
        }
        String login = System.getProperty("app.login");
        if (login != null && app.current instanceof LoginActivity) {
            LoginActivity screen = (LoginActivity) app.current;
            // The value is split at the first ':', so it must contain one. The password may
            // contain colons, the id cannot.
            Lms.enter(screen, login.substring(0, login.indexOf(':')), login.substring(login.indexOf(':') + 1));
            // A failed login also ends the wait (dialog or toast), so it does not time out.
            Lms.await(() -> Lms.started(screen) || AppDriver.dialog() != null || org.robolectric.shadows.ShadowToast.getLatestToast() != null);
            // The planner is awaited only when a screen was started.
            if (app.follow() != null) {
                Lms.await(() -> Lms.planner(app.current).length() > 0);
            }
            System.out.println("screen: " + app.describe());
        }
    }
}
