/*
 * Result of NetRequest.SendRequest: the reply JSON plus an HTTP code, and a local message that is
 * set only by failure, when no valid reply was obtained.
 */
package com.jalnoMex.utils.internet;

import org.json.JSONObject;

/**
 * Результат запроса: ответ Сервера, его статус, сообщение и код ответа
 */
public class ResultRequest extends NetRequest {

    String message;
    int responseCode;

    public ResultRequest(JSONObject data) {
        super(data);
    }

    static ResultRequest failure(String message, int responseCode) {
        ResultRequest result = new ResultRequest(message(message));
        result.message = message;
        result.responseCode = responseCode;
        return result;
    }

    // ERROR, если Сервер не ответил или ответил "Error"
    public StatusRequest CheckStatus() {
        // OK only when no local failure message is set, a reply exists, and its status field is
        // not "Error"; a reply with no status field counts as OK.
        return message == null && data != null && !"Error".equals(data.optString("status"))
                ? StatusRequest.OK : StatusRequest.ERROR;
    }

    public String getMessage() {
        // A local failure message takes precedence over the reply's message field; with neither,
        // the result is an empty string.
        return message != null ? message : data == null ? "" : data.optString("message");
    }

    public int getResponseCode() {
        return responseCode;
    }
}
