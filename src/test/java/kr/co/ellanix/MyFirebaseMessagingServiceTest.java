/*
 * Exercises the push side of the app in three ways. A received message must post a notification,
 * and the intro screen must save the messaging token in the local UserInfo.db. Tapping a
 * notification must open its page, whose close button leads to the main screen. Both tests read
 * the notification back through Robolectric's NotificationManager shadow under id 1000, so the
 * service must post under that id each time.
 */
package kr.co.ellanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kr.co.ellanix.adapter.DBmanager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    @Test
    public void pushMessagePostsTheNotificationAndTheIntroStoresTheToken() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // A message that has a notification body: the body becomes the content text, and the title
        // is the app name.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("send_idx", "31"), "12월 학습 일정이 올라왔습니다."));
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1000);
        assertEquals(service.getString(R.string.app_name), shadowOf(n).getContentTitle().toString());
        assertEquals("12월 학습 일정이 올라왔습니다.", shadowOf(n).getContentText().toString());

        IntroActivity intro = (IntroActivity) new AppDriver().launch();
        // Reads the device table that the intro screen writes at launch; moveToFirst puts the
        // cursor on its first row.
        Cursor c = new DBmanager(intro, "UserInfo.db").getReadableDatabase().rawQuery("select device_token from device", null);
        c.moveToFirst();
        // The stored value must equal the token the messaging library returns.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), c.getString(0));
        c.close();
    }

    @Test
    public void tappingThePushOpensItsPageWhoseCloseLeadsToTheMainScreen() {
        Lms.reset();
        AppDriver app = new AppDriver();
        // Logs in first, so the main screen is where the push page can return.
        Lms.login(app, "hong", "hong1234!");

        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Map<String, String> data = new HashMap<>();
        data.put("msg", "새 공지가 올라왔습니다.");
        data.put("send_url", "https://lms.example/mypage/notice_list.asp");
        for (String body : new String[] { "공지 알림", null }) { // with a notification part, then data only
            service.onMessageReceived(new RemoteMessage(data, body));
            Notification n = shadowOf(nm).getNotification(1000);
            // With no notification body, the content text falls back to the data's msg field.
            assertEquals(body == null ? data.get("msg") : body, shadowOf(n).getContentText().toString());
            // Starts the intent saved in the notification's PendingIntent, as a tap would.
            PushWebViewActivity page = (PushWebViewActivity) app.show(shadowOf(n.contentIntent).getSavedIntent());
            assertEquals(data.get("send_url"), shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
            page.findViewById(R.id.btn_close).performClick();
            // Done on both passes, so each message type must lead back to the main screen.
            assertTrue(app.follow() instanceof MainActivity);
        }
    }
}
