/*
 * Checks the settings screens opened from a home's menu and what they change in the rest of the
 * app. settings opens SettingActivity through the menu and follow, waits for its preference list
 * and can open one key's screen; shown reads whichever fragment fills the settings container. The
 * tests cover which screens each role sees, and debugging, GPS and camera options taking effect on
 * the network, location and photo jobs. They also cover the cleanup screen's counts and deletions,
 * with the home's badge catching up afterwards, mailing a day's journal, and logging out.
 */
package com.jalnoMex.ui.settings;

import static com.jalnoMex.ui.driver.DriverDayTest.driverHome;
import static com.jalnoMex.ui.user.NewOrderTest.customerHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.MediaStore;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.test.platform.app.InstrumentationRegistry;

import com.jalnoMex.AppTestCase;
import com.jalnoMex.R;
import com.jalnoMex.ui.activities.registration.RegistrationActivity;
import com.jalnoMex.ui.activities.user.NewOrderFragment;
import com.jalnoMex.ui.activities.user.UserActivity;
import com.jalnoMex.utils.AccauntData;
import com.jalnoMex.utils.AppUtils;
import com.jalnoMex.utils.GetLocation;
import com.jalnoMex.utils.TrashPreference;
import com.jalnoMex.utils.internet.NetRequest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Job 25: settings, their effect on the jobs, cleanup, the journal and logout. */
public class SettingsTest extends AppTestCase {

    /**
     * Changes as keys are opened, so callers read it again after each wait.
     */
    static Fragment shown(SettingActivity settings) {
        return settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    /** Opens the settings from a home, then the screen behind the given key of the list. */
    static SettingActivity settings(Activity home, String key) {
        shadowOf(home).clickMenuItem(R.id.menu_settings);
        SettingActivity settings = (SettingActivity) follow(home);
        waitFor(() -> shown(settings) instanceof SettingsFragment);
        // A null key stops at the list itself, as the customer check needs.
        if (key != null) {
            Fragment list = shown(settings);
            ((PreferenceFragmentCompat) list).findPreference(key).performClick();
            // Compared by identity: the wait ends when any other fragment has replaced the list.
            waitFor(() -> shown(settings) != list);
        }
        return settings;
    }

    @Test
    public void everySettingScreenOpensAndDriverOnlyOnesHideFromTheCustomer() {
        Activity driver = driverHome();
        // Each key opens a new SettingActivity from the same driver home, and its screen must have
        // a view.
        for (String key : new String[]{"gpsOptions", "interfaceOpt", "camerasettings", "clearOlds", "sendingJournal", "debugging", "feedback"}) {
            assertTrue(key, shown(settings(driver, key)).getView() != null);
        }
        // For the customer, "list" and "journal_category1" exist in the list but are hidden.
        PreferenceFragmentCompat customers = (PreferenceFragmentCompat) shown(settings(customerHome(), null));
        assertFalse(customers.findPreference("list").isVisible());
        assertFalse(customers.findPreference("journal_category1").isVisible());
    }

    @Test
    public void optionsChangeWhatTheirJobsDo() {
        UserActivity home = customerHome();
        // While the debugging checkbox is on, a request returns "Сеть недоступна"; the second
        // click turns it off again for the rest of the test.
        click(settings(home, "debugging"), R.id.chkbxDisableInternetConn);
        assertEquals("Сеть недоступна", NetRequest.SendRequest("https://service.example/api", "", "").getMessage());
        click(settings(home, "debugging"), R.id.chkbxDisableInternetConn);

        // With the only-GPS option set, the test expects startLocation to leave one request on the
        // network provider.
        click(settings(home, "gpsOptions"), R.id.chkbxOnlyGPS);
        GetLocation location = new GetLocation(home);
        location.startLocation();
        assertEquals(1, shadowOf(home.getSystemService(LocationManager.class)).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());

        // With the standard camera chosen, the new order's photo button starts the system
        // ACTION_IMAGE_CAPTURE intent.
        click(settings(home, "camerasettings"), R.id.standartCam);
        shadowOf(home).clickMenuItem(R.id.menu_new_order);
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.home_container) instanceof NewOrderFragment);
        click(home, R.id.addPhoto);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(home).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void cleanupShowsCountsAndEmptiesTheQueuePicturesAndWaybills() throws Exception {
        // A request is queued before the home starts, so the home's unsent badge becomes visible
        // once it counts the queue.
        AppUtils.saveToSeparateFile(RuntimeEnvironment.getApplication(), "@~{}", "queued");
        Activity driver = driverHome();
        View unsent = driver.findViewById(R.id.badge_req);
        waitFor(() -> unsent.getVisibility() == View.VISIBLE);
        // One picture in the Photo storage and one waybill file make each cleanup count 1, along
        // with the queued request.
        File photo = new File(AppUtils.getStorageDirectory(driver, "Photo"), "a.jpg");
        Files.write(photo.toPath(), new byte[]{1});
        File oldWay = new File(AppUtils.getWayBillDirectory(driver), "01.01.2026_wayBill.json");
        Files.write(oldWay.toPath(), "{}".getBytes());
        SettingActivity settings = settings(driver, "clearOlds");
        PreferenceFragmentCompat clear = (PreferenceFragmentCompat) shown(settings);
        assertEquals("1", clear.findPreference("del_saves").getSummary());
        assertEquals("1", clear.findPreference("del_pics").getSummary());
        assertEquals("1", clear.findPreference("del_old_ways").getSummary());
        // Each delete key empties its kind, and its summary drops from 1 to 0 right after the
        // click.
        for (String key : new String[]{"del_saves", "del_pics", "del_old_ways"}) {
            clear.findPreference(key).performClick();
            assertEquals(key, "0", clear.findPreference(key).getSummary());
        }
        assertFalse(photo.exists() || oldWay.exists());
        // Deleting the current waybill leaves nothing to load for the current date.
        clear.findPreference("del_current_way").performClick();
        assertNull(AppUtils.loadJSONFromFile(driver, AppUtils.currentDate()));
        // back on the home, its counter follows the cleanup
        settings.finish();
        // Pausing and resuming the driver's home runs its onResume, which counts the queue again;
        // with 0 left, the badge goes from visible to gone.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(driver);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(driver);
        waitFor(() -> unsent.getVisibility() == View.GONE);
    }

    @Test
    public void journalOfADayIsMailedAndAMissingOneIsNotFound() {
        Activity driver = driverHome();
        // With a journal entry saved, sending starts a chooser whose wrapped mail intent carries
        // the file as EXTRA_STREAM.
        AppUtils.saveJournalFile(driver, "{\"event\":\"0\"}");
        SettingActivity settings = settings(driver, "sendingJournal");
        click(settings, R.id.buttonSendJrnl);
        assertEquals("Журнал отправлен", ShadowToast.getTextOfLatestToast());
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.hasExtra(Intent.EXTRA_STREAM));

        click(settings, R.id.selection_date_edittext);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // For a day picked with no journal, the same button only shows the not-found toast.
        picker.updateDate(2025, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !picker.isShowing());
        click(settings, R.id.buttonSendJrnl);
        assertEquals("Журнал не найден", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutReturnsToLoginAndARestartOpensRegistration() {
        Activity home = customerHome();
        SettingActivity settings = settings(home, "feedback");
        ((PreferenceFragmentCompat) shown(settings)).findPreference("del_acc").performClick();
        assertTrue(follow(settings) instanceof RegistrationActivity);
        assertNull(AccauntData.getLogin(home));
        assertTrue(TrashPreference.instance().isFirstLaunch());
        waitFor(() -> NetRequest.Session == null);
    }
}
