package kr.co.ellanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import kr.co.ellanix.adapter.Adapter;
import kr.co.ellanix.adapter.HttpHelper;
import kr.co.ellanix.common.CUser;
import kr.co.ellanix.common.Environments;
import kr.co.ellanix.common.StaticVars;

import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void mainScreenShowsNoticesEventsAndPlannerAndTurnsPushOnOnce() {
        Lms.reset();
        // Clearing the stored push flag makes hong look never asked, so the main screen sends the
        // opt-in.
        Lms.user("hong").put("push", "");
        AppDriver app = new AppDriver();
        MainActivity main = Lms.login(app, "hong", "hong1234!");
        assertEquals("박상담", Lms.planner(main));
        assertEquals(2, StaticVars.noticeItems.size());
        assertEquals("12월 학습 일정 안내", StaticVars.noticeItems.get(0).getBrdSubject());
        assertEquals("https://lms.example/event/view.asp?evt_idx=7", StaticVars.eventItems.get(0).getEvtUrl());

        assertTrue(Environments.ALLOW_PUSH);
        Lms.await(() -> "Y".equals(Lms.user("hong").path("push").asText()));
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.info_push), shadowOf(info).getMessage().toString());
        Lms.press(info, AlertDialog.BUTTON_POSITIVE);

        main.findViewById(R.id.btn_planner_call).performClick();
        // The call button starts a dial intent for the planner's number.
        assertEquals("tel:0212345678", shadowOf(main).getNextStartedActivity().getData().toString());

        // A second main screen must show no dialog now that push is already Y, which is the "once"
        // in the test name.
        MainActivity again = (MainActivity) app.show(new Intent(main, MainActivity.class));
        Lms.await(() -> Lms.planner(again).length() > 0);
        assertNull(AppDriver.dialog());
    }

    @Test
    public void logoutEndsTheSessionAndBackAsksToExit() {
        Lms.reset();
        AppDriver app = new AppDriver();
        MainActivity main = Lms.login(app, "kim", "kim5678@");
        main.findViewById(R.id.btn_logout).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.app_logout), shadowOf(ask).getMessage().toString());
        Lms.press(ask, AlertDialog.BUTTON_POSITIVE);
        Lms.await(() -> Lms.started(main));
        assertTrue(app.follow() instanceof LoginActivity);
        assertTrue(main.isFinishing());
        // Logout must empty both the cookie store and CUser.userid.
        assertTrue(new HttpHelper().getCookies().isEmpty());
        assertEquals("", CUser.userid);

        // the server ended the session: the old cookies get no main screen
        HttpHelper hh = new HttpHelper();
        // Putting kim's old cookie values back by hand plays a client whose session the server has
        // already ended.
        hh.updateCookies("COOKIEUID", "kim");
        hh.updateCookies("COOKIEIDX", "100232");
        List<Object> replies = new ArrayList<>();
        new Adapter().main(app.current, (api, result) -> replies.add(String.valueOf(result)));
        Lms.await(() -> !replies.isEmpty());
        // String.valueOf turns a null result into "null", so the main call delivered no data for
        // the ended session.
        assertEquals("null", replies.get(0));

        Lms.reset();
        MainActivity other = Lms.login(app, "hong", "hong1234!");
        // Back on the main screen asks to exit; accepting finishes the screen and, as logout does,
        // empties the cookies.
        other.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(other.getString(R.string.app_exit), shadowOf(exit).getMessage().toString());
        Lms.press(exit, AlertDialog.BUTTON_POSITIVE);
        assertTrue(other.isFinishing());
        assertTrue(new HttpHelper().getCookies().isEmpty());

        // a page's session alert ends in XActivity.logout, which must reach the login screen
        MainActivity third = (MainActivity) app.show(new Intent(other, MainActivity.class));
        // Calling logout directly plays the end of a page's session alert.
        third.logout();
        assertEquals(LoginActivity.class.getName(), shadowOf(third).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void screenRestoresTheSessionFromUserinfo() {
        // Each row holds the user id, password, mno and the planner name the main screen should
        // show.
        for (String[] u : new String[][] { { "kim", "kim5678@", "100232", "이도움" }, { "hong", "hong1234!", "100231", "박상담" } }) {
            Lms.reset();
            AppDriver app = new AppDriver();
            Lms.login(app, u[0], u[1]);
            Lms.reset(); // the process is gone: no cookies, no CUser

            // Opening MainActivity directly, with no login, must rebuild CUser and both cookies
            // from what the earlier login left behind.
            MainActivity main = (MainActivity) app.show(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
            assertEquals(u[0], CUser.userid);
            assertEquals(u[2], CUser.mno);
            List<String> cookies = new ArrayList<>();
            // Cookies are flattened to name=value strings so a failure message lists what was
            // restored.
            for (Cookie c : new HttpHelper().getCookies()) cookies.add(c.getName() + "=" + c.getValue());
            assertTrue(cookies.toString(), cookies.contains("COOKIEUID=" + u[0]) && cookies.contains("COOKIEIDX=" + u[2]));
            Lms.await(() -> Lms.planner(main).length() > 0);
            assertEquals(u[3], Lms.planner(main));
        }
    }
}
