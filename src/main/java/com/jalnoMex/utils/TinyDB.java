/*
 * Thin wrapper over the app's default SharedPreferences. Each getter returns a fixed default for a
 * missing key: 0 for ints, an empty string for strings, and the caller's value for booleans. Each
 * setter saves asynchronously with apply.
 */
package com.jalnoMex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Хранилище настроек приложения (SharedPreferences)
 */
public class TinyDB {

    private final SharedPreferences preferences;

    public TinyDB(Context context) {
        // Going through the application context keeps no activity referenced, and every instance
        // reads the same default preferences file.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    // пустая строка, если значения нет
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void clear() {
        // Removes every key, so later reads return the defaults above.
        preferences.edit().clear().apply();
    }
}
