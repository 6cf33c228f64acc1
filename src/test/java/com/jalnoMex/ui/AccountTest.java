/*
 * Drives the account screens end to end under Robolectric against the Backend server and its Store
 * records. Tests start the app through launch, type into and click the registration, log-in,
 * password reminder, about and role screens, and check which activity or fragment comes next.
 * logIn and registrationForm both build on launch, so a test that calls them twice goes through
 * the launcher each time. The home and each new fragment appear only after the server answers, so
 * every such check waits first. Where a step must fail, the Backend is stopped inside try and
 * restarted in finally, so later steps and tests meet a running server.
 */
package com.jalnoMex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.jalnoMex.AppTestCase;
import com.jalnoMex.R;
import com.jalnoMex.ui.activities.AboutActivity;
import com.jalnoMex.ui.activities.LauncherActivity;
import com.jalnoMex.ui.activities.driver.DriverActivity;
import com.jalnoMex.ui.activities.registration.ConfirmMobileFragment;
import com.jalnoMex.ui.activities.registration.FogetPasswordConfirmationFragment;
import com.jalnoMex.ui.activities.registration.FogetPasswordResultFragment;
import com.jalnoMex.ui.activities.registration.RegResultFragment;
import com.jalnoMex.ui.activities.registration.RegistrationActivity;
import com.jalnoMex.ui.activities.registration.RoleScreen;
import com.jalnoMex.ui.activities.user.UserActivity;
import com.jalnoMex.utils.AccauntData;

import org.junit.Test;

import java.time.Duration;

import stub.Backend;
import stub.Store;

/** Jobs 1 to 6: start, log in, registration, password reminder, about and role screens. */
public class AccountTest extends AppTestCase {

    /**
     * Starts the launcher with a MAIN intent and runs main-looper tasks due within the next 500
     * ms. It then returns what follow gives for the launcher, which the tests treat as the screen
     * it led to: registration on a first start, a role home once an account is remembered.
     */
    private static Activity launch() {
        LauncherActivity launcher = start(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return follow(launcher);
    }

    /**
     * Returns the fragment now attached to the given container, or null while none is. The
     * registration tests poll it inside waitFor until a fragment change has landed.
     */
    private static Fragment shown(FragmentActivity activity, int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    /**
     * Each call starts the app afresh through launch, so a second call in one test fills a new
     * registration screen. The caller checks what the click produced.
     */
    private static Activity logIn(String login, String password) {
        Activity registration = launch();
        type(registration, R.id.editTextLogin, login);
        type(registration, R.id.editTextPassword, password);
        click(registration, R.id.loginButton);
        return registration;
    }

    @Test
    public void firstStartOpensRegistrationAndALogInOpensTheRoleHomeOnTheNextStart() throws Exception {
        // The Store account 50505 with password 12345 logs in from the first-start registration
        // screen.
        Activity registration = logIn("50505", "12345");
        assertTrue(registration instanceof RegistrationActivity);
        // The home is started only after the server answers, so the test waits for a started
        // activity before following it.
        waitFor(() -> shadowOf(registration).peekNextStartedActivity() != null);
        assertTrue(follow(registration) instanceof DriverActivity);
        // A second launch goes straight to the driver home, so the log-in is remembered across
        // starts.
        assertTrue(launch() instanceof DriverActivity);
        // the start screen stays out of the history: Back on the home leaves the app
        ActivityInfo launcher = registration.getPackageManager().getActivityInfo(new ComponentName(registration, LauncherActivity.class), 0);
        assertTrue((launcher.flags & ActivityInfo.FLAG_NO_HISTORY) != 0);
    }

    @Test
    public void demoLogInOpensTheCustomerHome() {
        Activity registration = launch();
        // The demo button is pressed without typing any credentials. The second launch shows the
        // customer home is kept as the start screen.
        click(registration, R.id.demoButton);
        waitFor(() -> shadowOf(registration).peekNextStartedActivity() != null);
        assertTrue(follow(registration) instanceof UserActivity);
        assertTrue(launch() instanceof UserActivity);
    }

    @Test
    public void logInChecksItsFieldsAndShowsTheServersRefusal() {
        // An empty password is answered with the app's own enter_auth_info string, while a wrong
        // one is answered with the server's refusal text, so the two paths are told apart.
        Activity registration = logIn("50505", "");
        assertEquals(registration.getString(R.string.enter_auth_info), dialogMessage());
        logIn("50505", "wrong");
        assertEquals("Неверный логин или пароль", dialogMessage());
    }

    /** The field loses the focus, as when the user goes on to the next one. */
    private static void leave(Activity activity, int id) {
        View field = activity.findViewById(id);
        // Calls the listener directly with hasFocus false. Precondition: the field must have a
        // focus listener, or this line throws NullPointerException.
        field.getOnFocusChangeListener().onFocusChange(field, false);
    }

    /**
     * Fills the sign-up form with a fixed name and e-mail and the given phone, then submits. The
     * caller checks whether a confirmation step or an error dialog follows.
     */
    private static RegistrationActivity registrationForm(String phone) {
        RegistrationActivity registration = (RegistrationActivity) launch();
        click(registration, R.id.regButton);
        type(registration, R.id.editTextLastName, "Сидоров");
        type(registration, R.id.editTextName, "Иван");
        type(registration, R.id.editTextPhone, phone);
        // Leaving the phone field runs its focus handler before the e-mail is typed. The later
        // check expects 9161234567 to be stored as +79161234567.
        leave(registration, R.id.editTextPhone);
        type(registration, R.id.editTextEmail, "ivan@example.org");
        click(registration, R.id.signup_button);
        return registration;
    }

    @Test
    public void registrationConfirmsThePhoneAndShowsTheNewAccount() throws Exception {
        RegistrationActivity registration = registrationForm("9161234567");
        waitFor(() -> shown(registration, R.id.registration_container) instanceof ConfirmMobileFragment);
        // The server keeps the typed ten digits with the +7 prefix, still unconfirmed until the
        // code comes back.
        Store.Account account = Store.byMobile("+79161234567");
        assertTrue(!account.mobileConfirmed);
        type(registration, R.id.edit_code, smsCode(account.login));
        // With the Backend stopped, the first send must show the server-unavailable message.
        // finally restarts the server even if that assertion fails.
        Backend.stop();
        try {
            click(registration, R.id.code_send_button);
            assertEquals("К сожалению, сервер временно недоступен. Попробуйте повторить действие чуть позже.", dialogMessage());
        } finally {
            Backend.start();
        }
        // Resending the same typed code after the restart confirms the phone.
        click(registration, R.id.code_send_button);
        waitFor(() -> shown(registration, R.id.registration_container) instanceof RegResultFragment);
        assertTrue(account.mobileConfirmed);
        // The result screen shows the account's password, and AccauntData holds the new login on
        // the device.
        assertTrue(text(registration, R.id.long_data_text_view).contains(account.password));
        assertEquals(account.login, AccauntData.getLogin(registration));
        click(registration, R.id.start_pay_button);
        assertTrue(follow(registration) instanceof UserActivity);
        // The server's session becomes the new account's only after the customer home has signed
        // in, hence the wait.
        waitFor(() -> account.login.equals(sessionLogin()));
    }

    @Test
    public void registrationRefusesAShortPhoneAndARegisteredOne() {
        // Eight digits fail the format check. 9990000001 already belongs to a Store account, so
        // the server refuses it.
        registrationForm("91612345");
        assertEquals("Неверный формат номера телефона", dialogMessage());
        registrationForm("9990000001");
        assertTrue(dialogMessage().contains("уже зарегистрирован"));
    }

    @Test
    public void forgottenPasswordIsShownAfterThePhoneCodeAndLogsIn() {
        RegistrationActivity registration = (RegistrationActivity) launch();
        click(registration, R.id.foget_pass_button);
        // 9990000009 belongs to no account, so the reply is shown and the reminder form stays.
        type(registration, R.id.f_p_phone, "9990000009");
        click(registration, R.id.f_p_button);
        assertEquals("Номер телефона не зарегистрирован", dialogMessage());
        // 9990000002 is the phone of account 50505, whose code and password 12345 the later steps
        // use.
        type(registration, R.id.f_p_phone, "9990000002");
        click(registration, R.id.f_p_button);
        waitFor(() -> shown(registration, R.id.registration_container) instanceof FogetPasswordConfirmationFragment);
        type(registration, R.id.f_p_code, smsCode("50505"));
        click(registration, R.id.f_p_conf_button);
        waitFor(() -> shown(registration, R.id.registration_container) instanceof FogetPasswordResultFragment);
        // The result screen reveals password 12345. Confirming it logs in and opens the driver
        // home.
        assertTrue(text(registration, R.id.f_p_res_text).contains("12345"));
        click(registration, R.id.remember_success);
        waitFor(() -> shadowOf(registration).peekNextStartedActivity() != null);
        assertTrue(follow(registration) instanceof DriverActivity);
    }

    @Test
    public void aboutShowsBuildVersionAndCopyright() {
        AboutActivity about = start(AboutActivity.class, null);
        // The labels are compared in full, prefixes included, so any change to their wording or to
        // the build and version numbers breaks this test.
        assertEquals("Сборка: 70", text(about, R.id.text_build_version));
        assertEquals("Версия: 1.0", text(about, R.id.text_code_version));
        assertTrue(text(about, R.id.copyright_label).startsWith("©"));
    }

    @Test
    public void roleScreenOpensTheHomeOfTheRoleChosen() {
        RoleScreen roles = start(RoleScreen.class, null);
        click(roles, R.id.role_user);
        // getNextStartedActivity removes the intent it returns, so the second check sees only the
        // start caused by the second click.
        assertEquals(UserActivity.class.getName(), shadowOf(roles).getNextStartedActivity().getComponent().getClassName());
        click(roles, R.id.role_driver);
        assertEquals(DriverActivity.class.getName(), shadowOf(roles).getNextStartedActivity().getComponent().getClassName());
    }
}
