package kr.co.ellanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import kr.co.ellanix.common.FullscreenableChromeClient;
import kr.co.ellanix.common.HTML5WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Tabs.class, RealTabs.Lam.class })
public class Html5WebActivityTest {
    @Test
    public void leavingThePlayerReportsTheStudyTimeAndTheLectureShowsIt() {
        try {
            Lms.reset();
            AppDriver app = new AppDriver();
            RootActivity root = Study.tabs(app, "kim", "kim5678@", R.id.btn_study);
            MyLectureActivity l = Study.lecture(root, Study.curriculum(app, root, "C2026B", "직장 내 안전교육", "2026", "2"), 0, 0);
            // Item position 1 is opened, and the confirm dialog it raises must be accepted before
            // the player starts.
            l.list.performItemClick(null, 1, 0);
            Lms.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
            Html5WebActivity player = (Html5WebActivity) app.follow();
            HTML5WebView page = player.mWebView;
            // The URL path holds the course code and the two indexes that also key the progress
            // entry "C2026B|1|2".
            assertEquals("https://lms.example/contents/C2026B/1/2.html", shadowOf(page).getLastLoadedUrl());
            AppDriver.browse(page); // the page is shown

            // the page's video goes full screen and back
            FullscreenableChromeClient chrome = (FullscreenableChromeClient) shadowOf(page).getWebChromeClient();
            View video = new View(player);
            chrome.onShowCustomView(video, () -> { });
            assertEquals(View.GONE, page.getVisibility());
            // The video is not added to the page itself: its parent's parent is the page's layout,
            // while the page is hidden.
            assertSame(page.getLayout(), ((View) video.getParent()).getParent());
            chrome.onHideCustomView();
            assertEquals(View.VISIBLE, page.getVisibility());

            // 90 seconds pass on the main looper, so the study time reported on pause is 90, the
            // value awaited below.
            app.idle(90000);
            app.controller.pause(); // the user leaves the page
            Lms.await(() -> Lms.user("kim").path("progress").path("C2026B|1|2").asInt() == 90);
            app.idle(2000);
            assertTrue(player.isFinishing());

            l.onResume(); // back on the lecture screen
            Lms.await(() -> ((TextView) l.findViewById(R.id.tv_study_current)).getText().toString().equals("07:30"));
            assertEquals("50%", ((TextView) l.findViewById(R.id.tv_progress_per)).getText().toString());
        } finally {
            Lms.user("kim").with("progress").remove("C2026B|1|2");
        }
    }
}
