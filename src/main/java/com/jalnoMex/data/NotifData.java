package com.jalnoMex.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс создания объекта уведомления
 */
public class NotifData {

    private String title, body, status, time, tMessages, tDemand, tWaybills, tOrd, tContract;

    public NotifData(JSONObject j){
        try {
            title = j.getString("title");
            body = j.getString("body");
            status = j.getString("status");
            time = j.getString("time");
            tMessages = j.has("tMessages") ? j.getString("tMessages") : "";
            tDemand = j.has("tDemand") ? j.getString("tDemand") : "";
            tWaybills = j.has("tWaybills") ? j.getString("tWaybills") : "";
            tOrd = j.has("tOrd") ? j.getString("tOrd") : "";
            tContract = j.has("tContract") ? j.getString("tContract") : "";
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    // функция вернет заголовк уведомления
    public String GetTitle(){
        return title;
    }

    // функция вернет описание уведомления
    public String GetBody(){
        return body;
    }

    // функция вернет статус текущего уведомления
    public String GetStatus(){
        return status;
    }

    // функция вернет дату
    public String GetTime(){
        return time;
    }

    // функция вернет сообщения
    public String GetTMessages() {
        return tMessages;
    }

    // функция вернет заявки
    public String GetTDemand() {
        return tDemand;
    }

    // функция вернет путевые листы
    public String GetTWaybills() {
        return tWaybills;
    }

    // фунцкия вернет заказы
    public String GetTOrd() {
        return tOrd;
    }

    // функция вернет открытие договора клиента
    public String GetTContract() {
        return tContract;
    }

}
