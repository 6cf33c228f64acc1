package com.jalnoMex.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import com.jalnoMex.R;
import com.jalnoMex.TrashApp;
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

    // счётчик неотправленных запросов открытого домашнего экрана
    private static TextView badgeReq;

    // после отправки запроса из очереди счётчик обновляется
    private final BroadcastReceiver sentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setupBadgeReq();
        }
    };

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
        badgeReq = findViewById(R.id.badge_req);
        setupBadgeReq();
        IntentFilter sent = new IntentFilter("FBR-REQ");
        sent.addAction("FBR-MES-SENDED");
        registerReceiver(sentReceiver, sent);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(sentReceiver);
        if (badgeReq == findViewById(R.id.badge_req)) {
            badgeReq = null;
        }
        super.onDestroy();
    }

    // показывает число запросов в очереди; работает и на объекте, созданном через new
    public void setupBadgeReq() {
        final TextView badge = badgeReq;
        if (badge != null) {
            badge.post(() -> {
                int count = AppUtils.savesCount(TrashApp.getInstance());
                badge.setText(badge.getContext().getString(R.string.unsent_requests, count));
                badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            });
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
