package com.jalnoMex.ui.activities.user;

import androidx.fragment.app.Fragment;

import com.jalnoMex.ui.activities.HomeActivity;

/**
 * Домашний экран заказчика
 */
public class UserActivity extends HomeActivity {

    @Override
    protected String role() {
        return "user";
    }

    @Override
    protected Fragment homeFragment() {
        return new HomeFragmentUser();
    }
}
