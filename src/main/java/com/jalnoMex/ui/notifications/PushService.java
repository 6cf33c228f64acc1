/*
 * Handles each push message from Firebase. It picks the title and body, stamps the message with
 * its arrival time, and stores it as a JSON file named by that time. It then adds one to the
 * unread count in TinyDB, shows that count on the launcher icon, and broadcasts "FBR-IMAGE", which
 * HomeActivity listens for to refresh its badges. Finally it posts a system notification; tapping
 * it opens NotificationsActivity with the role and any chat keys as extras.
 */
package com.jalnoMex.ui.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jalnoMex.utils.AppUtils;
import com.jalnoMex.utils.TinyDB;
import com.jalnoMex.utils.TrashPreference;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Уведомления от Сервера: каждое сохраняется файлом, считается непрочитанным, рассылается
 * ("FBR-IMAGE") и показывается в строке состояния; нажатие открывает список уведомлений или чат
 */
public class PushService extends FirebaseMessagingService {

    // ключи чата, которые уведомление передаёт списку
    private static final String[] CHAT_KEYS = {"tMessages", "tDemand", "tWaybills", "tOrd", "tContract"};

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        RemoteMessage.Notification notification = message.getNotification();
        // The data payload wins. The title is taken from the data map if it has the key or if
        // there is no notification part; otherwise it comes from the notification. For example,
        // data {title: A} with notification title B gives A.
        String title = data.containsKey("title") || notification == null ? data.get("title") : notification.getTitle();
        String body = data.containsKey("body") || notification == null ? data.get("body") : notification.getBody();
        // This millisecond time string serves as the file name, as the "time" field, and, through
        // hashCode, as both the notification id and the PendingIntent request code. Two messages
        // in the same millisecond therefore share all of these.
        String time = new SimpleDateFormat("dd.MM.yyyy_HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
        String role = TrashPreference.instance().getRole();

        // The extra's name tells NotificationsActivity which role was active: "driver" gets
        // "startOnPushTouch", and any other role gets "startUserOnPushTouch".
        Intent open = new Intent(this, NotificationsActivity.class)
                .putExtra(role.equals("driver") ? "startOnPushTouch" : "startUserOnPushTouch", true)
                .putExtra("role", role)
                .putExtra("isChatNotif", data.get("tMessages") != null && !data.get("tMessages").isEmpty());
        JSONObject notif = new JSONObject();
        try {
            notif.put("title", title).put("body", body).put("status", "new").put("time", time);
            // Only the keys present in the data are copied, and each one goes both into the stored
            // JSON and into the tap intent.
            for (String key : CHAT_KEYS) {
                if (data.containsKey(key)) {
                    notif.put(key, data.get(key));
                    open.putExtra(key, data.get(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppUtils.saveNotifToFileWithName(this, time, notif.toString());
        // getPushCnt here reads the count before the write, so the stored value becomes old + 1;
        // the next line reads it again to get the new total.
        new TinyDB(this).putInt("notif_cnt", AppUtils.getPushCnt() + 1);
        ShortcutBadger.applyCount(this, AppUtils.getPushCnt());
        sendBroadcast(new Intent("FBR-IMAGE").putExtra("action", "push"));

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8 and later a notification needs a channel, so the channel is created
            // before posting.
            manager.createNotificationChannel(new NotificationChannel("push", "Уведомления", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // NEW_TASK is required to start an activity from a service. CLEAR_TOP reuses an open
        // NotificationsActivity instead of stacking a new one.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // UPDATE_CURRENT replaces the extras of an existing PendingIntent that has the same
        // request code.
        manager.notify(time.hashCode(), new NotificationCompat.Builder(this, "push")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, time.hashCode(), open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }
}
