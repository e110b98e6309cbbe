/*
 * Robolectric tests of the login screen drive the app through the Lms and AppDriver helpers. They
 * check what each login leaves behind: rows in UserInfo.db, the CUser fields, toasts, alert
 * dialogs and the next started activity. Every test calls Lms.reset() before it builds a screen.
 * The version test changes the server's version record and restores it in a finally block, so
 * other tests see the same starting values.
 */
package kr.co.ellanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;

import kr.co.ellanix.adapter.DBmanager;
import kr.co.ellanix.common.CUser;
import kr.co.ellanix.common.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Returns the last row of a query on UserInfo.db as strings, one per column. If the query
     * returns no rows, the array still has one slot per column, but each slot stays null.
     */
    static String[] row(android.content.Context c, String sql) {
        Cursor cur = new DBmanager(c, "UserInfo.db").getReadableDatabase().rawQuery(sql, null);
        String[] r = new String[cur.getColumnCount()];
        // moveToLast picks the final row in cursor order, so a table holding several rows yields
        // only that one.
        if (cur.moveToLast()) {
            for (int i = 0; i < r.length; i++) r[i] = cur.getString(i);
        }
        cur.close();
        return r;
    }

    @Test
    public void idLoginOpensTheMainScreenWithTheUsersPlanner() {
        // Each entry holds the login id, the plain password, the value Lms.planner reads from the
        // main screen, and the member number expected in CUser.mno.
        String[][] users = { { "hong", "hong1234!", "박상담", "100231" }, { "kim", "kim5678@", "이도움", "100232" } };
        for (String[] u : users) {
            // Resetting on each pass keeps the second user's checks apart from the first user's
            // login.
            Lms.reset();
            MainActivity main = Lms.login(new AppDriver(), u[0], u[1]);
            assertEquals(u[2], Lms.planner(main));
            assertEquals(u[0], CUser.userid);
            assertEquals(u[3], CUser.mno);
            String[] stored = row(main, "select userid, userpw, mno, usermode from userinfo");
            assertEquals(u[0], stored[0]);
            // The stored password is not the typed text but its Util.md5 digest.
            assertEquals(Util.md5(u[1]), stored[1]);
            assertEquals(u[3], stored[2]);
            assertEquals("0", stored[3]);
        }
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndEmptyFieldsAreAskedFor() {
        Lms.reset();
        LoginActivity login = Lms.loginScreen(new AppDriver());
        // This account exists but the password is another user's. The toast text comes from the
        // server's reply, so the test polls until it appears.
        Lms.enter(login, "hong", "kim5678@");
        Lms.await(() -> "아이디 또는 비밀번호가 일치하지 않습니다.".equals(ShadowToast.getTextOfLatestToast()));
        // An id of only a space counts as empty. The assertion does not wait, so the message must
        // be shown by the time enter returns.
        Lms.enter(login, " ", "hong1234!");
        assertEquals(login.getString(R.string.id_null), ShadowToast.getTextOfLatestToast());
        Lms.enter(login, "hong", "");
        assertEquals(login.getString(R.string.pwd_null), ShadowToast.getTextOfLatestToast());
        // None of the three attempts may start another screen.
        assertFalse(Lms.started(login));
    }

    @Test
    public void certificateModeChecksTheIdThenStartsCertificateLogin() {
        Lms.reset();
        LoginActivity login = Lms.loginScreen(new AppDriver());
        ((EditText) login.findViewById(R.id.edit_certid)).setText("kim");
        // With only the certificate id field filled, pressing login takes the certificate path.
        // For a known id, the intent to CertLoginASP carries the id and the mem_ssn value supplied
        // for that user.
        login.findViewById(R.id.btn_login).performClick();
        Lms.await(() -> Lms.started(login));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals("kr.co.ellanix.cert.CertLoginASP", next.getComponent().getClassName());
        assertEquals("kim", next.getStringExtra("userid"));
        assertEquals("850315", next.getStringExtra("mem_ssn"));

        // A second login screen with an unregistered id gets the server's message and starts
        // nothing.
        LoginActivity unknown = Lms.loginScreen(new AppDriver());
        ((EditText) unknown.findViewById(R.id.edit_certid)).setText("nobody");
        unknown.findViewById(R.id.btn_login).performClick();
        Lms.await(() -> "등록되지 않은 아이디입니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Lms.started(unknown));
    }

    /**
     * Waits for an alert dialog other than previous. ShadowAlertDialog keeps returning the last
     * dialog shown, so without this check each later step would read the earlier dialog again.
     */
    static AlertDialog dialogAfter(AlertDialog previous) {
        Lms.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void versionCheckStoresTheVersionOffersANewerOneAndClosesForMaintenance() {
        Lms.reset();
        LoginActivity same = Lms.loginScreen(new AppDriver());
        // When the versions match, the check only writes the version into appinfo, and no dialog
        // appears.
        Lms.await(() -> "5.1".equals(row(same, "select version from appinfo")[0]));
        assertFalse(AppDriver.dialog() != null);
        try {
            // A newer server version shows an optional update dialog, with both buttons visible.
            // Its positive button opens the download address with ACTION_VIEW.
            Lms.version().put("version", "5.2");
            LoginActivity newer = Lms.loginScreen(new AppDriver());
            AlertDialog d = dialogAfter(null);
            assertEquals("New Version", shadowOf(d).getTitle().toString());
            assertEquals("현재버전: 5.1\n최신버전: 5.2", shadowOf(d).getMessage().toString());
            assertEquals(View.VISIBLE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
            Lms.press(d, AlertDialog.BUTTON_POSITIVE);
            Intent update = shadowOf(newer).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, update.getAction());
            assertEquals("https://lms.example/app/ellanix.apk", update.getData().toString());

            // Setting update to 1 makes the same dialog mandatory by hiding the negative button.
            Lms.version().put("update", 1);
            Lms.loginScreen(new AppDriver());
            AlertDialog forced = dialogAfter(d);
            assertEquals("New Version", shadowOf(forced).getTitle().toString());
            assertEquals(View.GONE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

            // Setting servercheck to 1 replaces the update offer with the maintenance notice. Its
            // message is the server's serverstr, and confirming it finishes the login screen.
            Lms.version().put("servercheck", 1);
            LoginActivity closed = Lms.loginScreen(new AppDriver());
            AlertDialog check = dialogAfter(forced);
            assertEquals("점검 안내", shadowOf(check).getTitle().toString());
            assertEquals(Lms.version().path("serverstr").asText(), shadowOf(check).getMessage().toString());
            assertEquals(View.GONE, check.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
            Lms.press(check, AlertDialog.BUTTON_POSITIVE);
            assertTrue(closed.isFinishing());
        } finally {
            // Restored in finally, so a failed assertion cannot leave later tests facing a newer
            // version, a forced update or maintenance.
            Lms.version().put("version", "5.1").put("update", 0).put("servercheck", 0);
        }
    }
}
