/*
 * Checks the curriculum screen that my classes opens. It covers the week groups and lecture rows
 * of its expandable list, the plan pop-up, opening a lecture, the attendance warning, and the
 * forced logout after a second login elsewhere. The course data is edited in place before the run
 * and put back in the finally block. That way later tests see the original data even when an
 * assertion fails.
 */
package kr.co.ellanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Tabs.class, RealTabs.Lam.class })
public class MyCurriculumActivityTest {
    @Test
    public void curriculumListsWeeksWithBadgesOpensLecturesWarnsAndEndsADuplicateLogin() throws Exception {
        // Study.course returns the live ObjectNode inside the server's data, so the puts below
        // change what the server sends.
        ObjectNode b = Study.course("C2026B");
        ObjectNode week2 = (ObjectNode) Study.course("C2026A").path("weeks").get(1);
        b.put("planChkYN", "N");
        // These values give week 2 of C2026A the classroom badges checked below; the finally block
        // restores them to 1 and 1.
        week2.put("attandance", "3");
        week2.put("attonline", "0");
        try {
            Lms.reset();
            AppDriver app = new AppDriver();
            RootActivity root = Study.tabs(app, "kim", "kim5678@", R.id.btn_study);
            MyCurriculumActivity c = Study.curriculum(app, root, "C2026B", "직장 내 안전교육", "2026", "2");
            // C2026B has a single week, so group 0 is the whole list.
            assertEquals(1, c.cadapter.getGroupCount());
            assertEquals(Arrays.asList("1주차 안전의 기본", "[펼치기]"), AppDriver.texts(c.cadapter.getGroupView(0, false, null, c.list)));
            // A lecture row shows its title and its progress as a percentage.
            assertEquals(Arrays.asList("사고 예방", "40%"), AppDriver.texts(c.cadapter.getChildView(0, 0, true, null, c.list)));
            // the plan isn't confirmed yet: its page pops up
            Intent plan = shadowOf(c).getNextStartedActivity();
            assertEquals(PopWebViewActivity.class.getName(), plan.getComponent().getClassName());
            assertEquals("https://lms.example/mypage/plan.asp?classkey=C2026B", plan.getStringExtra("url"));

            // Row (0, 0) reaches the lecture screen with part "1" and the row's title in its
            // intent.
            MyLectureActivity l = Study.lecture(root, c, 0, 0);
            assertEquals("1", l.getIntent().getStringExtra("part"));
            assertEquals("사고 예방", l.getIntent().getStringExtra("curri_title"));

            // another class of two weeks; an attendance-only week warns instead of opening
            Lms.reset();
            RootActivity test = Study.tabs(app, "mobile_test01", "test0000", R.id.btn_study);
            MyCurriculumActivity a = Study.curriculum(app, test, "C2026A", "정보보호 기초", "2026", "1");
            assertEquals(2, a.cadapter.getGroupCount());
            assertEquals(Arrays.asList("암호의 기초", "0%"), AppDriver.texts(a.cadapter.getChildView(0, 1, true, null, a.list)));
            // a classroom week: attendance badges
            assertEquals(Arrays.asList("2주차 인증과 접근통제", "대면출석", "[펼치기]"), AppDriver.texts(a.cadapter.getGroupView(1, false, null, a.list)));
            assertEquals(Arrays.asList("전자서명과 인증서", "결석"), AppDriver.texts(a.cadapter.getChildView(1, 0, true, null, a.list)));
            Study.tap(a, 1, 0);
            // The top screen is still the curriculum, so the tap pushed no lecture screen.
            assertSame(a, Study.top(test));
            assertEquals(a.getString(R.string.attend_warn), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

            // logged in on another device: this one is logged out
            Study.loginElsewhere("mobile_test01", "test0000");
            a.onBackPressed();
            // Going back and opening the class again makes the app ask the server anew, and the
            // server now answers with the duplicate-login reply.
            MyCurriculumActivity again = Study.curriculum(app, test, "C2026A", "정보보호 기초", "2026", "1");
            AlertDialog dup = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("중복 로그인되었습니다.", shadowOf(dup).getMessage().toString());
            Lms.press(dup, AlertDialog.BUTTON_POSITIVE);
            // Confirming the dialog finishes the curriculum and leads to the login screen.
            assertTrue(again.isFinishing());
            assertTrue(app.follow() instanceof LoginActivity);
        } finally {
            // Puts back the course values changed above, even if the test failed.
            b.put("planChkYN", "Y");
            week2.put("attandance", "1");
            week2.put("attonline", "1");
        }
    }
}
