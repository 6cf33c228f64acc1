/*
 * Driver home screen. It gives HomeActivity the role "driver" and HomeFragment as the first
 * screen, inflates the driver menu, and maps its items to screens. Fragment items go through
 * changeFragment into the shared container with a back-stack entry. The GPS test opens a separate
 * activity, and any item not handled here falls through to HomeActivity, which handles
 * notifications and settings. It also owns one progress dialog for loading waybills.
 */
package com.jalnoMex.ui.activities.driver;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.jalnoMex.R;
import com.jalnoMex.ui.activities.HomeActivity;

/**
 * Домашний экран водителя
 */
public class DriverActivity extends HomeActivity {

    /**
     * At most one dialog exists at a time; the field is null when none is shown.
     */
    private ProgressDialog getWaysProgressDialog;

    @Override
    protected String role() {
        return "driver";
    }

    @Override
    protected Fragment homeFragment() {
        return new HomeFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.driver_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_home:
                // Uses the same tag "HomeFragment" that HomeActivity gives the first screen in
                // onCreate.
                changeFragment(new HomeFragment(), null, "HomeFragment");
                return true;
            case R.id.menu_waybills:
                changeFragment(new WayListFragment(), null, "WayListFragment");
                return true;
            case R.id.menu_landfill:
                changeFragment(new LandfillFragment(), null, "LandfillFragment");
                return true;
            case R.id.menu_map:
                // DriverMapsActivity is passed to changeFragment, so it is a Fragment and is
                // placed in the home container.
                changeFragment(new DriverMapsActivity(), null, "DriverMapsActivity");
                return true;
            case R.id.menu_photo:
                changeFragment(new ImageFragment(), null, "ImageFragment");
                return true;
            case R.id.menu_gps_test:
                startActivity(new Intent(this, testGPS.class));
                return true;
            default:
                // Notifications and settings items are handled by HomeActivity.
                return super.onOptionsItemSelected(item);
        }
    }

    // окно загрузки путевых листов
    public void initGetWaysProgressDialog() {
        // Closes any earlier dialog first, so repeated calls do not leave an old one on screen
        // with no reference to dismiss it.
        dismissGetWaysProgressDialog();
        getWaysProgressDialog = ProgressDialog.show(this, null, getString(R.string.message_get_waybills));
    }

    public void dismissGetWaysProgressDialog() {
        if (getWaysProgressDialog != null) {
            // Clearing the field makes a second call, or a call with no dialog, do nothing.
            getWaysProgressDialog.dismiss();
            getWaysProgressDialog = null;
        }
    }
}
