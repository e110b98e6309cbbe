package kr.co.ellanix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.function.BooleanSupplier;

import kr.co.ellanix.adapter.HttpHelper;
import kr.co.ellanix.common.CUser;
import lms.LmsServer;

import org.robolectric.RuntimeEnvironment;

/** The LMS stand-in for the tests (started once per JVM) and the steps the jobs share. */
final class Lms {
    static LmsServer server() {
        try {
            return LmsServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static ObjectNode user(String userid) {
        for (JsonNode u : server().data().withArray("users")) {
            if (u.path("userid").asText().equals(userid)) return (ObjectNode) u;
        }
        throw new IllegalArgumentException(userid);
    }

    static ObjectNode version() {
        return (ObjectNode) server().data().path("versions").path("android");
    }

    /** A fresh process's session: no cookies, no user. */
    static void reset() {
        server();
        new HttpHelper().clearCookie();
        CUser.userid = CUser.mno = CUser.username = CUser.userpw = CUser.userAuth = "";
        CUser.usermode = 0;
    }

    /** Runs the main looper until cond holds: replies come back from the request threads. */
    static void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            assertTrue("timed out waiting for the LMS stand-in's reply", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Presses a dialog button; its listener runs from the main looper. */
    static void press(android.app.AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean started(Activity a) {
        return shadowOf(a).peekNextStartedActivity() != null;
    }

    static LoginActivity loginScreen(AppDriver app) {
        return (LoginActivity) app.show(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
    }

    /** Types id and password in BASIC mode and presses the login button. */
    static void enter(LoginActivity login, String id, String pw) {
        login.findViewById(R.id.btn_logintype1).performClick();
        ((EditText) login.findViewById(R.id.edit_id)).setText(id);
        ((EditText) login.findViewById(R.id.edit_pwd)).setText(pw);
        login.findViewById(R.id.btn_login).performClick();
    }

    /** ID login through the login screen, up to the main screen with its reply shown. */
    static MainActivity login(AppDriver app, String id, String pw) {
        LoginActivity login = loginScreen(app);
        enter(login, id, pw);
        await(() -> started(login));
        MainActivity main = (MainActivity) app.follow();
        await(() -> planner(main).length() > 0);
        return main;
    }

    static String planner(Activity main) {
        return ((android.widget.TextView) main.findViewById(R.id.tv_planner)).getText().toString();
    }
}
