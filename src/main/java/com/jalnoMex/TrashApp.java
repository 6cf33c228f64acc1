package com.jalnoMex;

import android.app.Application;

/**
 * Приложение: даёт доступ к контексту приложения из любого места
 */
public class TrashApp extends Application {

    private static TrashApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static TrashApp getInstance() {
        return instance;
    }
}
