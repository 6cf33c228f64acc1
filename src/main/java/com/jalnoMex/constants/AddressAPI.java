/*
 * Builds the addresses the app uses to reach the Site and the Server API: the login and
 * registration pages, the login URL with its form body, the waybill request, waybill event reports
 * and push-token registration. Every method is a static string builder over the shared URL_SITE
 * and URL_API constants and keeps no other state. Query values are UTF-8 percent-encoded, either
 * through the null-tolerant encode helper or through URLEncoder directly. To log in, the body from
 * getAccountParams is sent to the address from getAccountURL.
 */
package com.jalnoMex.constants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Класс для работы с адресами
 */

public class AddressAPI {

    // ссылка на Сайт
    static final String URL_SITE = "https://recycling.example";

    // ссылка на Сервер
    public static final String URL_API = URL_SITE + "/api";

    // резервное хранилище: сегодняшний путевой лист, когда Сервер недоступен
    public static final String URL_RESERVE = URL_SITE + ":8443/waybill";

    // функция кодирует значение параметра адреса
    private static String encode(String value) {
        // A null value stays null, and string concatenation then writes the text "null" into the
        // query, so goSite(null) gives "login=null".
        if (value == null) {
            return null;
        }
        try {
            // Spaces become "+" and reserved characters are escaped, so "a b&c" becomes "a+b%26c"
            // and cannot split the query.
            return URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // UTF-8 is a charset every Java platform must support, so this fallback returns the
            // raw value unencoded.
            return value;
        }
    }

    // функция вернет адрес сайта; пароль пользователь вводит на Сайте
    public static String goSite(String user){
        // Only the login goes into the link; the user types the password on the Site page itself.
        return URL_SITE + "/#/login?login="+encode(user)+"&redirect=home";
    }

    // функция вернет адрес для получения путевого листа
    public static String getWaybillURL(String dateFrom) {
        // dateFrom is appended as given, without encoding, so it must contain no reserved query
        // characters.
        return URL_API + "/driver" + "?controller=waybill&task=get_waybill&date="+dateFrom;
    }

    // функция вернет адрес для авторизации; логин и пароль - в теле запроса (getAccountParams)
    public static String getAccountURL() {

            // Credentials are kept out of this address and go in the request body built by
            // getAccountParams.
            return URL_API + "/common" + "?controller=account&task=login";
    }

    // функция вернет тело запроса авторизации
    public static String getAccountParams(String username, String password) {
        // Builds a form-encoded body, so a password such as "p&w=1" is sent as "p%26w%3D1" and
        // cannot add extra fields.
        return "login=" + encode(username) + "&password=" + encode(password);
    }

    // функция события для объекта
    public static String getWaybillActionURL(String id, String event, String latitude, String longitude, String cont_cnt_fact,
                                             String cont_vol_fact, String d_t_event, String event_uuid) {
        String url;
        try {
            // Every argument except event_uuid goes straight to URLEncoder.encode, which throws
            // NullPointerException on null; a null event_uuid goes through encode and is sent as
            // "null".
            url = URL_API + "/driver" + "?controller=waybill&task=event_waybill"
                    + "&id=" + URLEncoder.encode(id, "utf-8")
                    + "&event=" + URLEncoder.encode(event, "utf-8")
                    + "&latitude=" + URLEncoder.encode(latitude, "utf-8")
                    + "&longitude=" + URLEncoder.encode(longitude, "utf-8")
                    + "&cont_cnt_fact=" + URLEncoder.encode(cont_cnt_fact, "utf-8")
                    + "&cont_vol_fact=" + URLEncoder.encode(cont_vol_fact, "utf-8")
                    + "&d_t_event=" + URLEncoder.encode(d_t_event, "utf-8")
                    + "&event_uuid=" + encode(event_uuid);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Callers receive null instead of an address when encoding fails.
            url = null;
        }
        return url;
    }

    // функция события для полигона
    public static String getWaybillActionForLandfillURL(String waybill_id, String event, String latitude, String longitude, String cont_cnt_fact,
                                             String cont_vol_fact, String d_t_event, String event_uuid) {
        String url;
        try {
            // Same task as getWaybillActionURL, but the waybill is identified by waybill_id
            // instead of the object id.
            url = URL_API + "/driver" + "?controller=waybill&task=event_waybill"
                    + "&waybill_id=" + URLEncoder.encode(waybill_id, "utf-8")
                    + "&event=" + URLEncoder.encode(event, "utf-8")
                    + "&latitude=" + URLEncoder.encode(latitude, "utf-8")
                    + "&longitude=" + URLEncoder.encode(longitude, "utf-8")
                    + "&cont_cnt_fact=" + URLEncoder.encode(cont_cnt_fact, "utf-8")
                    + "&cont_vol_fact=" + URLEncoder.encode(cont_vol_fact, "utf-8")
                    + "&d_t_event=" + URLEncoder.encode(d_t_event, "utf-8")
                    + "&event_uuid=" + encode(event_uuid);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            url = null;
        }
        return url;
    }

    // функция записи токена устройства на Сервер
    public static String SendTokenDevice(String token, String userag) {
        String s;

            try {
                // The token goes through encode, so null is sent as "null", while a null userag
                // throws NullPointerException.
                s = URL_API + String.format("/common?controller=account&task=push_reg&token=%s&userag=%s", encode(token),
                        URLEncoder.encode(userag, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // Unlike the waybill event builders, failure here yields an empty string rather
                // than null.
                s = "";
            }
        return s;
    }

    // функция удаления токена устройства на Сервере
    public static String SendUnregTokenDevice(String token, String userag) {

        String s;
        try {
            // Same query shape as SendTokenDevice, differing only in task=push_unreg.
            s = URL_API + String.format("/common?controller=account&task=push_unreg&token=%s&userag=%s", encode(token),
                    URLEncoder.encode(userag, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            s = "";
        }
        return s;
    }

    public static String getURLPageOfRegister(){
        // The "#" route is handled in the browser by the Site page, not by the Server.
        return URL_SITE + "/#/register";
    }

    // вызов диспетчера
    public static String goToCallDesigner(){
        return "https://ru-tel.com/telpay/index.pl?wsoc=1@integration_mode=iframe&call_id=YOUR_CALL_ID";
    }

}
