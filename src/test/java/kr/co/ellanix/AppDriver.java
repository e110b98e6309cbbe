package kr.co.ellanix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part for the app under Robolectric: starts the manifest's launcher activity,
 * follows the activities each screen starts, answers permission requests, and reads what a
 * screen shows.
 */
public class AppDriver {
    public Activity current;
    /** Moves the current activity through its lifecycle (pause when the user leaves it, ...). */
    public ActivityController<? extends Activity> controller;

    public Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return show(launcher);
    }

    public Activity show(Intent intent) {
        try {
            // The intent must name a component. Implicit intents have none and would throw here,
            // which is why follow() drops them first.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start and resume, so the screen is fully
            // shown before anything reads it.
            controller = Robolectric.buildActivity(cls, intent).setup();
            current = controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // idle(0) runs only what setup posted and is already due; it does not move the clock.
        idle(0);
        return current;
    }

    /** Lets the main looper run the tasks due in the next millis. */
    public void idle(long millis) {
        // The main looper is paused under Robolectric, so delayed tasks run only when this moves
        // its clock forward; 0 runs just what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Moves to the app activity the current one started, if any (system requests are passed over). */
    public Activity follow() {
        Intent next = shadowOf(current).getNextStartedActivity();
        // getNextStartedActivity removes each intent it returns, so skipped implicit intents (a
        // dial or browser view) are gone afterwards. Read them before calling follow().
        while (next != null && next.getComponent() == null) {
            next = shadowOf(current).getNextStartedActivity();
        }
        // The previous activity and its controller are simply replaced. It is not paused or
        // destroyed here.
        return next == null ? null : show(next);
    }

    /** Answers the current activity's last permission request. */
    public void answerPermissions(boolean grant) {
        // There must be an earlier permission request from the current activity.
        ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
        // Unset entries stay 0, which is PERMISSION_GRANTED. The -1 below is PERMISSION_DENIED.
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            // Granting on the application as well keeps later checkSelfPermission calls in line
            // with the results handed to the callback.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            java.util.Arrays.fill(results, -1);
        }
        // The result is delivered straight to the activity, then idle(0) runs whatever the
        // callback posted.
        current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle(0);
    }

    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog is looked at. Once dismissed it counts as none, even if an older
        // dialog is still showing.
        return d != null && d.isShowing() ? d : null;
    }

    /** The texts of the visible views, top to bottom. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A view that is not VISIBLE hides its whole subtree.
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        // An empty TextView falls through to the next branch, so it is listed by its content
        // description if it has one.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        } else if (!(v instanceof ViewGroup) && v.getContentDescription() != null) {
            out.add("[" + v.getContentDescription() + "]");
        }
        // Depth-first in child index order, which matches top to bottom only where the layout
        // stacks children in that order.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Calls the page's JavaScript bridge as the page's script does: the object registered as "android". */
    public void js(android.webkit.WebView page, String method, String... args) {
        Object bridge = shadowOf(page).getJavascriptInterface("android");
        // Only methods the bridge's own class declares are searched, and the first one matching
        // name and argument count wins. Every argument is passed as a String.
        for (java.lang.reflect.Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    // The cast spreads the array over the parameters instead of passing it as one
                    // argument.
                    m.invoke(bridge, (Object[]) args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                idle(0);
                return;
            }
        }
        throw new IllegalArgumentException(method);
    }

    /** Fetches the page the WebView loaded last, with the WebView's cookies, as its browser engine would; the body. */
    public static String browse(android.webkit.WebView page) {
        try {
            String url = shadowOf(page).getLastLoadedUrl();
            // A real HTTP request from the test JVM, so the URL must be served by LmsServer.
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            String cookie = android.webkit.CookieManager.getInstance().getCookie(url);
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            // A status of 400 or higher makes getInputStream throw, which surfaces as
            // IllegalStateException. The body is read as UTF-8 whatever the response says.
            try (java.io.InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One line for the screen: the activity, its texts and the dialog over it. */
    public String describe() {
        StringBuilder s = new StringBuilder(current.getClass().getSimpleName());
        s.append(current.isFinishing() ? " (finishing)" : "").append(": ").append(texts(current.getWindow().getDecorView()));
        Dialog d = dialog();
        if (d != null) {
            s.append(" | dialog: ").append(texts(d.getWindow().getDecorView()));
        }
        return s.toString();
    }
}
