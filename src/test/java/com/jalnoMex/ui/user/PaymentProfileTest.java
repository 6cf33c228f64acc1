package com.jalnoMex.ui.user;

import static com.jalnoMex.ui.user.NewOrderTest.customerHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Spinner;

import com.jalnoMex.AppTestCase;
import com.jalnoMex.R;
import com.jalnoMex.ui.activities.user.PaymentActivity;
import com.jalnoMex.ui.activities.user.ProfileActivity;
import com.jalnoMex.ui.activities.user.UserActivity;
import com.jalnoMex.utils.AppUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

/** Jobs 20 and 21: payment (billing: the stand-in answers unpaid) and the profile. */
public class PaymentProfileTest extends AppTestCase {

    @Test
    public void paymentListsTypesAndBalanceAndItsLinkReturnsUnpaid() throws Exception {
        UserActivity home = customerHome();
        shadowOf(home).clickMenuItem(R.id.menu_payment);
        PaymentActivity payment = (PaymentActivity) follow(home);
        Spinner types = payment.findViewById(R.id.spinner);
        waitFor(() -> types.getAdapter() != null && types.getAdapter().getCount() == 3
                && text(payment, R.id.my_balance_text_view).contains("0.00"));
        assertEquals("Банковская карта", types.getAdapter().getItem(0));

        type(payment, R.id.sum_edit_text, "250");
        click(payment, R.id.start_pay_button);
        waitFor(() -> shadowOf(payment).peekNextStartedActivity() != null);
        URL link = new URL(shadowOf(payment).getNextStartedActivity().getDataString());
        HttpURLConnection page = (HttpURLConnection) link.openConnection();
        page.setInstanceFollowRedirects(false);
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        PaymentActivity result = start(PaymentActivity.class, back);
        assertEquals("Ошибка платежа!", text(result, R.id.result_title));
        waitFor(() -> text(result, R.id.my_balance_text_view).equals("0.00"));
        click(result, R.id.close_button);
        assertTrue(result.isFinishing());

        // an invoice goes to the INN given; the service's refusal shows
        shadowOf(home).clickMenuItem(R.id.menu_payment);
        PaymentActivity invoice = (PaymentActivity) follow(home);
        Spinner invoiceTypes = invoice.findViewById(R.id.spinner);
        waitFor(() -> invoiceTypes.getAdapter() != null && invoiceTypes.getAdapter().getCount() == 3);
        invoiceTypes.setSelection(2);
        type(invoice, R.id.sum_edit_text, "250");
        type(invoice, R.id.inn_edit, "123");
        click(invoice, R.id.start_pay_button);
        waitFor(() -> "Неверный ИНН".equals(ShadowToast.getTextOfLatestToast()));
        type(invoice, R.id.inn_edit, "7701234567");
        click(invoice, R.id.start_pay_button);
        waitFor(() -> shadowOf(invoice).peekNextStartedActivity() != null);
        assertTrue(shadowOf(invoice).getNextStartedActivity().getDataString().startsWith("https://payments.example/pay/"));
    }

    @Test
    public void profileShowsAndSavesItsFields() {
        UserActivity home = customerHome();
        AppUtils.saveSharedPreferencesStr("phone", "+79990000001", home);
        shadowOf(home).clickMenuItem(R.id.menu_profile);
        ProfileActivity profile = (ProfileActivity) follow(home);
        assertEquals("+79990000001", text(profile, R.id.profile_phone));

        click(profile, R.id.profile_edit);
        waitFor(() -> profile.findViewById(R.id.contactLastName) != null);
        type(profile, R.id.contactLastName, "Смирнов");
        type(profile, R.id.contactFirstName, "Олег");
        type(profile, R.id.contactAdress, "Москва, ул. Мира, 12");
        type(profile, R.id.contactEmail, "oleg@example.org");
        click(profile, R.id.profile_valid);
        waitFor(() -> profile.findViewById(R.id.profile_container).getVisibility() == View.GONE);
        assertTrue(text(profile, R.id.profile_fio).startsWith("Смирнов Олег"));
        assertEquals("Москва, ул. Мира, 12", text(profile, R.id.profile_adr));
        assertEquals("oleg@example.org", text(profile, R.id.profile_email));
        assertEquals("oleg@example.org", AppUtils.getSharedPreferencesStr(profile, "email"));
    }
}
