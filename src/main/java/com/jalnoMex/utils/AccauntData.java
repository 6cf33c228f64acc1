package com.jalnoMex.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Сохранённая учётная запись: логин и пароль
 */
public class AccauntData {

    private static SharedPreferences account(Context context) {
        return context.getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    public static void saveAuthInfo(Context context, String login, String password) {
        account(context).edit().putString("login", login).putString("password", password).apply();
    }

    // null, если входа не было
    public static String getLogin(Context context) {
        return account(context).getString("login", null);
    }

    public static String getPassword(Context context) {
        return account(context).getString("password", null);
    }

    // последнее событие по объекту
    public static void saveOrderState(Context context, String event) {
        context.getSharedPreferences("trashState", Context.MODE_PRIVATE).edit().putString("last_event", event).apply();
    }
}
