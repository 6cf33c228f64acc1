/*
 * Dumps the current logcat buffer into a timestamped text file in the journal directory and mails
 * it with AppUtils.sendMail.
 */
package com.jalnoMex.utils;

import android.content.Context;
import android.util.Log;

import com.jalnoMex.TrashApp;

import java.io.File;
import java.io.IOException;

/**
 * Отправка журнала работы приложения (logcat) письмом, как отправляется журнал дня
 */
public class LogsSender {

    public static void sendLogs() {
        Context context = TrashApp.getInstance().getApplicationContext();
        File log = new File(AppUtils.getJournalDirectory(context), "log_" + AppUtils.currentDateTimeForName() + ".txt");
        try {
            // The -d flag makes logcat dump and exit, and waitFor blocks until it ends, so the
            // file is complete before the mail. If the command fails, the mail is still sent.
            Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-f", log.getPath()}).waitFor();
        } catch (IOException | InterruptedException e) {
            Log.e("LogsSender", "logcat", e);
        }
        AppUtils.sendMail(context, log, "Журнал приложения");
    }
}
