/*
 * Shows a launch screen and, half a second after every onStart, opens the next screen, forwarding
 * the incoming intent's extras, action and type. Registration opens on first launch when the
 * resource flag allows it; otherwise the stored role picks the user or driver screen.
 */
package com.jalnoMex.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.jalnoMex.R;
import com.jalnoMex.ui.activities.driver.DriverActivity;
import com.jalnoMex.ui.activities.registration.RegistrationActivity;
import com.jalnoMex.ui.activities.user.UserActivity;
import com.jalnoMex.utils.TrashPreference;

/**
 * Стартовая активити: при первом запуске открывает регистрацию, иначе активити согласно роли.
 */
public class LauncherActivity extends AppCompatActivity {

    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Night mode is forced off for the whole app.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        setContentView(R.layout.launch_screen);
        // TrashPreference needs a context before onAppReady reads the first-launch flag and role.
        TrashPreference.instance().setContext(this);
        mHandler = new Handler();


    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so each return to this activity schedules another launch.
        onAppReady();
    }

    private void onAppReady() {
        final Class mainActivity;

        if (getResources().getBoolean(R.bool.display_account_assistant_at_first_start) && TrashPreference.instance().isFirstLaunch()) {
            mainActivity = RegistrationActivity.class;
        } else {
            // Any role other than "user" opens the driver screen.
            mainActivity = TrashPreference.instance().getRole().equals("user") ? UserActivity.class : DriverActivity.class;
        }

        // The target screen starts 500 ms later; this activity is not finished here.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(LauncherActivity.this, mainActivity);
                if (getIntent() != null && getIntent().getExtras() != null) {
                    intent.putExtras(getIntent().getExtras());
                }
                intent.setAction(getIntent().getAction());
                intent.setType(getIntent().getType());
                startActivity(intent);
            }
        }, 500);
    }
}
