package com.jalnoMex.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс сборки данных ответа JSON-массива
 * <p>
 * <p>
 * Путевые листы
 */

public class OrdersListData {
    private String nameOfObject, workDateTime, latitude,
            longitude, cost, sum, sumToPay, oNmbr, dNmbr, orderSum, eventLatitude, eventLongitude,
            driver, car, invoiceID, sostName, id, obNmbr, ndog, d_o, t_o,
            d_t_event, serviceName, dispatcherCallId, chatCnt
            , timeChanged;
    private String[] stringArray;


    public OrdersListData(JSONObject object) {
        try {
            nameOfObject = object.has("t_obj_name") ? object.getString("t_obj_name") : "";
            workDateTime = object.has("work_d_t") ? object.getString("work_d_t") : "";
            sostName = object.has("sost_name") ? object.getString("sost_name") : "";
            serviceName = object.has("service_name") ? object.getString("service_name") : "";
            d_o = object.has("d_o") ? object.getString("d_o") : "";
            t_o = object.has("t_o") ? object.getString("t_o") : "";
            latitude = object.has("plan_latitude") ? object.getString("plan_latitude") : "";
            longitude = object.has("plan_longitude") ? object.getString("plan_longitude") : "";
            cost = object.has("cost") ? object.getString("cost") : "";
            sum = object.has("sum_pay") ? object.getString("sum_pay") : "";
            sumToPay = object.has("sum_to_pay") ? object.getString("sum_to_pay") : "";
            oNmbr = object.has("o_nmbr") ? object.getString("o_nmbr") : "";
            dNmbr = object.has("d_nmbr") ? object.getString("d_nmbr") : "";
            orderSum = object.has("order_sum") ? object.getString("order_sum") : "";
            eventLongitude = object.has("event_longitude") ? object.getString("event_longitude") : "";
            eventLatitude = object.has("event_latitude") ? object.getString("event_latitude") : "";
            driver = object.has("driver") ? object.getString("driver") : "";
            car = object.has("car") ? object.getString("car") : "";
            invoiceID = object.has("t_invoice") ? object.getString("t_invoice") : "";
            d_t_event = object.has("d_t_event") ? object.getString("d_t_event") : "";
            timeChanged = object.has("time_changed") ? object.getString("time_changed") : "";

            if (object.has("files")) { //если имеется массив "files"
                if (object.optJSONArray("files") != null) { //если массив "files" существует
                    JSONArray files = object.getJSONArray("files"); //берем этот json массив как массив
                    stringArray = new String[files.length()];

                    for (int i = 0; i < files.length(); i++) {
                        stringArray[i] = files.getJSONObject(i).toString();
                    }
                }
            }

            dispatcherCallId = object.has("dispatcher_call_id") ? object.getString("dispatcher_call_id") : "";
            chatCnt = object.has("count_chat") ? object.getString("count_chat") : "";

            id = object.has("uuid") ? object.getString("uuid") : "";
            obNmbr = object.has("ob_nmbr") ? object.getString("ob_nmbr") : "";
            ndog = object.has("ndog") ? object.getString("ndog") : "";

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // функция вернет наименование объекта
    public String GetNameOfObject() {
        return nameOfObject != null ? nameOfObject : "";
    }

    // функция вернет дату и время дислокации
    public String GetWorkDateTime() {
        return workDateTime != null ? workDateTime : "";
    }

    // функция вернет статус объекта
    public String GetSostName() {
        return sostName != null ? sostName : "";
    }

    // функция вернет дату депонирования
    public String GetD_O() {
        return d_o != null && !d_o.equals("null") ? d_o : "";
    }

    // функция вернет время депонирования
    public String GetT_O() {
        return t_o != null && !t_o.equals("null") ? t_o : "";
    }

    public String GetObNmbr() {
        return obNmbr != null && !obNmbr.equals("null") ? obNmbr : "";
    }

    public String GetNdog() {
        return ndog != null && !ndog.equals("null") ? ndog : "";
    }

    // функция вернет тип работ
    public String GetServiceName() {
        return serviceName != null ? serviceName : "";
    }

    // функция вернет ID объекта
    public String GetID() {
        return id != null ? id : "";
    }

    // функция вернет широту
    public String GetLatitude() {
        return latitude != null ? latitude : "";
    }

    // функция вернет долготу
    public String GetLongitude() {
        return longitude != null ? longitude : "";
    }

    // функция вернет стоимость единицы объема
    public String GetCost() {
        return cost != null ? cost : "";
    }

    // функция вернет фактическую сумму
    public String GetSum() {
        return sum != null ? sum : "";
    }

    // функция вернет плановую сумму
    public String GetSumToPay() {
        return sumToPay != null ? sumToPay : "";
    }

    // функция вернет плановое кол-во контейнеров
    public String GetOnmbr() {
        return oNmbr != null ? oNmbr : "";
    }

    // функция вернет фактическое кол-во контейнеров
    public String GetDnmbr() {
        return dNmbr != null ? dNmbr : "";
    }

    // функция вернет плановый объем
    public String GetOrderSum() {
        return orderSum != null ? orderSum : "";
    }

    // функция вернет широту для 4 и 5 событий полигона/свалки
    public String GetEventLatitude() {
        return eventLatitude != null ? eventLatitude : "";
    }

    // функция вернет долготу для 4 и 5 событий полигона/свалки
    public String GetEventLongitude() {
        return eventLongitude != null ? eventLongitude : "";
    }

    // функция вернет Водителя
    public String GetDriver() {
        return driver != null ? driver : "";
    }

    // функция вернет машину
    public String GetCar() {
        return car != null ? car : "";
    }

    // функция вернет полученный ID invoice
    public String GetInvoiceId() {
        return invoiceID != null ? invoiceID : "";
    }

    // функция вернет фактическое время события(дата или unix time)
    public String GetDtEvent() {
        return d_t_event != null ? d_t_event : "";
    }

    // функция вернет массив string
    public String[] GetStringArray() {
        return stringArray;
    }

    // функция вернет звонок диспетчера в отправлении
    public String GetCallID() {
        return dispatcherCallId != null ? dispatcherCallId : "";
    }

    // функция вернет количество сообщений в чате
    public String GetChatCnt() {
        return chatCnt != null ? chatCnt : "";
    }

    // функция вернет изменения времени в объекте
    public String GetTimeChanged() {
        return timeChanged != null ? timeChanged : "";
    }
}
