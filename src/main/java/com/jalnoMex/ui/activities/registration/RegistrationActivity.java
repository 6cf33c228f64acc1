/*
 * Runs the registration flow as one activity whose container shows one fragment at a time,
 * starting with AutorizationScreen in onCreate. Every fragment change goes through changeFragment,
 * so each screen lands on the back stack, and onBackPressed walks that stack before the activity
 * itself closes. Fragments reach the activity through the static instance to show the confirmation
 * and result screens. Storage permissions can be requested on demand, asking only for those not
 * yet granted.
 */
package com.jalnoMex.ui.activities.registration;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jalnoMex.R;

import java.util.ArrayList;

public class RegistrationActivity extends AppCompatActivity {
    private final static int MAIN_PERMISSIONS = 1;
    protected String [] mPermissionsToHave;
    /**
     * Set at the end of onCreate and never cleared, so it holds the most recently created activity
     * and is null until the first onCreate runs.
     */
    private static RegistrationActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        setContentView(R.layout.registration_activity);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Read only by requestRequiredPermissions; nothing is requested during onCreate itself.
        mPermissionsToHave = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

        // The first screen also goes onto the back stack, so the stack count is 1 right after
        // start.
        changeFragment(new AutorizationScreen(), "AutorizationScreen");

        instance = this;
    }

    public static RegistrationActivity instance() {
        return instance;
    }

    public void requestRequiredPermissions() {
        requestPermissionsIfNotGranted(mPermissionsToHave, MAIN_PERMISSIONS);
    }

    public boolean checkPermission(String permission) {
        PackageManager pm = getPackageManager();
        return pm.checkPermission(permission, getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Keeps only the permissions checkPermission reports as not granted. A null array, or all
     * permissions already granted, leaves the list empty, and then no system request or result
     * callback happens.
     */
    private void requestPermissionsIfNotGranted(String[] permissions, int requestCode) {
        ArrayList<String> toRequest = new ArrayList<>();
        if (null != permissions) {
            for (String permission : permissions) {
                if (!checkPermission(permission)) {
                    toRequest.add(permission);
                }
            }
        }

        if (toRequest.size() > 0) {
            ActivityCompat.requestPermissions(this, toRequest.toArray(new String[toRequest.size()]), requestCode);
        }
    }

    /**
     * replace leaves exactly one fragment in registration_container, and the entry is pushed under
     * the given name.
     */
    public void changeFragment(Fragment fragment, String name) {
        getSupportFragmentManager().beginTransaction()
                .addToBackStack(name)
                .replace(R.id.registration_container, fragment)
                .commit();
    }

    public void displayConfirmMobileDialog(Bundle credentials) {
        Fragment fragment = new ConfirmMobileFragment();
        fragment.setArguments(credentials);

        changeFragment(fragment, "ConfirmMobileFragment");
    }

    public void displayRegResultDialog() {
        Fragment fragment = new RegResultFragment();

        changeFragment(fragment, "RegResultFragment");
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        int backStackCount = fm.getBackStackEntryCount();
        // With count 1 only the initial AutorizationScreen remains: it is popped with a toast,
        // leaving an empty container, and the next press (count 0) falls through to default
        // finishing.
        if (backStackCount == 0) {
            super.onBackPressed();
        } else if (backStackCount == 1) {
            Toast.makeText(this, "Нажмите еще раз для выхода", Toast.LENGTH_LONG).show();
            fm.popBackStack();
        } else {
            fm.popBackStack();
        }
    }

}
