/*
 * Tests an order's chat through both homes against the test backend. orderChat is where every test
 * here begins: it opens the customer's orders with the OrdersTest helpers, takes the entry at
 * position 1 to its chat, and dismisses the empty-chat dialog. One test sends a text with a photo
 * to both addressees, checks what the backend's Store recorded, then opens the driver's home to
 * find the message through a waybill and read it. The other test checks the two refusals that come
 * before anything is sent.
 */
package com.jalnoMex.ui.notifications;

import static com.jalnoMex.ui.user.OrdersTest.open;
import static com.jalnoMex.ui.user.OrdersTest.orders;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.jalnoMex.AppTestCase;
import com.jalnoMex.R;
import com.jalnoMex.ui.activities.ChatFragment;
import com.jalnoMex.ui.activities.driver.DriverActivity;
import com.jalnoMex.ui.activities.driver.WayListFragment;
import com.jalnoMex.ui.activities.driver.WorkOnOrder;
import com.jalnoMex.ui.activities.user.UserActivity;
import com.jalnoMex.ui.driver.DriverDayTest;
import com.jalnoMex.utils.AppUtils;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import stub.Store;

/** Job 22: the chat of an order between the customer, the dispatcher and the driver. */
public class ChatTest extends AppTestCase {

    /**
     * True once the home's container holds a ChatFragment; the tests use it only as a waitFor
     * condition.
     */
    static boolean chatShown(FragmentActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.home_container) instanceof ChatFragment;
    }

    /**
     * Builds the row from the adapter with no view to reuse, so it works even for a row the
     * ListView has not laid out yet.
     */
    static View row(FragmentActivity home, int position) {
        ListView list = home.findViewById(R.id.chat_listview);
        return list.getAdapter().getView(position, null, list);
    }

    static UserActivity orderChat() {
        UserActivity home = orders();
        open(home, 1);
        click(home, R.id.goToChat);
        waitFor(() -> chatShown(home));
        // dialogMessage closes the dialog as it reads it; left open, it would be what later
        // dialog() calls find first.
        assertEquals("Сообщений нет", dialogMessage());
        return home;
    }

    @Test
    public void customersMessageWithAPhotoReachesTheDriverWhoReadsIt() throws Exception {
        UserActivity home = orderChat();
        click(home, R.id.send_picture);
        // The picture button starts a chooser for a result; the first of its initial intents is
        // the camera intent, whose fName extra names the file the app then looks for.
        Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // The app expects the photo as PhotoVtor/<fName>.jpg under its external DCIM files folder,
        // so a small JPEG is written there before the chooser is answered with RESULT_OK and no
        // data.
        File photo = new File(home.getExternalFilesDir(Environment.DIRECTORY_DCIM), "PhotoVtor/" + camera.getStringExtra("fName") + ".jpg");
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, null);
        // The badge counts the attached files: one photo shows "1".
        assertEquals("1", text(home, R.id.add_file_badge));
        // Both addressee toggles are set, and the Store records them as toDispatcher and toDriver.
        click(home, R.id.send_mes_to_dispatcher);
        click(home, R.id.send_mes_to_other_role);
        type(home, R.id.message, "Контейнер у ворот");
        click(home, R.id.send_message);
        // Waits until the backend holds exactly one message, the chat lists one row, and that
        // row's send-status layout is visible.
        waitFor(() -> Store.messages.size() == 1 && ((ListView) home.findViewById(R.id.chat_listview)).getCount() == 1
                && row(home, 0).findViewById(R.id.send_status_layout).getVisibility() == View.VISIBLE);
        Store.Message sent = Store.messages.get(0);
        assertTrue(sent.toDispatcher && sent.toDriver);
        assertTrue(sent.file.endsWith(".jpg"));

        // The same message is then reached from the driver's side: the waybills menu, the subject
        // of the first object, its work screen, and its chat.
        DriverActivity driver = DriverDayTest.driverHome();
        shadowOf(driver).clickMenuItem(R.id.menu_waybills);
        waitFor(() -> driver.getSupportFragmentManager().findFragmentById(R.id.home_container) instanceof WayListFragment
                && ((ListView) driver.findViewById(R.id.way_list_listview)).getCount() > 0);
        ListView objects = driver.findViewById(R.id.way_list_listview);
        objects.getAdapter().getView(0, null, objects).findViewById(R.id.ways_templeSubject).performClick();
        waitFor(() -> driver.getSupportFragmentManager().findFragmentById(R.id.home_container) instanceof WorkOnOrder);
        click(driver, R.id.open_chat_button);
        waitFor(() -> chatShown(driver) && ((ListView) driver.findViewById(R.id.chat_listview)).getCount() == 1);
        assertEquals("Контейнер у ворот", text(row(driver, 0), R.id.dispatcher_text));
        // Reading is seen on the backend as key 50505 in readBy, and the picture exists under the
        // message's file name in the driver's imgChat storage.
        waitFor(() -> sent.readBy.containsKey("50505")
                && new File(AppUtils.getStorageDirectory(driver, "imgChat"), sent.file).exists());
    }

    @Test
    public void aMessageNeedsTextAndAnAddressee() {
        UserActivity home = orderChat();
        // An empty text is refused first; with text but no addressee it is refused again, and
        // neither attempt leaves a request in the unsent queue.
        click(home, R.id.send_message);
        assertEquals("Введите сообщение", dialogMessage());
        type(home, R.id.message, "Когда приедете?");
        click(home, R.id.send_message);
        assertEquals("Выберите адресата для отправки сообщения", dialogMessage());
        assertEquals(0, AppUtils.savesCount(home));
    }
}
