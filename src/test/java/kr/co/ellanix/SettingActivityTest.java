/*
 * Tests the settings screen opened by the main screen's setting button. It checks the shown id,
 * version, device model and device id, the asynchronous version check, and the push toggle saved
 * on the server and in Environments. It also checks the update button and logout. Server state
 * lives in Lms, so each test starts with Lms.reset, and the version change is undone in a finally
 * block.
 */
package kr.co.ellanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Objects;

import kr.co.ellanix.adapter.HttpHelper;
import kr.co.ellanix.common.Environments;
import kr.co.ellanix.common.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    static String text(SettingActivity s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    /**
     * Opens settings by clicking the main screen's button; follow returns the activity that the
     * click started.
     */
    static SettingActivity settings(AppDriver app, MainActivity main) {
        main.findViewById(R.id.btn_setting).performClick();
        return (SettingActivity) app.follow();
    }

    @Test
    public void pushToggleGoesToTheServerAndTheScreenShowsVersionAndDevice() {
        Lms.reset();
        // Starts with push off, so the checkbox must come up unchecked.
        Lms.user("kim").put("push", "N");
        AppDriver app = new AppDriver();
        SettingActivity s = settings(app, Lms.login(app, "kim", "kim5678@"));
        assertEquals("kim", text(s, R.id.tv_id));
        assertEquals("V 5.1", text(s, R.id.tv_version));
        assertEquals(Build.MODEL, text(s, R.id.model_info));
        // Objects.toString maps a null device id to an empty string, matching what the screen
        // shows.
        assertEquals(Objects.toString(Util.getDeviceID(s), ""), text(s, R.id.app_uid));
        // The version check is asynchronous, so the test waits for the state text instead of
        // reading it at once.
        Lms.await(() -> text(s, R.id.tv_verstate).equals("최신 버전입니다. "));

        CheckBox alarm = s.findViewById(R.id.chk_alarm);
        assertFalse(alarm.isChecked());
        alarm.performClick();
        Lms.await(() -> "Y".equals(Lms.user("kim").path("push").asText()));
        // Cleared first, so load must read the Y back from storage; otherwise a value left true
        // would pass unchecked.
        Environments.ALLOW_PUSH = false;
        Environments.load(s);
        assertTrue(Environments.ALLOW_PUSH);
        alarm.performClick();
        Lms.await(() -> "N".equals(Lms.user("kim").path("push").asText()));
        Environments.load(s);
        assertFalse(Environments.ALLOW_PUSH);

        try {
            // Raising the server version to 5.2, above the app's 5.1, makes a newly started
            // settings screen report an update.
            Lms.version().put("version", "5.2");
            SettingActivity newer = (SettingActivity) app.show(new Intent(s, SettingActivity.class));
            Lms.await(() -> text(newer, R.id.tv_verstate).equals("사용 가능한 업데이트가 있습니다."));
            assertEquals(View.VISIBLE, newer.findViewById(R.id.img_indicator).getVisibility());
            newer.findViewById(R.id.btn_update).performClick();
            // The update button starts an activity whose data is the APK's URL.
            assertEquals("https://lms.example/app/ellanix.apk", shadowOf(newer).getNextStartedActivity().getData().toString());
        } finally {
            Lms.version().put("version", "5.1");
        }
    }

    @Test
    public void logoutFromSettingsReturnsToTheLoginScreen() {
        Lms.reset();
        AppDriver app = new AppDriver();
        SettingActivity s = settings(app, Lms.login(app, "hong", "hong1234!"));
        s.findViewById(R.id.rightImageButton).performClick();
        assertTrue(s.isFinishing());
        assertTrue(app.follow() instanceof LoginActivity);
        // Logout must empty both the HTTP cookies and the userinfo table.
        assertTrue(new HttpHelper().getCookies().isEmpty());
        assertEquals(0, s.openOrCreateDatabase("UserInfo.db", 0, null).rawQuery("select * from userinfo", null).getCount());
    }
}
