/*
 * Robolectric tests of the lecture screen reached through the study tab. They cover how the screen
 * shows a lecture's pages and progress, sends play statuses saved in the lecture_progress table to
 * the server, and gates playing and selecting. They also cover downloading selected parts behind a
 * progress dialog. Screens open through the Study helpers in order: tabs, then curriculum, then
 * lecture. The RealTabs shadows are registered so the tab host and its local activity manager run.
 * Tests that add user progress on the server remove the C2026B|1|2 entry in finally. The download
 * test reads UserInfo.db's download table across both accounts it opens.
 */
package kr.co.ellanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import kr.co.ellanix.adapter.DBmanager;
import kr.co.ellanix.common.StaticVars;
import kr.co.ellanix.common.Util;
import kr.co.ellanix.container.LectureItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Tabs.class, RealTabs.Lam.class })
public class MyLectureActivityTest {
    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    // Counts a table's rows in UserInfo.db and closes its own connection, so it can be polled
    // repeatedly inside Lms.await.
    static long rows(android.content.Context ctx, String table) {
        SQLiteDatabase db = new DBmanager(ctx, "UserInfo.db").getReadableDatabase();
        try {
            return DatabaseUtils.queryNumEntries(db, table);
        } finally {
            db.close();
        }
    }

    // Presses a button on whichever alert dialog was shown last.
    static void press(int which) {
        Lms.press(ShadowAlertDialog.getLatestAlertDialog(), which);
    }

    @Test
    public void lectureShowsItsPagesSendsTheStoredPlayStatusAndPlaysOpenHtmlParts() {
        try {
            Lms.reset();
            AppDriver app = new AppDriver();
            RootActivity root = Study.tabs(app, "kim", "kim5678@", R.id.btn_study);
            // a play status stored on the device goes out with the next lecture
            SQLiteDatabase db = new DBmanager(root, "UserInfo.db").getWritableDatabase();
            // Status E with playtime 120 for class C2026B, part 1, page 2. The server files it
            // under the key C2026B|1|2, which the assertion further down reads.
            db.execSQL("insert into lecture_progress (classkey, gyear, gnum, part, status, playtime, position, page, userid)"
                    + " values ('C2026B', '2026', '2', '1', 'E', '120', '120', '2', 'kim')");
            db.close();
            // Cleared so the wait below proves the connection values were set again after this
            // lecture screen opened.
            StaticVars.cdeIp = null;
            MyCurriculumActivity c = Study.curriculum(app, root, "C2026B", "직장 내 안전교육", "2026", "2");
            MyLectureActivity l = Study.lecture(root, c, 0, 0);
            assertEquals("사고 예방", text(l, R.id.tv_title));
            // Page progress: 06:00 of 15:00 is 360 of 900 seconds, which gives the 40% shown by
            // both the label and the progress bar.
            assertEquals("06:00", text(l, R.id.tv_study_current));
            assertEquals("/15:00", text(l, R.id.tv_study_total));
            assertEquals("40%", text(l, R.id.tv_progress_per));
            assertEquals(40, ((ProgressBar) l.findViewById(R.id.progress_lecture)).getProgress());
            // Three pages are listed. The second row shows its number, title, zero elapsed time,
            // its 04:00 length and 0%.
            assertEquals(3, l.adapter.getCount());
            assertTrue(AppDriver.texts(l.adapter.getView(1, null, l.list)).containsAll(java.util.Arrays.asList("01", "보호구 착용", "00:00", "/04:00", "0%")));
            // The stored row is deleted once it has been sent, and the server then holds 120 for
            // that page's key.
            Lms.await(() -> rows(l, "lecture_progress") == 0);
            assertEquals(120, Lms.user("kim").path("progress").path("C2026B|1|2").asInt());
            Lms.await(() -> "cde.lms.example".equals(StaticVars.cdeIp));
            assertEquals("9443/3389/cdeuser/cde-pass", StaticVars.smPort + "/" + StaticVars.rdpPort + "/" + StaticVars.userID + "/" + StaticVars.userPW);

            // an open HTML page plays, on mobile data after the confirm, with the server's load flag
            l.list.performItemClick(null, 1, 0);
            // Nothing starts on the tap itself. Only the confirm dialog's positive button starts
            // the HTML5 player, with the page URL, load flag and subject as extras.
            assertNull(shadowOf(l).peekNextStartedActivity());
            press(AlertDialog.BUTTON_POSITIVE);
            Intent play = shadowOf(l).getNextStartedActivity();
            assertEquals(Html5WebActivity.class.getName(), play.getComponent().getClassName());
            assertEquals("https://lms.example/contents/C2026B/1/2.html", play.getStringExtra("url"));
            assertEquals("Y", play.getStringExtra("loadyn"));
            assertEquals("보호구 착용", play.getStringExtra("subject"));

            // a part that isn't open yet, in another class, only says so
            Lms.reset();
            RootActivity test = Study.tabs(app, "mobile_test01", "test0000", R.id.btn_study);
            MyLectureActivity closed = Study.lecture(test, Study.curriculum(app, test, "C2026A", "정보보호 기초", "2026", "1"), 1, 0);
            assertEquals("전자서명과 인증서", text(closed, R.id.tv_title));
            // Tapping a part that is not open yet shows the play_open_n_message alert and starts
            // nothing.
            closed.list.performItemClick(null, 0, 0);
            assertEquals(closed.getString(R.string.play_open_n_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertNull(shadowOf(closed).peekNextStartedActivity());
        } finally {
            // Removed in finally so other tests see no leftover play time for this key.
            Lms.user("kim").with("progress").remove("C2026B|1|2");
        }
    }

    @Test
    public void storedPlayStatusesGoOutOneAtATimeAndNoneIsLost() {
        try {
            Lms.reset();
            AppDriver app = new AppDriver();
            RootActivity root = Study.tabs(app, "kim", "kim5678@", R.id.btn_study);
            SQLiteDatabase db = new DBmanager(root, "UserInfo.db").getWritableDatabase();
            // Two statuses for the same page, 120 then 60. The server adds them up, so it holds
            // 120 after the first and 180 after the second.
            for (String time : new String[] {"120", "60"}) {
                db.execSQL("insert into lecture_progress (classkey, gyear, gnum, part, status, playtime, position, page, userid)"
                        + " values ('C2026B', '2026', '2', '1', 'E', ?, ?, '2', 'kim')", new Object[] {time, time});
            }
            db.close();
            MyLectureActivity l = Study.lecture(root, Study.curriculum(app, root, "C2026B", "직장 내 안전교육", "2026", "2"), 0, 0);
            // the first record is sent and deleted on its reply; the second waits for the next lecture reply
            Lms.await(() -> Lms.user("kim").path("progress").path("C2026B|1|2").asInt() == 120 && rows(l, "lecture_progress") == 1);
            // Resuming the screen lets the remaining stored row go out.
            l.onResume();
            Lms.await(() -> rows(l, "lecture_progress") == 0);
            assertEquals(180, Lms.user("kim").path("progress").path("C2026B|1|2").asInt());
        } finally {
            Lms.user("kim").with("progress").remove("C2026B|1|2");
        }
    }

    @Test
    public void selectAllBeforeTheLectureArrivesIsIgnored() {
        Lms.reset();
        AppDriver app = new AppDriver();
        RootActivity root = Study.tabs(app, "kim", "kim5678@", R.id.btn_study);
        MyCurriculumActivity c = Study.curriculum(app, root, "C2026B", "직장 내 안전교육", "2026", "2");
        // Tapping the curriculum row opens the lecture screen without waiting for its reply, so
        // the adapter is still null at the first select-all click.
        Study.tap(c, 0, 0);
        MyLectureActivity l = (MyLectureActivity) Study.top(root);
        l.findViewById(R.id.btn_all).performClick(); // no reply yet
        // Once the list has arrived, select-all marks every item.
        Lms.await(() -> l.adapter != null);
        l.findViewById(R.id.btn_all).performClick();
        for (LectureItem item : l.lec_list) {
            assertTrue(item.isSelected());
        }
    }

    @Test
    public void selectedLecturesDownloadWithProgressAreMarkedAndCancelStopsTheTransfer() throws InterruptedException {
        // Downloads need external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Lms.reset();
        AppDriver app = new AppDriver();
        RootActivity root = Study.tabs(app, "kim", "kim5678@", R.id.btn_study);
        MyCurriculumActivity c = Study.curriculum(app, root, "C2026B", "직장 내 안전교육", "2026", "2");
        MyLectureActivity l = Study.lecture(root, c, 0, 0);
        l.findViewById(R.id.btn_all).performClick();
        l.findViewById(R.id.btn_lecdown).performClick();
        press(AlertDialog.BUTTON_POSITIVE); // data charges may apply
        // The progress dialog is held in the activity's dialog field.
        Dialog d = l.dialog;
        Lms.await(() -> "다운로드가 완료되었습니다.".equals(text(d, R.id.tv_result)));
        assertEquals("100%", text(d, R.id.tv_progress));
        assertEquals("위험 요인", text(d, R.id.tv_subject));
        String name = "kim/C2026B_2026_2_1.mp4";
        // The file goes under the user's folder, named by class, year, number and part. Its
        // expected length is 57,600 bytes.
        assertEquals(900 * 64, new File(Util.getDownloadPath(name)).length());
        assertEquals(1, rows(l, "download")); // the three pages are one part's file
        // Every page of the part now points at the same file, and each selection is cleared once
        // the download ends.
        for (LectureItem item : l.lec_list) {
            assertEquals(name, item.getFilename());
            assertFalse(item.isSelected());
        }
        // After completion, the cancel button only closes the dialog.
        d.findViewById(R.id.btn_dcancel).performClick();
        assertFalse(d.isShowing());
        // the next lecture screen knows the file from the download table
        MyLectureActivity next = Study.lecture(root, c, 0, 0);
        // A new lecture screen for the same class finds the filename for its third page.
        assertEquals(name, next.lec_list.get(2).getFilename());

        // another class: cancel while the file comes
        Lms.reset();
        RootActivity test = Study.tabs(app, "mobile_test01", "test0000", R.id.btn_study);
        MyLectureActivity a = Study.lecture(test, Study.curriculum(app, test, "C2026A", "정보보호 기초", "2026", "1"), 0, 1);
        a.findViewById(R.id.btn_all).performClick();
        a.findViewById(R.id.btn_lecdown).performClick();
        // Holding the server object's lock keeps it from answering while the confirm is pressed,
        // so the download cannot finish before the loop below gets hold of it.
        synchronized (Lms.server()) { // the stand-in answers between the steps below only
            press(AlertDialog.BUTTON_POSITIVE);
        }
        Dialog ad = a.dialog;
        // Polls every 10 ms. Each pass idles the main looper under the lock and presses cancel as
        // soon as drmdownload is set, before the file transfer can complete.
        while (a.drmdownload == null) {
            Thread.sleep(10);
            synchronized (Lms.server()) { // play_download.asp answered, the file waits for the cancel
                app.idle(0);
                if (a.drmdownload != null) ad.findViewById(R.id.btn_dcancel).performClick();
            }
        }
        // Waits until no thread named download is alive, so the cancelled transfer has stopped
        // before the file and the table are checked.
        Lms.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("download")));
        app.idle(0);
        assertFalse(ad.isShowing());
        // No file is left for this user, no download row is added beside the earlier one, and the
        // first item's filename stays empty.
        assertFalse(new File(Util.getDownloadPath("mobile_test01/C2026A_2026_1_2.mp4")).exists());
        assertEquals(1, rows(a, "download")); // kim's only
        assertEquals("", a.lec_list.get(0).getFilename());
    }
}
