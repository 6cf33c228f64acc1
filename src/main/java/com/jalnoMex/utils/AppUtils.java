/*
 * Shared helpers, mostly for files in the app's internal and external storage. Driver waybills are
 * JSON files named by date, and setLastEvent updates an object's "last_event" inside them.
 * Requests waiting for the Server are files in "saves", each paired by name with an attempt
 * counter in "sending". getLoopMessage drains that queue on one background thread, posting each
 * request to the role's API address and deleting it once the Server accepts it.
 * reSaveWayBillWithNewWayAndSync reapplies the events still in the queue onto a newly received
 * waybill. Notifications, journals and images also live in app folders, and TinyDB holds the
 * unread count and the chosen waybill number.
 */
package com.jalnoMex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.firebase.iid.FirebaseInstanceId;
import com.jalnoMex.TrashApp;
import com.jalnoMex.constants.AddressAPI;
import com.jalnoMex.ui.activities.registration.RegistrationActivity;
import com.jalnoMex.utils.internet.MultipartUtility;
import com.jalnoMex.utils.internet.NetRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Общие функции приложения
 */
public class AppUtils {

    // короткое сообщение в указанном месте экрана
    public static void customToast(Context context, String text, int gravity) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    // простое окно с сообщением
    public static void displayErrorAlert(String message, Context context) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    // значения ответа Сервера строками; пустой Bundle, если ответа нет
    public static Bundle jsonToBundle(JSONObject json) throws JSONException {
        // A null answer yields an empty Bundle rather than an exception.
        Bundle bundle = new Bundle();
        if (json == null) {
            return bundle;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Every value is read with getString, so numbers come back as text (5 becomes "5") and
            // nested objects become their JSON text.
            bundle.putString(key, json.getString(key));
        }
        return bundle;
    }

    public static void saveSharedPreferencesStr(String key, String value, Context context) {
        // Shares the "userInfo" file with getSharedPreferencesStr; HomeActivity stores the current
        // role here.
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
        // A true "internetConnection" flag in TinyDB forces offline mode, whatever the real
        // network state.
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

    // дата и время события, "yyyy-MM-dd HH:mm:ss"
    public static String currentDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    // отметка времени для имени файла
    public static String currentDateTimeForName() {
        return new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.getDefault()).format(new Date());
    }

    // папка приложения с файлами, создаётся при первом обращении
    private static File directory(File parent, String name) {
        // mkdirs does nothing if the folder already exists, so every caller can use this freely
        // and always gets the path back.
        File dir = new File(parent, name);
        dir.mkdirs();
        return dir;
    }

    public static String getStorageDirectory(Context context, String folder) {
        return directory(context.getExternalFilesDir(null), folder).getPath();
    }

    // очередь запросов к Серверу
    public static String getSavesDirectory(Context context) {
        return directory(context.getFilesDir(), "saves").getPath();
    }

    private static File sendingDirectory(Context context) {
        return directory(context.getFilesDir(), "sending");
    }

    private static File waybillFile(Context context, String date) {
        // The name is the date followed by "_wayBill.json", so it starts with the date, which is
        // what files(dir, false) relies on to tell today's file apart.
        return new File(directory(context.getFilesDir(), "waybills"), date + "_wayBill.json");
    }

    // папка, куда скачивается путевой лист из резервного хранилища
    public static String getWayBillDirectory(Context context) {
        // An empty date still gives a file inside the "waybills" folder, so its parent is that
        // folder, already created by directory.
        return waybillFile(context, "").getParent();
    }

    public static String getJournalDirectory(Context context) {
        return getStorageDirectory(context, "journal");
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    // файл заменяется целиком, так что читающий в другом потоке не увидит его недописанным
    private static void write(File file, String text) {
        try {
            // The temporary file is created two levels up, in the parent of the target's folder.
            // This keeps it out of folder listings such as the queue while leaving it on the same
            // file system, which ATOMIC_MOVE needs.
            File temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile().getParentFile());
            Files.write(temp.toPath(), text.getBytes(StandardCharsets.UTF_8));
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            Log.e("AppUtils", file.getPath(), e);
        }
    }

    // путевой лист на дату; null, если его нет
    public static JSONObject loadJSONFromFile(Context context, String date) throws JSONException {
        File file = waybillFile(context, date);
        try {
            // A missing file gives null; a file that is not valid JSON throws JSONException to the
            // caller.
            return file.exists() ? new JSONObject(read(file)) : null;
        } catch (IOException e) {
            Log.e("AppUtils", file.getPath(), e);
            return null;
        }
    }

    /**
     * Сохраняет новый путевой лист на дату. Состояния объектов, события которых ещё в очереди,
     * остаются такими, какими их сделали эти события.
     */
    public static String reSaveWayBillWithNewWayAndSync(Context context, JSONObject wayBill, String date) throws JSONException {
        int pending = 0;
        // Only today's waybill is patched from the queue; for any other date the loop runs over
        // nothing. Because the queue is sorted by name, when several queued events touch one
        // object, the one with the greatest file name is applied last and wins.
        for (File file : date.equals(currentDate()) ? queue(context) : new File[0]) {
            try {
                // Element 2 is the params JSON after '~'. Requests without "id" are skipped; one
                // with "id" but no "event" throws and is logged below.
                JSONObject params = new JSONObject(queued(file)[2]);
                if (params.has("id") && setLastEvent(wayBill, params.getString("id"), params.getString("event"))) {
                    pending++;
                }
            } catch (IOException | JSONException e) {
                // A broken entry is logged and skipped, so it does not stop the waybill from being
                // saved.
                Log.e("AppUtils", file.getPath(), e);
            }
        }
        write(waybillFile(context, date), wayBill.toString());
        // Counts matched events, not distinct objects. For example, three queued events of which
        // two match objects give "Неотправленных событий: 2".
        return pending == 0 ? "" : "Неотправленных событий: " + pending;
    }

    // дополняет координаты объектов по их адресам и сохраняет путевой лист на сегодня
    public static void reSaveWayBillWithCoordinates(Context context, JSONObject wayBill) throws JSONException, IOException {
        JSONArray waybills = wayBill.getJSONArray("waybill");
        for (int i = 0; i < waybills.length(); i++) {
            JSONArray objects = waybills.getJSONObject(i).getJSONArray("objects");
            for (int j = 0; j < objects.length(); j++) {
                JSONObject object = objects.getJSONObject(j);
                // isNull is true both for a missing key and for a JSON null, so either case
                // triggers a lookup by the object's name.
                if (object.isNull("latitude") || object.isNull("longitude")) {
                    // The Geocoder lookup blocks. An IOException leaves the whole method before
                    // anything is saved.
                    List<Address> addresses = getGeoAddress(context, object.getString("t_obj_name"));
                    if (addresses != null && !addresses.isEmpty()) {
                        // Stored as strings, the same form in which
                        // getStringForNavigatorFromWayBill reads them with getString.
                        object.put("latitude", String.valueOf(addresses.get(0).getLatitude()));
                        object.put("longitude", String.valueOf(addresses.get(0).getLongitude()));
                    }
                }
            }
        }
        // Always saved as today's waybill, with today's queued events reapplied.
        reSaveWayBillWithNewWayAndSync(context, wayBill, currentDate());
    }

    // последнее событие объекта в сегодняшнем путевом листе
    public static void reSaveWayBill(Context context, String event, String id) {
        try {
            JSONObject wayBill = loadJSONFromFile(context, currentDate());
            // The file is rewritten only when some object with this id was found.
            if (wayBill != null && setLastEvent(wayBill, id, event)) {
                write(waybillFile(context, currentDate()), wayBill.toString());
            }
        } catch (JSONException e) {
            Log.e("AppUtils", "reSaveWayBill", e);
        }
    }

    /**
     * Updates every object with this id in all waybills of the file, and returns whether at least
     * one matched.
     */
    private static boolean setLastEvent(JSONObject wayBill, String id, String event) throws JSONException {
        boolean found = false;
        JSONArray waybills = wayBill.getJSONArray("waybill");
        for (int i = 0; i < waybills.length(); i++) {
            JSONArray objects = waybills.getJSONObject(i).getJSONArray("objects");
            for (int j = 0; j < objects.length(); j++) {
                // An object without "id" makes getString throw, which aborts the whole update.
                if (objects.getJSONObject(j).getString("id").equals(id)) {
                    objects.getJSONObject(j).put("last_event", event);
                    found = true;
                }
            }
        }
        return found;
    }

    // номер выбранного путевого листа, "" если не выбран
    public static String getWayBillNum() {
        return new TinyDB(TrashApp.getInstance()).getString("wayBillNum");
    }

    public static void setWayBillNum(String num) {
        new TinyDB(TrashApp.getInstance()).putString("wayBillNum", num);
    }

    public static List<Address> getGeoAddress(Context context, String name) throws IOException {
        // Asks for at most one match. The call blocks and can throw IOException when the geocoding
        // service is unavailable.
        return new Geocoder(context, Locale.getDefault()).getFromLocationName(name, 1);
    }

    // адрес по координатам; null, если его не найти
    public static Address getAdresFromLocation(Context context, double latitude, double longitude) {
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (IOException | IllegalArgumentException e) {
            Log.e("AppUtils", "geocoder", e);
            return null;
        }
    }

    // адрес по координатам строкой; сами координаты, если адреса нет
    public static String getAdresStringFromLocation(Context context, double latitude, double longitude) {
        Address address = getAdresFromLocation(context, latitude, longitude);
        // Falls back to the raw coordinates: 55.7 and 37.6 become "55.7, 37.6".
        return address == null || address.getAddressLine(0) == null ? latitude + ", " + longitude : address.getAddressLine(0);
    }

    // адрес для навигатора к объекту сегодняшнего путевого листа; "" если нет координат
    public static String getStringForNavigatorFromWayBill(Context context, String name, String navigator) {
        try {
            // With no waybill for today, loadJSONFromFile returns null. The resulting
            // NullPointerException is caught below and "" is returned.
            JSONArray waybills = loadJSONFromFile(context, currentDate()).getJSONArray("waybill");
            for (int i = 0; i < waybills.length(); i++) {
                JSONArray objects = waybills.getJSONObject(i).getJSONArray("objects");
                for (int j = 0; j < objects.length(); j++) {
                    JSONObject object = objects.getJSONObject(j);
                    // The first object with this name and both coordinates is used, and later
                    // duplicates are ignored.
                    if (object.getString("t_obj_name").equals(name) && !object.isNull("latitude") && !object.isNull("longitude")) {
                        String lat = object.getString("latitude"), lon = object.getString("longitude");
                        // "Yandex" gets its own route URI. "Google" uses the "q=" form, and any
                        // other navigator value uses the "ll=" form.
                        if (navigator.equals("Yandex")) {
                            return "yandexnavi://build_route_on_map?lat_to=" + lat + "&lon_to=" + lon;
                        }
                        return (navigator.equals("Google") ? "google.navigation:q=" : "google.navigation:ll=") + lat + "," + lon;
                    }
                }
            }
        } catch (JSONException | NullPointerException e) {
            Log.e("AppUtils", "navigator", e);
        }
        return "";
    }

    public static void goToNavigator(Context context, String uri, String navigator) {
        try {
            // NEW_TASK allows starting from a context that is not an activity.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (android.content.ActivityNotFoundException e) {
            displayErrorAlert("Навигатор " + navigator + " не установлен", context);
        }
    }

    // запрос в очередь: "<путь файла>@<имя файла>~<параметры JSON>", "@~<JSON>" без файла
    public static void saveToSeparateFile(Context context, String request, String name) {
        // The file name decides the send order, because queue sorts by name; names from
        // currentDateTimeForName sort in the order they were created.
        write(new File(getSavesDirectory(context), name), request);
    }

    // счётчик попыток отправки запроса из очереди
    public static void saveSendingCntToFiles(Context context, String json, String name) {
        // The counter file has the same name as its request, which links the two; sendQueue
        // deletes both together.
        write(new File(sendingDirectory(context), name), json);
    }

    private static File[] queue(Context context) {
        File[] files = new File(getSavesDirectory(context)).listFiles();
        if (files == null) {
            return new File[0];
        }
        // Sorted so that requests are sent, and replayed onto waybills, in file-name order.
        java.util.Arrays.sort(files);
        return files;
    }

    // путь, имя файла и параметры запроса из очереди
    private static String[] queued(File file) throws IOException {
        String request = read(file);
        // The text is split at the first '@' and the first '~' after it. For example,
        // "@~{"id":"7"}" gives "", "" and {"id":"7"}. Text without '~' throws
        // StringIndexOutOfBoundsException, which sendQueue catches as a RuntimeException.
        int at = request.indexOf('@'), tilde = request.indexOf('~', at);
        return new String[]{request.substring(0, at), request.substring(at + 1, tilde), request.substring(tilde + 1)};
    }

    public static int savesCount(Context context) {
        return queue(context).length;
    }

    /**
     * A single thread runs every drain and every scheduled retry one after another, so two drains
     * never overlap.
     */
    private static final ScheduledExecutorService sender = Executors.newSingleThreadScheduledExecutor();
    // роли, для которых уже назначена повторная отправка
    private static final Set<String> retrying = ConcurrentHashMap.newKeySet();

    /**
     * Отправляет запросы из очереди на Сервер роли ("/driver", "/customer") в фоне: отправленный
     * удаляется, неотправленный остаётся, счётчик его попыток растёт, и через 5 секунд очередь
     * отправляется снова.
     */
    public static void getLoopMessage(String role) {
        // Returns at once; the sending happens later on the sender thread.
        sender.execute(() -> sendQueue(role));
    }

    private static void sendQueue(String role) {
        final Context context = TrashApp.getInstance().getApplicationContext();
        // When offline, nothing is sent, but the retry below is still scheduled while the queue is
        // not empty. Sending therefore resumes within about 5 seconds of the network coming back.
        if (isConecctedToInternet()) {
            if (NetRequest.Session == null && AccauntData.getLogin(context) != null) {
                // Logs in again before the loop so the requests go out with a session; the result
                // of the login is not checked here.
                AccauntData.logIn(context);
            }
            for (File file : queue(context)) {
                // The attempt counter for this request, found by the same file name.
                File counter = new File(sendingDirectory(context), file.getName());
                try {
                    String[] request = queued(file);
                    JSONObject params = new JSONObject(request[2]);
                    MultipartUtility multipart = new MultipartUtility(AddressAPI.URL_API + role, "UTF-8");
                    // The whole params JSON is sent as one form field named "params".
                    multipart.addFormField("params", request[2]);
                    File attachment = new File(request[0]);
                    // An empty path means there is no attachment. Otherwise the file part is named
                    // after the file itself.
                    if (!request[0].isEmpty()) {
                        multipart.addFilePart(attachment.getName(), attachment);
                    }
                    // The answer must be JSON with "status" "Ok". Anything else, including a body
                    // that is not JSON, ends in the catch below and counts as a failed attempt.
                    JSONObject answer = new JSONObject(multipart.finish());
                    if ("723".equals(answer.optString("error"))) {
                        // Сервер забыл сессию: следующий круг войдёт снова
                        NetRequest.Session = null;
                    }
                    if (!"Ok".equals(answer.optString("status"))) {
                        throw new IOException("not accepted");
                    }
                    // The request and its counter are deleted only after the Server has accepted
                    // the request.
                    file.delete();
                    counter.delete();
                    // The attachment is removed only when the params carry "delSendedFile" set to
                    // "1".
                    if ("1".equals(params.optString("delSendedFile"))) {
                        attachment.delete();
                    }
                    // Chat messages broadcast "FBR-MES-SENDED" and everything else broadcasts
                    // "FBR-REQ"; HomeActivity listens for both to refresh its badges.
                    Intent sent = new Intent("new_chat_message".equals(params.optString("task")) ? "FBR-MES-SENDED" : "FBR-REQ");
                    context.sendBroadcast(sent.putExtra("action", params.optString("task")));
                } catch (IOException | JSONException | RuntimeException e) {
                    Log.e("AppUtils", "not sent: " + file.getName(), e);
                    try {
                        // The first failure starts a counter at 0 and the next line increments it,
                        // so "cnt" is 1 after one failure, 2 after two, and so on.
                        JSONObject count = counter.exists() ? new JSONObject(read(counter))
                                : new JSONObject().put("name", file.getName()).put("event_uuid", "null").put("cnt", 0);
                        count.put("cnt", count.getInt("cnt") + 1).put("last_sending_time", currentDateTime());
                        write(counter, count.toString());
                    } catch (IOException | JSONException e1) {
                        Log.e("AppUtils", counter.getPath(), e1);
                    }
                }
            }
        }
        // retrying.add returns false when a retry for this role is already pending, so at most one
        // is scheduled per role. The entry is removed just before the retry runs, so that run can
        // schedule the next one.
        if (savesCount(context) > 0 && retrying.add(role)) {
            sender.schedule(() -> {
                retrying.remove(role);
                sendQueue(role);
            }, 5, TimeUnit.SECONDS);
        }
    }

    // строка в журнал дня
    public static void saveJournalFile(Context context, String line) {
        // Opened in append mode, so all lines of a day collect in one file named by the date.
        try (FileWriter writer = new FileWriter(new File(getJournalDirectory(context), currentDate() + ".txt"), true)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            Log.e("AppUtils", "journal", e);
        }
    }

    // письмо с журналом дня во вложении
    public static void sendMailWithJournal(Context context, String date) {
        sendMail(context, new File(getJournalDirectory(context), date + ".txt"), "Журнал " + date);
    }

    // письмо с файлом во вложении, если файл есть
    static void sendMail(Context context, File file, String subject) {
        Intent mail = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, subject);
        if (file.exists()) {
            // The authority must equal the package name plus ".provider". Without the file, the
            // mail is sent with no attachment.
            mail.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        context.startActivity(Intent.createChooser(mail, subject).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static String getUserAgent() {
        return "Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL;
    }

    // во сколько раз уменьшить картинку, чтобы она была не меньше нужного размера
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // Doubles while both halved sides still reach the request. For example, 4000x3000 asked
        // for 1000x1000: 2 gives 2000x1500 and passes, 4 would give 1000x750, whose height is too
        // small, so the result is 2.
        while (options.outHeight / (inSampleSize * 2) >= reqHeight && options.outWidth / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    public static boolean isContains(String value, List<String> list) {
        // A null list, such as a camera with no flash modes, counts as not containing the value.
        return list != null && list.contains(value);
    }

    // уведомления от Сервера, по файлу на уведомление
    public static String getNotifDirectory(Context context) {
        return directory(context.getFilesDir(), "notif").getPath();
    }

    // текст уведомления (JSON); "" если файл не прочитать
    public static String readNotifsFromFile(Context context, String fileName) {
        try {
            return read(new File(getNotifDirectory(context), fileName));
        } catch (IOException e) {
            Log.e("AppUtils", fileName, e);
            return "";
        }
    }

    public static void saveNotifToFileWithName(Context context, String time, String json) {
        // The file is named by the time string plus ".txt", so two notifications with the same
        // time share one file.
        write(new File(getNotifDirectory(context), time + ".txt"), json);
    }

    // число непрочитанных уведомлений
    public static int getPushCnt() {
        return new TinyDB(TrashApp.getInstance()).getInt("notif_cnt");
    }

    public static void decrimentPushCnt() {
        // Clamped so the count never goes below zero.
        new TinyDB(TrashApp.getInstance()).putInt("notif_cnt", Math.max(0, getPushCnt() - 1));
    }

    // файлы папки, кроме файла на сегодня (его имя начинается с сегодняшней даты)
    private static File[] files(File dir, boolean withToday) {
        // Without today, any name starting with today's "dd.MM.yyyy" date is left out, which
        // covers journals "<date>.txt" and waybills "<date>_wayBill.json". listFiles returns null
        // for a missing folder, and that becomes an empty array.
        File[] files = dir.listFiles(file -> withToday || !file.getName().startsWith(currentDate()));
        return files == null ? new File[0] : files;
    }

    private static void delete(File[] files) {
        for (File file : files) {
            if (file.isDirectory()) {
                // Folders are emptied first because File.delete removes only empty folders.
                delete(files(file, true));
            }
            file.delete();
        }
    }

    public static String journalsCount(Context context) {
        return String.valueOf(files(new File(getJournalDirectory(context)), true).length);
    }

    // удаляет журналы прошлых дней
    public static void deleteOldJournals(Context context) {
        delete(files(new File(getJournalDirectory(context)), false));
    }

    public static String savesCountString(Context context) {
        return String.valueOf(savesCount(context));
    }

    // очищает очередь неотправленных запросов
    public static void deleteSaves(Context context) {
        // Clears both the queued requests and their attempt counters.
        delete(queue(context));
        delete(files(sendingDirectory(context), true));
    }

    // папки с фотографиями и видео приложения
    private static File[] pictureDirectories(Context context) {
        // Unlike the other three folders, "PhotoVtor" under the DCIM app folder is not created
        // here; if it is missing, files() simply finds nothing.
        return new File[]{new File(getStorageDirectory(context, "Photo")), new File(getStorageDirectory(context, "img")),
                new File(getStorageDirectory(context, "imgChat")),
                new File(context.getExternalFilesDir(android.os.Environment.DIRECTORY_DCIM), "PhotoVtor")};
    }

    public static String imageCount(Context context) {
        int count = 0;
        for (File dir : pictureDirectories(context)) {
            // Counts the top-level entries of each folder; a subfolder counts as one.
            count += files(dir, true).length;
        }
        return String.valueOf(count);
    }

    public static void deleteImages(Context context) {
        for (File dir : pictureDirectories(context)) {
            delete(files(dir, true));
        }
    }

    // путевые листы прошлых и будущих дней
    public static String oldWaysCount(Context context) {
        // Every waybill except today's is counted, so files for both past and future dates are
        // included.
        return String.valueOf(files(new File(getWayBillDirectory(context)), false).length);
    }

    public static void deleteNotActualWays(Context context) {
        delete(files(new File(getWayBillDirectory(context)), false));
    }

    public static void deleteAlllWays(Context context) {
        delete(files(new File(getWayBillDirectory(context)), true));
    }

    /**
     * Выход: сохранённая учётная запись забывается, токен устройства снимается с Сервера, сессия
     * закрывается, и открывается регистрация
     */
    public static void Logout(Activity activity) {
        // Storing nulls removes both values, so getLogin returns null and no automatic re-login
        // happens.
        AccauntData.saveAuthInfo(activity, null, null);
        // The token lookup is asynchronous, and the unregister request runs on its own thread
        // because it is a network call. The session is cleared after that whether or not the token
        // was obtained.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> new Thread(() -> {
            if (task.isSuccessful()) {
                NetRequest.SendRequest(AddressAPI.SendUnregTokenDevice(task.getResult().getToken(), getUserAgent()), "", "");
            }
            NetRequest.Session = null;
        }).start());
        // NEW_TASK together with CLEAR_TASK removes the current screens, so pressing back does not
        // return to the home screen; registration opens without waiting for the thread above.
        activity.startActivity(new Intent(activity, RegistrationActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
