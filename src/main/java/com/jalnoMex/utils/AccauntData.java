/*
 * Keeps the login and password in the private "account" preferences and uses them to log in again:
 * logIn sends them to the account URL through NetRequest. getLogin returns null until saveAuthInfo
 * has stored a value, and HomeActivity and the send queue treat that null as "no account". It also
 * records the last object event in the separate "trashState" preferences.
 */
package com.jalnoMex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnoMex.constants.AddressAPI;
import com.jalnoMex.utils.internet.NetRequest;
import com.jalnoMex.utils.internet.ResultRequest;

/**
 * Сохранённая учётная запись: логин и пароль
 */
public class AccauntData {

    private static SharedPreferences account(Context context) {
        return context.getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    public static void saveAuthInfo(Context context, String login, String password) {
        // Storing null through putString removes the key, which is how Logout makes getLogin
        // return null again.
        account(context).edit().putString("login", login).putString("password", password).apply();
    }

    // null, если входа не было
    public static String getLogin(Context context) {
        return account(context).getString("login", null);
    }

    public static String getPassword(Context context) {
        return account(context).getString("password", null);
    }

    // вход с сохранённой учётной записью: Сервер выдаёт новую сессию
    public static ResultRequest logIn(Context context) {
        // Makes a network request and returns only when it finishes, so callers such as
        // HomeActivity and the send queue run it off the main thread.
        return NetRequest.SendRequest(AddressAPI.getAccountURL(), "", AddressAPI.getAccountParams(getLogin(context), getPassword(context)));
    }

    // последнее событие по объекту
    public static void saveOrderState(Context context, String event) {
        context.getSharedPreferences("trashState", Context.MODE_PRIVATE).edit().putString("last_event", event).apply();
    }
}
