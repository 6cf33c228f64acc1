package com.jalnoMex.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс сбора данных с JSON массива
 * <p>
 * Заявки
 */

public class WayListData {
    private String nameOfObject, workDateTime, latitude, longitude, time, last_event, cont_cnt_plan,
            cont_vol_plan, id, comment, countChat, appended, dispatcherCallId;

    public WayListData(JSONObject object) {
        try {
            nameOfObject =  (!object.getString("t_obj_name").equals("")) ? object.getString("t_obj_name") : "Без адреса";
            workDateTime = object.getString("work_d_t");
            time = object.getString("time");
            last_event = object.getString("last_event");
            latitude = object.getString("latitude");
            longitude = object.getString("longitude");
            cont_vol_plan = object.getString("cont_vol_plan");
            cont_cnt_plan = object.has("cont_cnt_plan") ? object.getString("cont_cnt_plan") : "0";
            id = object.getString("id");
            comment = object.getString("comment");
            dispatcherCallId = object.has("dispatcher_call_id") ? object.getString("dispatcher_call_id") : "null";
            countChat = object.has("count_chat") ? object.getString("count_chat") : "0";
            appended = object.has("appended") ? object.getString("appended") : "null";
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // функция вернет наименование объекта
    public String GetNameOfObject() {
        return nameOfObject;
    }

    // функция дату и времени
    public String GetWorkDateTime() {
        return workDateTime;
    }

    // функция время до вывоза
    public String GetTime() {
        return time;
    }

    // функция последнее событие
    public String GetLastEvent() {
        return last_event;
    }

    // функция вернет широту объекта
    public String GetLatitude() {
        return latitude;
    }

    // функция вернет долготу объекта
    public String GetLongitude() {
        return longitude;
    }

    // функция вернет доступный объем
    public String GetContVolPlan() {
        return cont_vol_plan;
    }

    // функция вернет доступное количество конейнеров
    public String GetContCntPlan() {
        return cont_cnt_plan.equals("null") ? "0" : cont_cnt_plan;
    }

    // функция вернет ID объекта
    public String GetID() {
        return id;
    }

    // функция вернет комментарий к заявке
    public String GetComment() {
        return comment;
    }

    // функция вернет звонок диспетчера
    public String GetCallId() {
        return dispatcherCallId;
    }

    // функция вернет информация о кол-ве чатов
    public String GetCountChat() {
        return countChat;
    }

    // функция вернет вид перегрузки
    public String GetAppended() {return appended; }
}
