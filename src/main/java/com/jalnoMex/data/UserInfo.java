package com.jalnoMex.data;

/**
 * Класс с информацией о юзвере
 */
public class UserInfo {

    private static String userfio = "Иванов Иван Иванович", waybill_id, postname,
            landfillLat, landfillLong, mobile, dispatcherCallId;
    private static boolean showCntErrorAlert = true;

    // адрес почты
    private static String email = "", num = "";

    // следующее обновление
    private static String check_update_version;

    public UserInfo(){
    }

    // функция записывает роль залогинившегося
    public static void setRole(String role) { postname = role; }

    // функция записывает данные залогинившегося
    public static void setUserfio(String _userfio){userfio = _userfio;}

    // функция записывает ID путевого листа
    public static void setWaybillId(String waybill){ waybill_id = waybill; }

    // функция записывает широту полигона
    public static void setlandfillLat(String lat){ landfillLat = lat; }

    // функция записывает долготу полигона
    public static void setlandfillLong(String longs){ landfillLong = longs; }

    // функция записывает телефон
    public static void setMobile(String phone){ mobile = phone; }

    // функция устанавливает информацию с адресом почты
    public static void setEmail(String e){ email = e; }

    public static void setCheckUpdateVersion(String ver) { check_update_version = ver; }

    public static void setNum(String _num) { num = _num; }

    public static void setCallId(String callId) { dispatcherCallId = callId; }

    public static void setShowCntErrorAlert(boolean flag) { showCntErrorAlert = flag; }

    // фнункция вернет роль залогинившегося
    public static String getRole() { return postname; }

    // функция вернет данные о залогинившемся
    public static String getUserfio(){
        return userfio;
    }

    // функция вернет ID путевого листа
    public static String getWaybillId(){ return waybill_id; }

    // функция вернет широту полигона
    public static String getlandfillLat(){ return landfillLat; }

    // функция вернет долготу полигона
    public static String getlandfillLong(){ return landfillLong; }

    // функция вернет телефон
    public static String getMobile(){ return mobile; }

    // функция вернет адрес почты
    public static String getEmail(){ return email; }

    public static String getCheck_update_version() {
        return check_update_version != null ? check_update_version : "0";
    }

    public static String getNum() { return num; }

    public static String getCallId() { return dispatcherCallId; }

    public static boolean getShowCntErrorAlert() { return showCntErrorAlert; }
}
