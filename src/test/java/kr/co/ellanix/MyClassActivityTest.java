/*
 * Drives the my-classes tab page and checks what each JavaScript bridge call does for different
 * logged-in users. The RealTabs shadows make the tab screens actually start. Each scenario resets
 * the fake LMS data with Lms.reset and logs in through Study.tabs. It then calls bridge functions
 * on the tab's WebView with app.js and checks the screen that Study.top reports on top. Dialog
 * checks go through alert, so alert must be called right after the bridge call that shows the
 * dialog.
 */
package kr.co.ellanix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Tabs.class, RealTabs.Lam.class })
public class MyClassActivityTest {
    // Reads the message of whichever AlertDialog Robolectric recorded last. If a call shows no
    // dialog, this returns an earlier dialog's message.
    static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void pageBridgeOpensCurriculumOnlyForCertificateOrTestUsersAndRoutesItsOtherCalls() {
        Lms.reset();
        AppDriver app = new AppDriver();
        RootActivity root = Study.tabs(app, "hong", "hong1234!", R.id.btn_study);
        MyClassActivity my = (MyClassActivity) Study.top(root);
        assertEquals("https://lms.example/mypage/myclass.asp", shadowOf(Study.page(my)).getLastLoadedUrl());
        String mine = AppDriver.browse(Study.page(my));
        // The loaded page lists both of this user's classes as go_study calls, each with its
        // classkey, title, year and number.
        assertTrue(mine.contains("android.go_study('C2026A','정보보호 기초','2026','1')") && mine.contains("go_study('C2026B'"));

        // an ID-login user may not study here, nor see the record
        app.js(Study.page(my), "go_study", "C2026A", "정보보호 기초", "2026", "1");
        assertSame(my, Study.top(root));
        assertEquals(my.getString(R.string.login_info1), alert());
        // Closes the first alert before the next bridge call, so the record warning checked below
        // comes from a dialog of its own.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.js(Study.page(my), "go_url", "mypage/myClass_record.asp", "학습기록");
        assertSame(my, Study.top(root));
        assertEquals(my.getString(R.string.record_warn), alert());

        // Routes other than the record page are open to this user, and each pushes a new screen
        // onto the same tab.
        app.js(Study.page(my), "go_url", "mypage/notice_list.asp", "공지사항");
        XWebViewActivity notices = (XWebViewActivity) Study.top(root);
        assertEquals("https://lms.example/mypage/notice_list.asp", shadowOf(Study.page(notices)).getLastLoadedUrl());
        app.js(Study.page(notices), "go_epilogue_write", "C2026A");
        XWebViewActivity write = (XWebViewActivity) Study.top(root);
        assertEquals("https://lms.example/mypage/after_write.asp?classkey=C2026A", shadowOf(Study.page(write)).getLastLoadedUrl());
        app.js(Study.page(write), "write_ok");
        assertTrue(Study.top(root) instanceof CounselActivity);
        // Four history entries: my classes, notices, the review page and the counsel screen, one
        // for each screen stacked in the tab group.
        assertEquals(4, Study.group(root).history.size());

        // a certificate-level user (userauth 2) and a test account open the class's curriculum
        for (String[] u : new String[][] { { "kim", "kim5678@", "C2026B", "2026", "2", "직장 내 안전교육" },
                { "mobile_test01", "test0000", "C2026A", "2026", "1", "정보보호 기초" } }) {
            // Reset for each user, so every login starts from the same server data.
            Lms.reset();
            RootActivity tabs = Study.tabs(app, u[0], u[1], R.id.btn_study);
            // the page lists exactly the user's course, its link calling go_study with the course's arguments
            Matcher m = Pattern.compile("go_study\\('(.*?)','(.*?)','(.*?)','(.*?)'\\)").matcher(AppDriver.browse(Study.page(Study.top(tabs))));
            assertTrue(m.find());
            String[] a = { m.group(1), m.group(2), m.group(3), m.group(4) };
            assertFalse(m.find());
            // The regex groups come out as classkey, title, year, number. So the expected array
            // takes the row's columns in the order u[2], u[5], u[3], u[4]; for kim that is C2026B,
            // 직장 내 안전교육, 2026, 2.
            assertArrayEquals(new String[] { u[2], u[5], u[3], u[4] }, a);
            MyCurriculumActivity c = Study.curriculum(app, tabs, a[0], a[1], a[2], a[3]);
            assertEquals(u[2], c.getIntent().getStringExtra("classkey"));
            // Year and number are joined as year/number to compare both at once, e.g. 2026/2 for
            // kim and 2026/1 for the test account.
            assertEquals(u[3] + "/" + u[4], c.getIntent().getStringExtra("gisuYear") + "/" + c.getIntent().getStringExtra("gisuNum"));
            assertEquals(u[5], ((TextView) c.findViewById(R.id.tv_title)).getText().toString());
        }
    }
}
