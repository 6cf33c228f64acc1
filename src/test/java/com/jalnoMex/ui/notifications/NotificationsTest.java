/*
 * Hands pushes straight to the app's PushService and checks what follows on the customer's home. A
 * push becomes an unread count on the home's badge and a system notification whose tap opens
 * NotificationsActivity. The list screen then marks it fresh until it is read, a chat push opens
 * its order's chat, and notifications can be deleted one at a time or all at once. Each test
 * starts from NewOrderTest.customerHome, and list and row read the notifications screen the same
 * way ChatTest reads its chat.
 */
package com.jalnoMex.ui.notifications;

import static com.jalnoMex.ui.user.NewOrderTest.customerHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;
import com.jalnoMex.AppTestCase;
import com.jalnoMex.R;
import com.jalnoMex.ui.activities.ChatFragment;
import com.jalnoMex.ui.activities.user.UserActivity;
import com.jalnoMex.utils.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import stub.Store;

/** Job 23: pushes become notifications, counted, listed, read and deleted. */
public class NotificationsTest extends AppTestCase {

    /** A push, handed to the app's messaging service as Firebase hands it. */
    public static void push(String... data) {
        // Arguments are read in key, value pairs: push("title", "A", "body", "B") adds title=A and
        // body=B to the message data.
        RemoteMessage.Builder message = new RemoteMessage.Builder("app");
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        // setupService builds the service and runs its creation, then onMessageReceived is called
        // directly on the test thread.
        Robolectric.setupService(PushService.class).onMessageReceived(message.build());
    }

    static ListView list(NotificationsActivity notifications) {
        return notifications.findViewById(R.id.notif_list_listview);
    }

    /**
     * A fresh row from the adapter, independent of what the ListView has laid out.
     */
    static View row(NotificationsActivity notifications, int position) {
        return list(notifications).getAdapter().getView(position, null, list(notifications));
    }

    @Test
    public void pushIsCountedListedAndReadOnOpening() {
        UserActivity home = customerHome();
        push("title", "Заявка принята", "body", "Машина выедет завтра");
        // The home updates its badge by posting to the view, so the test waits for the change.
        waitFor(() -> home.findViewById(R.id.badge_notif).getVisibility() == View.VISIBLE);
        assertEquals("Непрочитанных уведомлений: 1", text(home, R.id.badge_notif));
        // The notification's content intent is read back as the intent it was built from: it
        // targets NotificationsActivity with startUserOnPushTouch true.
        Notification shown = shadowOf(home.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(NotificationsActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("startUserOnPushTouch", false));

        // The menu item only starts the activity; follow runs it.
        shadowOf(home).clickMenuItem(R.id.menu_notifications);
        NotificationsActivity notifications = (NotificationsActivity) follow(home);
        assertEquals(1, list(notifications).getCount());
        // The unread row shows the fresh marker, and tapping its subject opens the text.
        assertEquals(View.VISIBLE, row(notifications, 0).findViewById(R.id.notif_cell_fresh).getVisibility());
        row(notifications, 0).findViewById(R.id.notif_templeSubject).performClick();
        waitFor(() -> notifications.findViewById(R.id.notif_text) != null);
        assertEquals("Машина выедет завтра", text(notifications, R.id.notif_text));
        // Reading drops the unread count to 0 and marks the stored notification: the directory
        // holds just this one file, so list()[0] is the one read.
        assertEquals(0, AppUtils.getPushCnt());
        assertTrue(AppUtils.readNotifsFromFile(notifications, new File(AppUtils.getNotifDirectory(notifications)).list()[0]).contains("\"old\""));
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp")
    public void chatPushOpensTheOrdersChat() {
        UserActivity home = customerHome();
        // Seeds three messages of thread order:1002 for the customer, numbered 1 to 3, one minute
        // apart (10:01 to 10:03), with texts from "Буду в 11" to "Буду в 13".
        for (int i = 1; i <= 3; i++) {
            Store.Message answer = new Store.Message();
            answer.nmbr = String.valueOf(i);
            answer.thread = "order:1002";
            answer.from = "50505";
            answer.fromRole = "Водителя";
            answer.txt = "Буду в 1" + i;
            answer.time = "2026-12-17 10:0" + i + ":00";
            answer.toCustomer = true;
            Store.messages.add(answer);
        }
        // The push's tMessages 3 and tOrd 1002 match the seeded thread; the activity is then
        // started with the notification's saved intent, as a tap would start it.
        push("title", "Новое сообщение", "body", "Буду в 13", "tMessages", "3", "tOrd", "1002");
        Notification shown = shadowOf(home.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        NotificationsActivity notifications = start(NotificationsActivity.class, shadowOf(shown.contentIntent).getSavedIntent());
        // on a phone's screen, each message of the thread shows its row
        waitFor(() -> notifications.getSupportFragmentManager().findFragmentById(R.id.notif_fragment_container) instanceof ChatFragment
                && ((ListView) notifications.findViewById(R.id.chat_listview)).getChildCount() == 3);
        // The chat's header shows the object address of order 1002 from the seeded data.
        assertEquals("Москва, ул. Ленина, 5", text(notifications, R.id.obj_name_chat));
    }

    @Test
    public void notificationsAreDeletedOneOrAll() {
        customerHome();
        push("title", "Первое", "body", "1");
        push("title", "Второе", "body", "2");
        NotificationsActivity notifications = start(NotificationsActivity.class, null);
        waitFor(() -> list(notifications).getCount() == 2);
        // A long click on the first of two rows asks for confirmation, and confirming removes only
        // that one, leaving one unread.
        row(notifications, 0).findViewById(R.id.notif_templeSubject).performLongClick();
        Dialog confirm = dialog();
        assertEquals("Удалить уведомление?", message(confirm));
        answer(confirm, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> list(notifications).getCount() == 1);
        assertEquals(1, AppUtils.getPushCnt());

        // The delete button's dialog offers notifDelButton, which removes them all; the list then
        // has no adapter at all and the unread count is 0.
        click(notifications, R.id.notif_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.notifDelButton).performClick();
        waitFor(() -> list(notifications).getAdapter() == null);
        assertEquals(0, AppUtils.getPushCnt());
    }
}
