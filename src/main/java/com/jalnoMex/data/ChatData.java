package com.jalnoMex.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс сборки данных для чата
 */
public class ChatData {
    private String from_role, nmbr, t_users_2_login, from_user, d_t_read, status, d_t,
            sender, to_role, d_t_recieved, t_users_login, to_user, reciever, txt;
    private JSONArray files;
    private String sendStatus = "";

    public ChatData(JSONObject j){
        try {

            to_role = j.getString("to_role");
            d_t_recieved = j.getString("d_t_recieved");
            t_users_2_login = j.getString("t_users_2_login");
            from_user = j.getString("from_user");
            d_t_read = j.getString("d_t_read");
            t_users_login = j.getString("t_users_login");
            d_t = j.getString("d_t");
            to_user = j.getString("to_user");
            from_role = j.getString("from_role");
            nmbr = j.getString("nmbr");
            reciever = j.getString("reciever");
            txt = j.getString("txt");
            sender = j.getString("sender");
            if(j.has("files")) {
                if(j.optJSONArray("files") != null) {
                    files = j.getJSONArray("files");
                }
            }

            if(j.has("send_status")) {
                sendStatus = j.getString("send_status");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // функция вернет to_role
    public String GetToRole(){
        return to_role;
    }

    // функция вернет d_t_recieved
    public String GetDtReciever(){
        return d_t_recieved;
    }

    // функция вернет t_users_2_login
    public String GetTUsers2Login(){
        return t_users_2_login;
    }

    // функция вернет from_user
    public String GetFromUser(){
        return from_user;
    }

    // функция вернет d_t_read
    public String GetDtRead(){
        return d_t_read;
    }

    // функция вернет t_users_login
    public String GetTUsersLogin(){
        return t_users_login;
    }

    // функция вернет status
    public String GetStatus(){
        return status;
    }

    // функция вернет time
    public String GetTime(){
        return d_t;
    }

    // функция вернет to_user
    public String GetToUser(){
        return to_user;
    }

    // функция вернет from_role
    public String GetFromRole(){
        return from_role;
    }

    // функция вернет nmbr
    public String GetNmbr(){
        return nmbr;
    }

    // функция вернет reciever
    public String GetReciever(){
        return reciever;
    }

    // функция вернет txt
    public String GetTxt(){
        return txt;
    }

    // функция вернет sender
    public String GetSender(){
        return sender;
    }

    // функция вернет массив файлов
    public JSONArray GetFiles(){
        return files;
    }

    // функция вернет статус отправки сообщения
    public String GetSendStatus() { return sendStatus; }
}
