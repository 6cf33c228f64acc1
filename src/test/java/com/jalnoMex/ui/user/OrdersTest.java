package com.jalnoMex.ui.user;

import static com.jalnoMex.ui.notifications.NotificationsTest.push;
import static com.jalnoMex.ui.user.NewOrderTest.customerHome;
import static com.jalnoMex.ui.user.NewOrderTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalnoMex.AppTestCase;
import com.jalnoMex.R;
import com.jalnoMex.ui.activities.MapsActivity;
import com.jalnoMex.ui.activities.user.InvoicePay;
import com.jalnoMex.ui.activities.user.OrderDetailFragment;
import com.jalnoMex.ui.activities.user.OrderHistoryFragment;
import com.jalnoMex.ui.activities.user.UserActivity;
import com.jalnoMex.utils.AppUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stub.Store;

/** Jobs 17 to 19: order history, an order's details, its invoice and payment proofs. */
public class OrdersTest extends AppTestCase {

    static ListView history(UserActivity home) {
        return home.findViewById(R.id.orders_list_listview);
    }

    public static UserActivity orders() {
        UserActivity home = customerHome();
        shadowOf(home).clickMenuItem(R.id.menu_orders);
        waitFor(() -> shown(home) instanceof OrderHistoryFragment && history(home) != null && history(home).getCount() == 2);
        return home;
    }

    /** Opens the details of the order at the row. */
    public static void open(UserActivity home, int row) {
        ListView list = history(home);
        list.getAdapter().getView(row, null, list).findViewById(R.id.orders_templeSubject).performClick();
        waitFor(() -> shown(home) instanceof OrderDetailFragment);
    }

    @Test
    public void historyTabsFilterNewAndDoneOrders() {
        UserActivity home = orders();
        click(home, R.id.new_order);
        waitFor(() -> history(home).getCount() == 1);
        assertEquals("Москва, ул. Ленина, 5", text(history(home).getAdapter().getView(0, null, history(home)), R.id.orders_templeSubject));
        // back from an order, the list is still the highlighted tab's
        open(home, 0);
        home.onBackPressed();
        waitFor(() -> shown(home) instanceof OrderHistoryFragment && history(home) != null && history(home).getCount() > 0);
        pause(500);
        assertEquals(1, history(home).getCount());
        click(home, R.id.complited_orders);
        waitFor(() -> history(home).getCount() == 1);
        assertEquals("Услуга оказана", text(history(home).getAdapter().getView(0, null, history(home)), R.id.orders_templePreview));
        click(home, R.id.all);
        waitFor(() -> history(home).getCount() == 2);
    }

    @Test
    public void detailsShowTheOrderWithItsPhotoAndPayingOnlineStaysUnpaid() throws Exception {
        UserActivity home = orders();
        // photos of other orders lie in the cache
        for (String name : new String[]{"a.jpg", "b.jpg"}) {
            new File(AppUtils.getStorageDirectory(home, "img"), name).createNewFile();
        }
        open(home, 0);
        assertEquals("Москва, ул. Мира, 12", text(home, R.id.adrfieldtV));
        waitFor(() -> home.findViewById(R.id.imgLoading).getVisibility() != View.VISIBLE
                && ((ImageView) home.findViewById(R.id.imageViewOrderDet)).getDrawable() != null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.imagePlaceOrdEtLayout).getVisibility());
        pause(500);
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(shown(home), "bitmapArray")).size());
        click(home, R.id.call_dispatcher_user);
        assertEquals("tel:+74950000100", shadowOf(home).getNextStartedActivity().getDataString());
        // a push while the details are open tells the screen its action, as the app's other broadcasts do
        push("title", "Счёт", "body", "Выставлен счёт");
        List<Intent> broadcasts = shadowOf(home.getApplication()).getBroadcastIntents();
        assertEquals("push", broadcasts.get(broadcasts.size() - 1).getStringExtra("action"));
        click(home, R.id.payOrder);
        assertEquals("Оплата не выполнена", dialogMessage());
    }

    @Test
    public void deleteRemovesTheOrderAndTheMapShowsIt() {
        UserActivity home = orders();
        open(home, 1);
        // an order without photos (files: null) has its other fields too
        click(home, R.id.call_dispatcher_user);
        assertEquals("tel:+74950000100", shadowOf(home).getNextStartedActivity().getDataString());
        click(home, R.id.showOnMapButton);
        waitFor(() -> shown(home) instanceof MapsActivity);
        assertNotNull(home.findViewById(R.id.mapView));
        home.onBackPressed();
        waitFor(() -> shown(home) instanceof OrderDetailFragment);
        click(home, R.id.delete_order);
        Dialog confirm = dialog();
        assertEquals("Удалить заявку?", message(confirm));
        answer(confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Заявка удалена", dialogMessage());
        assertEquals(1, Store.orders.size());
        waitFor(() -> shown(home) instanceof OrderHistoryFragment);
    }

    @Test
    public void invoiceDownloadsAndOpensAndPaymentProofsReachTheServer() throws Exception {
        UserActivity home = orders();
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // on a device the public Download folder lies in the external storage
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        open(home, 0);
        click(home, R.id.payToInvois);
        waitFor(() -> shown(home) instanceof InvoicePay);
        click(home, R.id.downloadInvoice);
        Dialog downloaded = dialog();
        assertTrue(message(downloaded).startsWith("Скачивание счета успешно завершено"));
        answer(downloaded, DialogInterface.BUTTON_POSITIVE);
        Intent open = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", open.getType());
        File invoice = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "invoice_9001.pdf");
        assertTrue(new String(Files.readAllBytes(invoice.toPath()), "ASCII").startsWith("%PDF"));

        File proof = new File(home.getCacheDir(), "receipt.pdf");
        Files.write(proof.toPath(), "%PDF-1.4 receipt".getBytes());
        click(home, R.id.confirmPayFile);
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(proof)));
        assertEquals("Подтверждение платежа получено сервером", dialogMessage());

        click(home, R.id.confirmPayPhoto);
        answerCamera(home, "proof");
        Store.Order order = Store.orders.get(0);
        waitFor(() -> order.payProofs.size() == 2);
    }
}
