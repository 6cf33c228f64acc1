/*
 * Hosts the settings screens. It forces day mode, locks the screen to portrait and places
 * SettingsFragment in R.id.settings_container, the container that every settings fragment replaces
 * into.
 */
package com.jalnoMex.ui.settings;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import com.jalnoMex.R;

public class SettingActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        setContentView(R.layout.setting_activity);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // a recreated screen keeps the settings screen it restored
        if (savedInstanceState == null)
            changeFragment(new SettingsFragment());
    }

    /**
     * Replaces without adding to the back stack, so Back does not return to the fragment that was
     * replaced.
     */
    public void changeFragment(Fragment f) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings_container, f)
                .commit();
    }
}
