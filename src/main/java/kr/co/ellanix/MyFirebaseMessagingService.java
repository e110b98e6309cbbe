/*
 * Turns each incoming FCM message into a system notification that opens PushWebViewActivity.
 * onMessageReceived copies the payload's msg, send_url, send_idx, send_nextidx, send_kind and
 * isAppRunning into fields. On Android 8+ it makes sure a high-importance channel exists, then
 * posts a notification whose tap intent carries those values. Every notification uses id 1000, so
 * each new message replaces the one before.
 */
package kr.co.ellanix;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * These fields are overwritten on each message and hold only the latest payload's values.
     */
    boolean isAppRunning = false;
    String c2dm_msg ="";
    String send_nextidx ="";
    String send_idx ="";
    String send_kind ="";
    String send_url ="";
    
    Bitmap bigPicture;
    
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.d("NEW_TOKEN",s);
    }
    
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.i(TAG, "onMessageReceived");
        Map<String, String> params = remoteMessage.getData();
        JSONObject object = new JSONObject(params);
        Log.d("JSON_OBJECT", object.toString());
        // Missing data keys become empty strings. Map.getOrDefault needs API level 24 or later.
        c2dm_msg = params.getOrDefault("msg", "");
        send_url = params.getOrDefault("send_url", "");
        send_idx = params.getOrDefault("send_idx", "");
        send_nextidx = params.getOrDefault("send_nextidx", "");
        send_kind = params.getOrDefault("send_kind", "");
        // parseBoolean gives false for a missing key or any text other than "true" (case ignored).
        isAppRunning = Boolean.parseBoolean(params.get("isAppRunning"));

        // Vibration pattern: wait 0 ms, vibrate 1000 ms, pause 500 ms, vibrate 1000 ms.
        long[] pattern = {0, 1000, 500, 1000};

        NotificationManager notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists doesn't change its importance or
            // vibration, so repeating this on every message keeps the first settings.
            NotificationChannel mChannel = new NotificationChannel(
                "Nilesh_channel",
                "Your Notifications",
                NotificationManager.IMPORTANCE_HIGH
            );

            Intent intent =new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Configure the notification channel.
            mChannel.setDescription("");
            mChannel.enableLights(true);
            // Sets the notification light color for notifications posted to this
            // channel, if the device supports this feature.
            mChannel.setLightColor(Color.RED);
            mChannel.setVibrationPattern(pattern);
            mChannel.enableVibration(true);
            notificationManager.createNotificationChannel(mChannel);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel("Nilesh_channel");
            boolean canBypassDnd = notificationChannel.canBypassDnd();
        }
        // The channel id must match the one created above; Android versions before 8 ignore it.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,"Nilesh_channel");

        Intent intent = null;
        intent =new Intent(this, PushWebViewActivity.class);
        intent.putExtra("msg", c2dm_msg).putExtra("send_url", send_url).putExtra("send_idx", send_idx)
                .putExtra("send_nextidx", send_nextidx).putExtra("send_kind", send_kind).putExtra("isAppRunning", isAppRunning);
        
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        notificationBuilder.setAutoCancel(true)
                .setColor(ContextCompat.getColor(this,R.color.colorAccent))
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : c2dm_msg)
                    .setContentIntent(PendingIntent.getActivity(this, 0, intent,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.icon)
                    .setAutoCancel(true);

        // The fixed id 1000 means only one notification from this service is shown at a time.
        notificationManager.notify(1000, notificationBuilder.build());

    }
}
