/*
 * Robolectric tests of the app's WebView screens: all courses, support, notice, events, plan,
 * device management and push, each loaded from BASE. The helpers open a tab from the main screen,
 * read the top activity of a tab group's local activity manager, find the WebView under either id,
 * and call the page's android script bridge by reflection. The tests check loaded URLs and
 * cookies. They also track the size of each tab group's history as pages are pushed and popped,
 * and how the WebViewClient routes dial, media and page URLs. Finally, they cover error pages and
 * the logout that follows a session alert.
 */
package kr.co.ellanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import kr.co.ellanix.adapter.HttpHelper;
import kr.co.ellanix.adapter.WaitDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Tabs.class, RealTabs.Lam.class })
public class WebScreensTest {
    // Root of every page URL asserted below.
    static final String BASE = "https://lms.example/";

    /** Opens the tabs from the main screen (its all-courses button) and shows the given tab's group. */
    static TabGroupActivity tab(AppDriver app, MainActivity main, int tab) {
        // app.current is set so that follow() picks up the activity started from the main screen.
        app.current = main;
        main.findViewById(R.id.btn_allcourse).performClick();
        RootActivity root = (RootActivity) app.follow();
        // Tab indices used below: 0 my classes, 1 all courses, 3 support, 4 events.
        root.getTabHost().setCurrentTab(tab);
        return (TabGroupActivity) root.getLocalActivityManager().getCurrentActivity();
    }

    /** The screen on top of a tab's stack. */
    static Activity top(TabGroupActivity group) {
        return group.getLocalActivityManager().getCurrentActivity();
    }

    static WebView web(Activity a) {
        View v = a.findViewById(R.id.webview);
        // Layouts name the WebView either webview or webView; the first id found wins.
        return (WebView) (v != null ? v : a.findViewById(R.id.webView));
    }

    static String url(Activity a) {
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    /** Calls a method of the page's "android" bridge as the page's script would, and runs what it posts. */
    static void js(Activity a, String name, String... args) {
        // The bridge object registered under the script name android.
        Object bridge = shadowOf(web(a)).getJavascriptInterface("android");
        try {
            // Every public method with that name is invoked with all the string arguments. If
            // their count fits none of them, invoke throws, and the test fails with
            // IllegalStateException.
            for (Method m : bridge.getClass().getMethods()) {
                if (m.getName().equals(name)) {
                    m.setAccessible(true);
                    m.invoke(bridge, (Object[]) args);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Idling the main looper runs what the bridge posted, so the new screen or URL is in place
        // when js returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent started(Activity a) {
        // Takes the next started intent off the queue, so a second call sees the one after it, or
        // null.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void allCoursesTabOpensPlanAndReviewsAndGoesHome() {
        Lms.reset();
        AppDriver app = new AppDriver();
        TabGroupActivity g = tab(app, Lms.login(app, "hong", "hong1234!"), 1);
        Activity all = top(g);
        assertEquals(BASE + "course/allcourse_list.asp", url(all));
        // The session cookie for the page carries the user id.
        assertTrue(CookieManager.getInstance().getCookie(url(all)).contains("COOKIEUID=hong"));

        // go_schedule pushes a plan page into the tab group. Its back button pops it, leaving one
        // history entry.
        js(all, "go_schedule", "12");
        assertEquals(BASE + "course/plan_view.asp?pl_idx=12", url(top(g)));
        top(g).findViewById(R.id.leftImageButton).performClick();
        assertEquals(1, g.history.size());
        // go_epilogue pushes the reviews page, taking history to two.
        js(all, "go_epilogue", "C2026A");
        assertEquals(BASE + "course/after_list.asp?classkey=C2026A", url(top(g)));
        assertEquals(2, g.history.size());

        // The root page's back button leaves the tabs, finishing the screen and starting the main
        // screen.
        all.findViewById(R.id.leftImageButton).performClick();
        assertTrue(all.isFinishing());
        assertEquals(MainActivity.class.getName(), started(all).getComponent().getClassName());
    }

    @Test
    public void noticeOpensItsPageStandaloneAndInsideSupport() {
        Lms.reset();
        AppDriver app = new AppDriver();
        MainActivity main = Lms.login(app, "hong", "hong1234!");
        main.findViewById(R.id.btn_main_notice).performClick();
        NoticeActivity list = (NoticeActivity) app.follow();
        assertEquals(BASE + "mypage/notice_list.asp", url(list));
        js(list, "go_notice_view", "31");
        NoticeDetailActivity one = (NoticeDetailActivity) app.follow();
        assertEquals(BASE + "mypage/notice_view.asp?brd_idx=31", url(one));
        // The right button closes each standalone screen.
        one.findViewById(R.id.rightImageButton).performClick();
        assertTrue(one.isFinishing());
        list.findViewById(R.id.rightImageButton).performClick();
        assertTrue(list.isFinishing());

        // Inside the support tab, the notice list shows a back button and pushes its detail page
        // into the group, taking history to three.
        TabGroupActivity g = tab(app, main, 3);
        top(g).findViewById(R.id.btn_notice).performClick();
        Activity inTab = top(g);
        assertEquals(View.VISIBLE, inTab.findViewById(R.id.leftImageButton).getVisibility());
        js(inTab, "go_notice_view", "30");
        assertEquals(BASE + "mypage/notice_view.asp?brd_idx=30", url(top(g)));
        assertEquals(3, g.history.size());
        // Going back twice, first with the detail page's button and then with the list's back
        // press, returns history to one.
        top(g).findViewById(R.id.leftImageButton).performClick();
        inTab.onBackPressed();
        assertEquals(1, g.history.size());
    }

    @Test
    public void supportOpensCounselCallNoticeAndFaqInItsTab() {
        Lms.reset();
        AppDriver app = new AppDriver();
        TabGroupActivity g = tab(app, Lms.login(app, "kim", "kim5678@"), 3);
        Activity support = top(g);
        // Each row holds a support button, the screen class it pushes and that screen's page path.
        Object[][] pages = { { R.id.btn_counsel, CounselActivity.class, "support/counsel_list.asp" },
                { R.id.btn_call, XWebViewActivity.class, "support/call.asp" },
                { R.id.btn_notice, NoticeActivity.class, "mypage/notice_list.asp" },
                { R.id.btn_faq, FaqActivity.class, "support/faq_list.asp" } };
        for (Object[] p : pages) {
            support.findViewById((Integer) p[0]).performClick();
            assertEquals(p[1], top(g).getClass());
            assertEquals(BASE + p[2], url(top(g)));
            // Each page adds one history entry, and its back press removes it again before the
            // next button is tried.
            assertEquals(2, g.history.size());
            top(g).onBackPressed();
            assertEquals(1, g.history.size());
        }
        support.findViewById(R.id.leftImageButton).performClick();
        assertTrue(support.isFinishing());
        assertEquals(MainActivity.class.getName(), started(support).getComponent().getClassName());
    }

    @Test
    public void eventTabListsTheEventsAndOpensAnEventsPage() {
        Lms.reset();
        AppDriver app = new AppDriver();
        TabGroupActivity g = tab(app, Lms.login(app, "hong", "hong1234!"), 4);
        Activity events = top(g);
        ListView list = events.findViewById(R.id.list);
        // The server lists one event.
        assertEquals(1, list.getAdapter().getCount());
        // A freshly inflated cell is passed as the convert view so its banner drawable can be
        // compared before and after getView.
        View cell = LayoutInflater.from(events).inflate(R.layout.event_cell, null);
        ImageView banner = cell.findViewById(R.id.btn_img_event);
        Drawable inflated = banner.getDrawable();
        list.getAdapter().getView(0, cell, list);
        assertSame(inflated, banner.getDrawable()); // the banner is fetched off the main thread
        Lms.await(() -> banner.getDrawable() != inflated);
        banner.performClick();
        // The click starts the detail page from the events screen, so follow() must look there.
        app.current = events;
        EventDetailActivity page = (EventDetailActivity) app.follow();
        assertEquals(BASE + "event/view.asp?evt_idx=7", url(page));
        page.findViewById(R.id.btn_close).performClick();
        assertTrue(page.isFinishing());
        // Closing the event page finishes it without starting anything.
        assertNull(started(page));
    }

    @Test
    public void planAndDeviceManagementPopUpsOpenAndCloseBackToTheirScreen() {
        // With planChkYN set to N on course index 1, opening that class makes the curriculum
        // screen start the plan pop-up. The value is put back to Y in finally.
        ObjectNode course = (ObjectNode) Lms.server().data().withArray("courses").get(1);
        course.put("planChkYN", "N");
        try {
            Lms.reset();
            AppDriver app = new AppDriver();
            MainActivity main = Lms.login(app, "kim", "kim5678@");
            TabGroupActivity g = tab(app, main, 0);
            assertEquals(BASE + "mypage/myclass.asp", url(top(g)));
            // The bridge arguments are the class key, title, year and number.
            js(top(g), "go_study", "C2026B", "직장 내 안전교육", "2026", "2");
            Activity curriculum = top(g);
            assertTrue(curriculum instanceof MyCurriculumActivity);
            // The pop-up starts only after a reply, so the test waits for its intent.
            Lms.await(() -> shadowOf(curriculum).peekNextStartedActivity() != null);
            app.current = curriculum;
            PopWebViewActivity plan = (PopWebViewActivity) app.follow();
            assertEquals(BASE + "mypage/plan.asp?classkey=C2026B", url(plan));
            plan.findViewById(R.id.btn_close).performClick();
            assertTrue(plan.isFinishing());
            assertNull(started(plan));
        } finally {
            course.put("planChkYN", "Y");
        }

        Lms.reset();
        AppDriver app = new AppDriver();
        // Settings' app-management entry opens the device page, whose query carries the platform
        // and the device's udid.
        Lms.login(app, "hong", "hong1234!").findViewById(R.id.btn_setting).performClick();
        SettingActivity settings = (SettingActivity) app.follow();
        settings.findViewById(R.id.app_management).performClick();
        PopWebViewActivity udid = (PopWebViewActivity) app.follow();
        assertTrue(url(udid), url(udid).startsWith(BASE + "mypage/udid.asp?platform=android&udid="));
        // Back finishes only the pop-up; settings stays open.
        udid.onBackPressed();
        assertTrue(udid.isFinishing());
        assertNull(started(udid));
        assertFalse(settings.isFinishing());
    }

    @Test
    public void pushPageLoadsItsUrlAndClosesToMainOrLogin() {
        Lms.reset();
        AppDriver app = new AppDriver();
        Lms.login(app, "hong", "hong1234!");
        String page = BASE + "push/view.asp?send_idx=31";
        // Launched with isAppRunning false, as a tap on a notification would be.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), PushWebViewActivity.class).putExtra("msg", "12월 학습 일정")
                .putExtra("send_url", page).putExtra("send_idx", "31").putExtra("isAppRunning", false);
        PushWebViewActivity p = (PushWebViewActivity) app.show(push);
        assertEquals(page, url(p));
        // The cookie carries the logged-in user's member number.
        assertTrue(CookieManager.getInstance().getCookie(page).contains("COOKIEIDX=100231"));
        p.findViewById(R.id.btn_close).performClick();
        assertTrue(p.isFinishing());
        // While a user is stored, closing the page leads to the main screen.
        assertTrue(app.follow() instanceof MainActivity);

        // Deleting the stored user makes the same push close to the login screen instead.
        app.current.openOrCreateDatabase("UserInfo.db", 0, null).execSQL("delete from userinfo");
        Lms.reset();
        PushWebViewActivity out = (PushWebViewActivity) app.show(push);
        out.onBackPressed();
        assertTrue(app.follow() instanceof LoginActivity);
    }

    @Test
    public void pageRulesDialOpenOutsidePlayVideoShowErrorsAndLogOutOnSessionAlerts() throws Exception {
        Lms.reset();
        AppDriver app = new AppDriver();
        TabGroupActivity g = tab(app, Lms.login(app, "hong", "hong1234!"), 3);
        top(g).findViewById(R.id.btn_counsel).performClick();
        Activity counsel = top(g);
        WebView w = web(counsel);
        WebViewClient c = shadowOf(w).getWebViewClient();

        // A tel: link starts an intent carrying that number.
        c.shouldOverrideUrlLoading(w, "tel:16440000");
        assertEquals("tel:16440000", started(counsel).getDataString());
        // A URL on another host is handed to an outside activity.
        c.shouldOverrideUrlLoading(w, "http://media.lms.example/vod/1.mp4");
        assertEquals("http://media.lms.example/vod/1.mp4", started(counsel).getDataString());
        // A page on BASE loads in the same WebView.
        c.shouldOverrideUrlLoading(w, BASE + "support/counsel_view.asp?idx=3");
        assertEquals(BASE + "support/counsel_view.asp?idx=3", url(counsel));
        // A finished load whose URL ends in .mp4 starts a player with the type video/mp4.
        c.onPageFinished(w, BASE + "vod/2.mp4");
        assertEquals("video/mp4", started(counsel).getType());
        // A load error replaces the page with one showing the code and description, and shows the
        // api_http_alert toast.
        c.onReceivedError(w, -2, "net::ERR_NAME_NOT_RESOLVED", BASE);
        assertTrue(shadowOf(w).getLastLoadDataWithBaseURL().data.contains("-2:net::ERR_NAME_NOT_RESOLVED"));
        assertEquals(counsel.getString(R.string.api_http_alert), ShadowToast.getTextOfLatestToast());

        // JsResult is built by reflection around a proxy receiver whose methods do nothing, so
        // onJsAlert can be called directly.
        Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
        JsResult result = ReflectionHelpers.callConstructor(JsResult.class, ReflectionHelpers.ClassParameter.from(receiver,
                Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[] { receiver }, (o, m, a) -> null)));
        // This alert text is handled as a lost session. Confirming it finishes the screen, starts
        // the login screen and empties HttpHelper's cookies.
        shadowOf(w).getWebChromeClient().onJsAlert(w, BASE, "로그인 후 이용하세요.", result);
        Lms.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(counsel.isFinishing());
        assertEquals(LoginActivity.class.getName(), started(counsel).getComponent().getClassName());
        assertTrue(new HttpHelper().getCookies().isEmpty());

        // standalone, the notice page's spinner has no parent to show on: it uses the screen itself
        NoticeActivity notice = (NoticeActivity) app.show(new Intent(RuntimeEnvironment.getApplication(), NoticeActivity.class));
        // Loading a resource of the list page shows a WaitDialog.
        shadowOf(web(notice)).getWebViewClient().onLoadResource(web(notice), BASE + "mypage/notice_list.asp");
        assertTrue(ShadowDialog.getLatestDialog() instanceof WaitDialog);
    }
}
