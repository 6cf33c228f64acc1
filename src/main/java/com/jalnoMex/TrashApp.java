package com.jalnoMex;

import android.app.Application;

import com.google.firebase.FirebaseApp;

/**
 * Приложение: даёт доступ к контексту приложения из любого места
 */
public class TrashApp extends Application {

    private static TrashApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // настройки проекта Firebase из ресурсов
        FirebaseApp.initializeApp(this);
    }

    public static TrashApp getInstance() {
        return instance;
    }
}
