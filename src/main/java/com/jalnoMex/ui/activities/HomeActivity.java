package com.jalnoMex.ui.activities;

import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import com.jalnoMex.R;
import com.jalnoMex.constants.AddressAPI;
import com.jalnoMex.utils.AccauntData;
import com.jalnoMex.utils.AppUtils;
import com.jalnoMex.utils.internet.NetRequest;

/**
 * Общее для домашних экранов заказчика и водителя: экраны роли в R.id.home_container
 */
public abstract class HomeActivity extends AppCompatActivity {

    // роль, которой принадлежит экран: "user" или "driver"
    protected abstract String role();

    // первый экран роли
    protected abstract Fragment homeFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        setContentView(R.layout.home_activity);
        // следующий запуск откроет этот же экран
        AppUtils.saveSharedPreferencesStr("role", role(), this);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.home_container, homeFragment(), "HomeFragment").commit();
        }
    }

    // открывает экран с аргументами; "назад" вернёт на предыдущий
    public void changeFragment(Fragment fragment, Bundle args, String tag) {
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.home_container, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    // повторный вход с сохранённой учётной записью: Сервер выдаёт новую сессию
    public void updateUsersession() {
        String url = AddressAPI.getAccountURL(AccauntData.getLogin(this), AccauntData.getPassword(this));
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(() -> NetRequest.SendRequest(url, "", "")).start();
        } else {
            NetRequest.SendRequest(url, "", "");
        }
    }
}
