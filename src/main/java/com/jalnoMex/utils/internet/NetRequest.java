/*
 * Sends one request to the server and wraps the outcome in a ResultRequest: the parsed JSON reply
 * on HTTP 200, otherwise a failure whose data is the error object built by message. The session id
 * lives in the static Session field, so every request shares it. It is sent as the USERSESSION
 * cookie and replaced whenever a 200 reply brings a new one. For the getWaybill kind, a failed
 * request triggers a download from the reserve address into the waybill directory.
 */
package com.jalnoMex.utils.internet;

import android.net.Uri;
import android.util.Log;

import com.jalnoMex.TrashApp;
import com.jalnoMex.constants.AddressAPI;
import com.jalnoMex.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Запрос к Серверу: GET (или POST формы) по HTTPS, сессия передаётся в cookie USERSESSION
 */
public class NetRequest {

    // сессия, выданная Сервером при входе
    public static String Session;

    static final String NO_NETWORK = "Сеть недоступна";
    static final String SERVER_UNAVAILABLE = "К сожалению, сервер временно недоступен. Попробуйте повторить действие чуть позже.";
    static final String FROM_RESERVE = "К сожалению, сервер временно недоступен. Путевой лист скачивается из резервного хранилища.";

    /**
     * Parsed server reply, or the error object from message for a failure.
     */
    JSONObject data;

    NetRequest(JSONObject data) {
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }

    /**
     * Ответ Сервера; при ошибке сети - ответ с сообщением об ошибке. Путевой лист (kind
     * "getWaybill") при ошибке Сервера скачивается из резервного хранилища: код ответа 200, если
     * он скачан, иначе 404.
     */
    public static ResultRequest SendRequest(String url, String kind, String extra) {
        // Without a connection nothing is sent, and the result carries code 0.
        if (!AppUtils.isConecctedToInternet()) {
            return ResultRequest.failure(NO_NETWORK, 0);
        }
        int responseCode = 0;
        Request request = new Request(url);
        try {
            if (Session != null) {
                request.setCookie("USERSESSION", Session);
            }
            // тело формы extra (вход: логин и пароль) идёт POST-запросом, иначе GET
            Uri form = Uri.parse("?" + extra);
            for (String name : form.getQueryParameterNames()) {
                request.addParam(name, form.getQueryParameter(name));
            }
            if (extra.isEmpty()) {
                request.get();
            } else {
                request.post();
            }
            // Codes other than 200 fall through to the failure handling below, as do exceptions.
            // An exception thrown before the reply leaves responseCode at 0.
            responseCode = request.getResponseCode();
            if (responseCode == 200) {
                // Only a cookie that is present replaces the session, so replies without one keep
                // the current session.
                String session = request.getCookies("USERSESSION").get("USERSESSION");
                if (session != null) {
                    Session = session;
                }
                ResultRequest result = new ResultRequest(request.readJSON());
                result.responseCode = responseCode;
                return result;
            }
        } catch (Exception e) {
            Log.e("NetRequest", url, e);
        }
        // The reserve fallback runs for getWaybill whether the failure was a bad status or an
        // exception. The result still counts as failed; its code is whatever downloadFile
        // returned, or 404 if the download threw.
        if (kind.equals("getWaybill")) {
            int reserveCode = 404;
            try {
                reserveCode = FileDownloadHelper.downloadFile(AddressAPI.URL_RESERVE,
                        AppUtils.getWayBillDirectory(TrashApp.getInstance()), "", "");
            } catch (Exception e) {
                Log.e("NetRequest", AddressAPI.URL_RESERVE, e);
            }
            return ResultRequest.failure(FROM_RESERVE, reserveCode);
        }
        return ResultRequest.failure(SERVER_UNAVAILABLE, responseCode);
    }

    /**
     * Builds {"status":"Error","message":...}, the shape that ResultRequest.CheckStatus treats as
     * an error.
     */
    static JSONObject message(String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("status", "Error").put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
