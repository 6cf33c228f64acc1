package com.jalnoMex.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import com.jalnoMex.R;
import com.jalnoMex.TrashApp;
import com.jalnoMex.ui.notifications.NotificationsActivity;
import com.jalnoMex.ui.settings.SettingActivity;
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

    // счётчики неотправленных запросов и непрочитанных уведомлений открытого домашнего экрана
    private static TextView badgeReq, badgeNotif;

    // после отправки запроса из очереди и после уведомления счётчики обновляются
    private final BroadcastReceiver sentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setupBadgeReq();
            setupBadge();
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
        badgeNotif = findViewById(R.id.badge_notif);
        // после перезапуска или регистрации сессии нет: вход с сохранённой учётной записью
        if (NetRequest.Session == null && AccauntData.getLogin(this) != null) {
            updateUsersession();
        }
        IntentFilter sent = new IntentFilter("FBR-REQ");
        sent.addAction("FBR-MES-SENDED");
        sent.addAction("FBR-IMAGE");
        registerReceiver(sentReceiver, sent);
    }

    // счётчики следуют за тем, что изменили другие экраны (например, очистка в настройках)
    @Override
    protected void onResume() {
        super.onResume();
        setupBadgeReq();
        setupBadge();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(sentReceiver);
        if (badgeReq == findViewById(R.id.badge_req)) {
            badgeReq = null;
            badgeNotif = null;
        }
        super.onDestroy();
    }

    // показывает число запросов в очереди; работает и на объекте, созданном через new
    public void setupBadgeReq() {
        show(badgeReq, R.string.unsent_requests, AppUtils.savesCount(TrashApp.getInstance()));
    }

    // показывает число непрочитанных уведомлений; работает и на объекте, созданном через new
    public void setupBadge() {
        show(badgeNotif, R.string.unread_notifications, AppUtils.getPushCnt());
    }

    private static void show(TextView badge, int text, int count) {
        if (badge != null) {
            badge.post(() -> {
                badge.setText(badge.getContext().getString(text, count));
                badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            });
        }
    }

    // меню обоих домашних экранов: уведомления и настройки
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_notifications:
                startActivity(new Intent(this, NotificationsActivity.class));
                return true;
            case R.id.menu_settings:
                startActivity(new Intent(this, SettingActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // открывает экран с аргументами; "назад" вернёт на предыдущий. Экраны вызывают его и из
    // таймеров, когда состояние уже может быть сохранено
    public void changeFragment(Fragment fragment, Bundle args, String tag) {
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.home_container, fragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }

    // повторный вход с сохранённой учётной записью: Сервер выдаёт новую сессию. С главного потока
    // вход идёт раньше запросов экранов, поставленных после него в очередь AsyncTask
    public void updateUsersession() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AsyncTask.SERIAL_EXECUTOR.execute(() -> AccauntData.logIn(this));
        } else {
            AccauntData.logIn(this);
        }
    }
}
