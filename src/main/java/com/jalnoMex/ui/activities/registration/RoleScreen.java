/*
 * Locks night mode off, inflates first_screen and routes both role buttons to one shared handler.
 */
package com.jalnoMex.ui.activities.registration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.jalnoMex.R;
import com.jalnoMex.ui.activities.driver.DriverActivity;
import com.jalnoMex.ui.activities.user.UserActivity;

/**
 * Role picker: R.id.role_user opens UserActivity, R.id.role_driver opens DriverActivity.
 */
public class RoleScreen extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        setContentView(R.layout.first_screen);

        final Button roleUser = findViewById(R.id.role_user);
        Button roleCarier = findViewById(R.id.role_driver);

        // Both buttons share onClick, which tells them apart by view id.
        roleUser.setOnClickListener(this::onClick);
        roleCarier.setOnClickListener(this::onClick);
    }

    public void onClick(View v) {
        // Ids matching neither case do nothing. The activity is not finished after startActivity,
        // so back returns to this picker.
        switch(v.getId()) {
            case R.id.role_user:
                startActivity(new Intent(this, UserActivity.class));
                break;
            case R.id.role_driver:
                startActivity(new Intent(this, DriverActivity.class));
        }
    }
}
