package com.jalnoMex.utils;

import android.content.Context;

import com.jalnoMex.TrashApp;

/**
 * Состояние запуска: первый ли это запуск и роль вошедшего, по сохранённой учётной записи
 */
public class TrashPreference {

    private static final TrashPreference instance = new TrashPreference();
    private Context context;

    public static TrashPreference instance() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean hasContext() {
        return context != null;
    }

    private Context context() {
        return context != null ? context : TrashApp.getInstance();
    }

    // первый запуск - пока нет сохранённого входа
    public boolean isFirstLaunch() {
        return AccauntData.getLogin(context()) == null;
    }

    // "user" или "driver": роль последнего открытого домашнего экрана
    public String getRole() {
        String role = AppUtils.getSharedPreferencesStr(context(), "role");
        return role == null ? "user" : role;
    }
}
