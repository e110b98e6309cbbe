package kr.co.ellanix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;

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
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("send_idx", "31"), "12월 학습 일정이 올라왔습니다."));
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1000);
        assertEquals(service.getString(R.string.app_name), shadowOf(n).getContentTitle().toString());
        assertEquals("12월 학습 일정이 올라왔습니다.", shadowOf(n).getContentText().toString());

        IntroActivity intro = (IntroActivity) new AppDriver().launch();
        Cursor c = new DBmanager(intro, "UserInfo.db").getReadableDatabase().rawQuery("select device_token from device", null);
        c.moveToFirst();
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), c.getString(0));
        c.close();
    }
}
