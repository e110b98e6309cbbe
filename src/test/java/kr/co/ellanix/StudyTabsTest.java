/*
 * Tests the tab host that the main screen opens. It checks which tab each main button selects, how
 * a tab group's history grows and shrinks, that back at a tab's root returns to the main screen,
 * and what the guide tab's OT button starts. The RealTabs shadows are needed so the tab activities
 * and their embedded screens actually start. TabGroupActivity.history holds one decor view per
 * stacked screen.
 */
package kr.co.ellanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;

import kr.co.ellanix.common.StaticVars;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Tabs.class, RealTabs.Lam.class })
public class StudyTabsTest {
    @Test
    public void mainOpensTheStudyAndAllCourseTabsAndBackAtATabRootReturnsToMain() {
        Lms.reset();
        AppDriver app = new AppDriver();
        RootActivity root = Study.tabs(app, "kim", "kim5678@", R.id.btn_study);
        // The study button selects tab 0, with my classes as its root screen.
        assertEquals(0, root.getTabHost().getCurrentTab());
        TabGroupActivity tab1 = Study.group(root);
        MyClassActivity my = (MyClassActivity) Study.top(root);

        app.js(Study.page(my), "go_epilogue_write", "C2026B");
        assertTrue(Study.top(root) instanceof XWebViewActivity);
        // History is now two: my classes and the review page.
        assertEquals(2, tab1.history.size());
        // touching the current tab pops to its root screen
        root.getTabHost().getCurrentTabView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(1, tab1.history.size());
        assertSame(my.getWindow().getDecorView(), tab1.history.get(0));

        // back at the root: the main screen
        my.onBackPressed();
        // Back on the group's only screen finishes the whole tab group.
        assertTrue(tab1.isFinishing());
        MainActivity main = (MainActivity) app.follow();
        // Waits for the main screen's planner to hold text before pressing the next button.
        Lms.await(() -> Lms.planner(main).length() > 0);
        main.findViewById(R.id.btn_allcourse).performClick();
        RootActivity all = (RootActivity) app.follow();
        // The all-courses button selects tab 1.
        assertEquals(1, all.getTabHost().getCurrentTab());
        assertTrue(Study.top(all) instanceof AllCourseActivity);
    }

    @Test
    public void guideAsksOtInfoThenPublicCodesAndItsButtonPlaysTheServersOtPage() {
        Lms.reset();
        // Cleared so the wait below proves the guide fetched the address itself.
        StaticVars.cdeIp = null;
        AppDriver app = new AppDriver();
        RootActivity root = Study.tabs(app, "hong", "hong1234!", R.id.btn_study);
        root.getTabHost().setCurrentTab(2);
        GuideActivity guide = (GuideActivity) Study.top(root);
        Lms.await(() -> "cde.lms.example".equals(StaticVars.cdeIp));

        guide.findViewById(R.id.btn_ot).performClick();
        Intent ot = shadowOf(guide).getNextStartedActivity();
        assertEquals(Html5WebActivity.class.getName(), ot.getComponent().getClassName());
        assertEquals("https://lms.example/ot/ot.asp", ot.getStringExtra("url"));
        // The OT page is started with loadyn N next to its URL.
        assertEquals("N", ot.getStringExtra("loadyn"));
    }
}
