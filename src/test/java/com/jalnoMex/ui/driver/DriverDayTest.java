/*
 * Runs the driver's day against the Backend server. driverHome opens the home of account 50505,
 * and the tests reach waybills, an order and the landfill from the menu, press the event buttons,
 * and look for the results in Store.events through sent and sentForWaybill. The waits for events
 * call located on every poll, so a fresh GPS fix keeps arriving while the send is awaited. Tests
 * that need the server down stop the Backend in try and restart it in finally. They then check the
 * unsent-request badge, the local saves count, the reserve waybill and the error dialogs.
 */
package com.jalnoMex.ui.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.jalnoMex.AppTestCase;
import com.jalnoMex.R;
import com.jalnoMex.constants.AddressAPI;
import com.jalnoMex.data.UserInfo;
import com.jalnoMex.ui.activities.ChatFragment;
import com.jalnoMex.ui.activities.driver.DriverActivity;
import com.jalnoMex.ui.activities.driver.LandfillFragment;
import com.jalnoMex.ui.activities.driver.WayListFragment;
import com.jalnoMex.ui.activities.driver.WorkOnOrder;
import com.jalnoMex.utils.AppUtils;
import com.jalnoMex.utils.internet.NetRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import stub.Backend;
import stub.Store;

/** Jobs 8 to 11 and 24: the driver's waybills, order and landfill events through the send queue. */
public class DriverDayTest extends AppTestCase {

    /**
     * Driver home for account 50505 with password 12345, built by AppTestCase.home.
     * DriverToolsTest imports it too.
     */
    public static DriverActivity driverHome() {
        return home(DriverActivity.class, "50505", "12345");
    }

    /**
     * Fragment now in the home container, or null while none is attached.
     */
    static Fragment shown(DriverActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.home_container);
    }

    /** The driver's position, as the GPS reports it. */
    static boolean located(DriverActivity home) {
        // Always returns true, so it can be joined with && in a waitFor condition. Each call
        // pushes a new fix at 55.75, 37.61 stamped with the current time.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(55.75);
        location.setLongitude(37.61);
        location.setTime(System.currentTimeMillis());
        shadowOf(home.getSystemService(LocationManager.class)).simulateLocation(location);
        return true;
    }

    /** Waits for the camera screen that the order screen opens, and answers it with a photo. */
    static void takePhoto(DriverActivity home, String name) throws Exception {
        // Each poll sends the position again. The wait ends once the order screen has started an
        // activity for a result, which answerCamera answers with a photo named name.
        waitFor(() -> located(home) && shadowOf(home).peekNextStartedActivityForResult() != null);
        answerCamera(home, name);
    }

    /**
     * Searches every stored event for the given object id and event code and returns the first
     * match, or null so callers can poll it in waitFor. With duplicates, the one found follows the
     * iteration order of Store.events.
     */
    static Store.Event sent(String id, String event) {
        for (Store.Event e : Store.events.values()) {
            if (id.equals(e.params.get("id")) && event.equals(e.params.get("event"))) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void homeShowsTodaysWaybillCounts() throws Exception {
        DriverActivity home = driverHome();
        // The counts are filled in after the waybill loads, so the wait is on the orders count
        // becoming non-empty.
        waitFor(() -> text(home, R.id.TextViewWaysCount).length() > 0);
        // The figures follow the Store's starting data for 50505: two waybills and three orders
        // today, one of them done, with three containers left.
        assertEquals("Количество путевых листов: 2", text(home, R.id.TextViewWayBillsCount));
        assertEquals("Заявок на сегодня: 3", text(home, R.id.TextViewWaysCount));
        assertEquals("Заявок выполнено: 1", text(home, R.id.TextViewComplitedWaysCount));
        assertEquals("Осталось контейнеров: 3", text(home, R.id.TextViewLeftContainersCount));
        assertEquals(View.VISIBLE, home.findViewById(R.id.changeWayLayoutHome).getVisibility());
        // Today's waybill is also saved to a file named by the current date, and its first entry
        // has number 1001.
        assertEquals("1001", AppUtils.loadJSONFromFile(home, AppUtils.currentDate()).getJSONArray("waybill").getJSONObject(0).getString("num"));
    }

    @Test
    public void waybillOfAPickedDateIsUpdatedFromTheServer() throws Exception {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        String date = new SimpleDateFormat("dd.MM.yyyy").format(tomorrow.getTime());
        // Adds waybill 103, number 1003, for tomorrow with one object, using the same dd.MM.yyyy
        // date string that is later passed to loadJSONFromFile.
        Store.obj(Store.waybill("103", "1003", "50505", date, "А123ВС77"), "5005", "ул. Новая, 3", "08:00", "55.7", "37.6", "1", 1, null);

        DriverActivity home = driverHome();
        waitFor(() -> text(home, R.id.TextViewWaysCount).length() > 0);
        // The shadow's menu click runs the activity's item handler as if the user had picked the
        // item.
        shadowOf(home).clickMenuItem(R.id.menu_waybills);
        waitFor(() -> shown(home) instanceof WayListFragment);
        click(home, R.id.selection_edittext);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the picker to tomorrow and presses OK, then waits for the dialog to close before
        // the waybill is requested.
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !picker.isShowing());
        // buttonWay fetches the picked date's waybill. A dialog confirms the update, and the
        // list's first row shows the new object's address.
        click(home, R.id.buttonWay);
        assertTrue(dialogMessage().startsWith("Путевой лист обновлен"));
        ListView list = home.findViewById(R.id.way_list_listview);
        assertEquals("ул. Новая, 3", text(list.getAdapter().getView(0, null, list), R.id.ways_templeSubject));
        assertTrue(AppUtils.loadJSONFromFile(home, date) != null);
        // another day's waybill leaves today's as the one the trips use
        assertEquals("1001", UserInfo.getNum());
    }

    @Test
    public void orderEventsWithPhotosReachTheServerAndMarkTheObjectDone() throws Exception {
        DriverActivity home = driverHome();
        waitFor(() -> text(home, R.id.TextViewWaysCount).length() > 0);
        shadowOf(home).clickMenuItem(R.id.menu_waybills);
        // Waits until all three orders are listed before the first row is used.
        waitFor(() -> shown(home) instanceof WayListFragment && ((ListView) home.findViewById(R.id.way_list_listview)).getCount() == 3);
        ListView list = home.findViewById(R.id.way_list_listview);
        // A view fresh from the adapter stands for the first row. Clicking its subject opens that
        // order.
        list.getAdapter().getView(0, null, list).findViewById(R.id.ways_templeSubject).performClick();
        waitFor(() -> shown(home) instanceof WorkOnOrder);
        assertEquals("ул. Ленина, 5", text(home, R.id.work_on_order_adr));
        // the total follows the count and the container volume, typed with a decimal comma
        type(home, R.id.cntPOgrEditTxt, "");
        type(home, R.id.obOdnKont, "1,5");
        type(home, R.id.cntPOgrEditTxt, "2");
        // The typed volume 1,5 is read as 1.5, and with count 2 the total field shows 3.0.
        assertEquals("3.0", text(home, R.id.obiPOgrEditTxt));
        click(home, R.id.buttonOnWayNavigator);
        // The navigator intent carries the order's coordinates, 55.7522 and 37.6156, in its data
        // URI.
        assertEquals("yandexnavi://build_route_on_map?lat_to=55.7522&lon_to=37.6156", shadowOf(home).getNextStartedActivityForResult().intent.getDataString());

        click(home, R.id.buttonOnWay);
        // Object 5001's events are coded 0 on the way, 1 arrived and 2 loaded. Each wait keeps
        // pushing fixes until the event is stored.
        waitFor(() -> located(home) && sent("5001", "0") != null);
        click(home, R.id.buttonArrivedPhoto);
        takePhoto(home, "arrived");
        waitFor(() -> sent("5001", "1") != null);
        // The arrived event carries the photo answered as arrived, with .jpg added to its name.
        assertEquals("arrived.jpg", sent("5001", "1").fileName);
        // back from the order's chat, the order is as its events left it
        click(home, R.id.open_chat_button);
        waitFor(() -> shown(home) instanceof ChatFragment);
        home.onBackPressed();
        waitFor(() -> shown(home) instanceof WorkOnOrder && home.findViewById(R.id.Arrive) != null);
        assertEquals(View.INVISIBLE, home.findViewById(R.id.Arrive).getVisibility());
        click(home, R.id.call_dispatcher_driver);
        // The dispatcher button opens a tel: URI with the dispatcher's number.
        assertEquals("tel:+74950000100", shadowOf(home).getNextStartedActivity().getDataString());
        click(home, R.id.buttonGarbadgeLoadedPhoto);
        takePhoto(home, "loaded");
        // After the loaded event, the screen goes back to the waybill list.
        waitFor(() -> sent("5001", "2") != null && shown(home) instanceof WayListFragment);

        // The object's last event is now 2 and its row shows it as done.
        assertEquals("2", Store.waybills.get(0).objects.get(0).lastEvent);
        assertEquals("заявка выполнена", text(list.getAdapter().getView(0, null, list), R.id.ways_templePreview));
        String journal = new String(Files.readAllBytes(new File(AppUtils.getJournalDirectory(home), AppUtils.currentDate() + ".txt").toPath()));
        // Splitting today's journal on newlines gives three lines for the three events, and no
        // send is left in the local saves.
        assertEquals(3, journal.split("\n").length);
        assertEquals(0, AppUtils.savesCount(home));
    }

    /**
     * Same search as sent, but keyed by waybill_id, for landfill events that belong to a waybill
     * rather than to an object.
     */
    static Store.Event sentForWaybill(String waybillId, String event) {
        for (Store.Event e : Store.events.values()) {
            if (waybillId.equals(e.params.get("waybill_id")) && event.equals(e.params.get("event"))) {
                return e;
            }
        }
        return null;
    }

    /**
     * Opens the landfill screen from the menu once today's waybill is loaded.
     */
    static DriverActivity landfill() {
        DriverActivity home = driverHome();
        waitFor(() -> text(home, R.id.TextViewWaysCount).length() > 0);
        shadowOf(home).clickMenuItem(R.id.menu_landfill);
        waitFor(() -> shown(home) instanceof LandfillFragment);
        return home;
    }

    @Test
    public void landfillTripEventsReachTheServerAndTheJournalIsMailed() {
        DriverActivity home = landfill();
        click(home, R.id.buttonGoToPoligon);
        // Landfill events for waybill 101 are coded 3 going, 4 arrived and 5 unloaded. The first
        // two wait for a fix, like the order events.
        waitFor(() -> located(home) && sentForWaybill("101", "3") != null);
        click(home, R.id.buttonArrivedOnPoligon);
        waitFor(() -> located(home) && sentForWaybill("101", "4") != null);
        // Tonnage typed with a decimal comma is sent as 12.5 in cont_vol_fact, together with the
        // latitude of the last fix.
        type(home, R.id.tonnag, "12,5");
        click(home, R.id.buttonUnloadedOnPoligon);
        waitFor(() -> sentForWaybill("101", "5") != null);
        assertEquals("12.5", sentForWaybill("101", "5").params.get("cont_vol_fact"));
        assertEquals("55.75", sentForWaybill("101", "5").params.get("latitude"));
        assertEquals("5", Store.waybills.get(0).landfillEvent);
        // The started intent wraps, in EXTRA_INTENT, an ACTION_SEND with a stream attached: the
        // journal to be mailed.
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void unloadWithoutTonnageAsksFirst() {
        DriverActivity home = landfill();
        // With the tonnage empty, the unload asks for confirmation first, and no event 5 is sent
        // while the question is open.
        click(home, R.id.buttonUnloadedOnPoligon);
        assertEquals("Вы уверены что хотите отправить отчет о разгрузке без указания тоннажа?", dialogMessage());
        assertEquals(null, sentForWaybill("101", "5"));
    }

    @Test
    public void withNoWaybillTheLandfillIsNotFound() throws Exception {
        // With no waybills in the Store, no saved waybill id and the server down, the home reports
        // the missing file, and the landfill screen cannot find its landfill.
        Store.waybills.clear();
        UserInfo.setWaybillId(null);
        Backend.stop();
        try {
            DriverActivity home = start(DriverActivity.class, null);
            assertTrue(dialogMessage().contains("Файл для скачивания не найден"));
            shadowOf(home).clickMenuItem(R.id.menu_landfill);
            waitFor(() -> shown(home) instanceof LandfillFragment);
            click(home, R.id.buttonGoToPoligon);
            assertEquals("Полигон не найден. \nОбновите заявки", dialogMessage());
        } finally {
            Backend.start();
        }
    }

    @Test
    public void anEventQueuedWhileTheServerIsDownIsCountedAndDeliveredLater() throws Exception {
        DriverActivity home = landfill();
        Backend.stop();
        try {
            click(home, R.id.buttonGoToPoligon);
            // The going event cannot reach the stopped server, so the badge shows one unsent
            // request.
            waitFor(() -> located(home) && home.findViewById(R.id.badge_req).getVisibility() == View.VISIBLE);
            assertEquals("Неотправленных запросов: 1", text(home, R.id.badge_req));
            // The sleep gives the queue time to write its save, after which exactly one is
            // counted.
            Thread.sleep(1000);
            assertEquals(1, AppUtils.savesCount(home));
            // meanwhile the server forgets the session
            Store.sessions.clear();
        } finally {
            Backend.start();
        }
        // After the restart, the queued event reaches the server even though the session was
        // cleared. The badge hides once nothing is left.
        waitFor(() -> sentForWaybill("101", "3") != null && home.findViewById(R.id.badge_req).getVisibility() == View.GONE);
        assertEquals(0, AppUtils.savesCount(home));
    }

    @Test
    public void withTheServerDownTodaysWaybillComesFromTheReserveStorage() throws Exception {
        // An account request is made directly while the server is up. After the stop, the home
        // reports the reserve storage and still shows three orders for today.
        NetRequest.SendRequest(AddressAPI.getAccountURL(), "", AddressAPI.getAccountParams("50505", "12345"));
        Backend.stop();
        try {
            DriverActivity home = start(DriverActivity.class, null);
            assertEquals("К сожалению, сервер временно недоступен. Путевой лист скачивается из резервного хранилища.", dialogMessage());
            waitFor(() -> text(home, R.id.TextViewWaysCount).length() > 0);
            assertEquals("Заявок на сегодня: 3", text(home, R.id.TextViewWaysCount));
        } finally {
            Backend.start();
        }
    }
}
