package kr.co.ellanix;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Steps the study jobs share: the tabs of a logged-in user, a tab's top screen, a class's curriculum, a lecture. */
final class Study {
    /** Logs in and presses the main screen's button (study or all courses): the tabs. */
    static RootActivity tabs(AppDriver app, String id, String pw, int button) {
        MainActivity main = Lms.login(app, id, pw);
        main.findViewById(button).performClick();
        return (RootActivity) app.follow();
    }

    static TabGroupActivity group(RootActivity root) {
        // The root's current child is the selected tab's group.
        return (TabGroupActivity) root.getLocalActivityManager().getCurrentActivity();
    }

    /** The tab's screen on top of its stack: the one whose window shows the last view of the group's history. */
    static Activity top(RootActivity root) {
        TabGroupActivity g = group(root);
        // The Lam shadow records every child the group started.
        RealTabs.Lam children = org.robolectric.shadow.api.Shadow.extract(g.getLocalActivityManager());
        for (Activity a : children.started.values()) {
            // The last history entry is the view on show; views are compared by identity. An empty
            // history throws IndexOutOfBoundsException.
            if (a.getWindow().getDecorView() == g.history.get(g.history.size() - 1)) return a;
        }
        throw new IllegalStateException("no screen on top");
    }

    static WebView page(Activity screen) {
        return screen.findViewById(R.id.webview);
    }

    /** The class's curriculum through my classes' go_study, its reply shown. */
    static MyCurriculumActivity curriculum(AppDriver app, RootActivity root, String classkey, String title, String gisuYear, String gisuNum) {
        app.js(page(top(root)), "go_study", classkey, title, gisuYear, gisuNum);
        MyCurriculumActivity c = (MyCurriculumActivity) top(root);
        // The curriculum arrives in the background; cadapter is set only once the reply is shown.
        Lms.await(() -> c.cadapter != null);
        return c;
    }

    /** Taps the curriculum's row (week, lecture). */
    static void tap(MyCurriculumActivity c, int week, int lecture) {
        // A lecture has a flat list position only while its week is expanded.
        c.list.expandGroup(week);
        int flat = c.list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(week, lecture));
        // The listener receives the flat position and id 0; the clicked view is a new, unattached
        // View.
        c.list.performItemClick(new View(c), flat, 0);
    }

    /** Opens the lecture of the curriculum's row, its reply shown. */
    static MyLectureActivity lecture(RootActivity root, MyCurriculumActivity c, int week, int lecture) {
        tap(c, week, lecture);
        MyLectureActivity l = (MyLectureActivity) top(root);
        Lms.await(() -> l.adapter != null);
        return l;
    }

    static ObjectNode course(String classkey) {
        for (JsonNode c : Lms.server().data().withArray("courses")) {
            // Returns the server's live node, so callers that edit it change later replies and
            // must restore it.
            if (c.path("classkey").asText().equals(classkey)) return (ObjectNode) c;
        }
        throw new IllegalArgumentException(classkey);
    }

    /** The user logs in on another device. */
    static void loginElsewhere(String id, String pw) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://lms.example/login.asp").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The udid differs from this device's, so the server counts a login on a second
            // device.
            out.write(("userid=" + id + "&userpw=" + pw + "&udid=other-phone").getBytes(StandardCharsets.UTF_8));
        }
        // Reading the reply completes the request before the test continues.
        c.getInputStream().readAllBytes();
    }
}
