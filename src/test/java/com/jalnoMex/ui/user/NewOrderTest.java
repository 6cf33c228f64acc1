package com.jalnoMex.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.jalnoMex.AppTestCase;
import com.jalnoMex.R;
import com.jalnoMex.ui.activities.user.NewOrderFragment;
import com.jalnoMex.ui.activities.user.OrderHistoryFragment;
import com.jalnoMex.ui.activities.user.UserActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.Store;

/** Job 16: the customer's new order, through the send queue to the stand-in. */
public class NewOrderTest extends AppTestCase {

    public static UserActivity customerHome() {
        return home(UserActivity.class, "32132", "65465");
    }

    static Fragment shown(UserActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.home_container);
    }

    static UserActivity newOrder() {
        UserActivity home = customerHome();
        shadowOf(home).clickMenuItem(R.id.menu_new_order);
        waitFor(() -> shown(home) instanceof NewOrderFragment
                && ((AutoCompleteTextView) home.findViewById(R.id.autoCompleteTextViewCities)).getAdapter() != null);
        return home;
    }

    static void address(UserActivity home, String city, String street, String house) {
        type(home, R.id.autoCompleteTextViewCities, city);
        type(home, R.id.autoCompleteTextViewStreets, street);
        type(home, R.id.house, house);
    }

    static Store.Order ordered(String address) {
        for (Store.Order o : Store.orders) {
            if (o.address.equals(address)) {
                return o;
            }
        }
        return null;
    }

    @Test
    public void orderWithAListedAddressTimeAndPhotoIsAcceptedAndListed() throws Exception {
        UserActivity home = newOrder();
        address(home, "Москва", "ул. Ленина", "7");
        // the street list of the last letter typed
        pause(1000);
        click(home, R.id.selectionTime_edittext);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(14, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !time.isShowing());
        type(home, R.id.newOrderEmailET, "demo@example.org");

        click(home, R.id.addPhoto);
        answerCamera(home, "waste");

        click(home, R.id.send_order);
        assertEquals("Ваша заявка принята в обработку", dialogMessage());
        Store.Order order = ordered("Москва, ул. Ленина, 7");
        assertEquals("14:30", order.time);
        assertEquals(1, order.photos.size());
        waitFor(() -> shown(home) instanceof OrderHistoryFragment
                && ((ListView) home.findViewById(R.id.orders_list_listview)).getCount() == 3);
    }

    @Test
    public void contractOrderAndTestOrderGoThrough() throws Exception {
        // more objects than the screen shows
        for (int i = 1; i <= 30; i++) {
            Store.contractObjects.get("32132").add(new JSONObject().put("t_obj_name", "Объект " + i).put("ob_nmbr", "4" + i).put("ndog", "77"));
        }
        UserActivity home = newOrder();
        waitFor(() -> home.findViewById(R.id.contractObj).getVisibility() == View.VISIBLE);
        click(home, R.id.contractObj);
        click(home, R.id.sel_all_obj_chkbx);
        type(home, R.id.newOrderEmailET, "demo@example.org");
        waitFor(() -> ((ListView) home.findViewById(R.id.lvMain)).getChildCount() > 0);
        click(home, R.id.send_order);
        assertEquals("Ваша заявка по договору принята в обработку", dialogMessage());
        assertEquals("77", ordered("Склад, ул. Мира, 40").ndog);
        assertNotNull(ordered("Объект 30"));

        shadowOf(home).clickMenuItem(R.id.menu_new_order);
        waitFor(() -> shown(home) instanceof NewOrderFragment && home.findViewById(R.id.house) != null);
        address(home, "Тверь", "Советская ул.", "3");
        type(home, R.id.newOrderEmailET, "demo@example.org");
        pause(1000);
        click(home, R.id.send_test_order);
        answer(dialog(), DialogInterface.BUTTON_NEUTRAL);
        Dialog confirm = dialog();
        assertTrue(message(confirm).contains("Реальные люди и автомобили"));
        answer(confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Ваша заявка принята в обработку", dialogMessage());
        assertTrue(ordered("Тверь, Советская ул., 3").test);
    }

    @Test
    public void orderChecksItsAddressEmailAndServedArea() {
        UserActivity home = newOrder();
        click(home, R.id.send_order);
        assertEquals("Адрес заполнен не корректно", ShadowToast.getTextOfLatestToast());
        // a city of two words is typed as it is
        EditText city = home.findViewById(R.id.autoCompleteTextViewCities);
        for (String typed : new String[]{"Нижний", " ", "Новгород"}) {
            city.append(typed);
        }
        assertEquals("Нижний Новгород", city.getText().toString());
        address(home, "Казань", "ул. Баумана", "1");
        click(home, R.id.send_order);
        assertEquals("Заполните поле Email", ShadowToast.getTextOfLatestToast());
        type(home, R.id.newOrderEmailET, "demo@example.org");
        // a test order taken back at the unknown street leaves the next order a real one
        click(home, R.id.send_test_order);
        answer(dialog(), DialogInterface.BUTTON_NEUTRAL);
        answer(dialog(), DialogInterface.BUTTON_POSITIVE);
        Dialog unknown = dialog();
        assertEquals("Улица не найдена. Вы уверены, что ввели ее правильно?", message(unknown));
        answer(unknown, DialogInterface.BUTTON_NEGATIVE);
        click(home, R.id.send_order);
        answer(dialog(), DialogInterface.BUTTON_NEUTRAL);
        Dialog street = dialog();
        assertEquals("Улица не найдена. Вы уверены, что ввели ее правильно?", message(street));
        answer(street, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Адрес не обслуживается оператором вывоза отходов", dialogMessage());
        assertEquals(2, Store.orders.size());
    }
}
