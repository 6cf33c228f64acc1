package com.jalnoMex.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.jalnoMex.TrashApp;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * Общие функции приложения
 */
public class AppUtils {

    // простое окно с сообщением
    public static void displayErrorAlert(String message, Context context) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    // значения ответа Сервера строками; пустой Bundle, если ответа нет
    public static Bundle jsonToBundle(JSONObject json) throws JSONException {
        Bundle bundle = new Bundle();
        if (json == null) {
            return bundle;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            bundle.putString(key, json.getString(key));
        }
        return bundle;
    }

    public static void saveSharedPreferencesStr(String key, String value, Context context) {
        context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getSharedPreferencesStr(Context context, String key) {
        return context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString(key, null);
    }

    public static String GetCopyRight() {
        return "© " + Calendar.getInstance().get(Calendar.YEAR) + " JalnoMex";
    }

    // сеть есть, если устройство подключено и в отладке не выбрано "нет интернета"
    public static boolean isConecctedToInternet() {
        Context context = TrashApp.getInstance().getApplicationContext();
        if (new TinyDB(context).getBoolean("internetConnection", false)) {
            return false;
        }
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // сегодняшняя дата, "dd.MM.yyyy"
    public static String currentDate() {
        return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date());
    }
}
