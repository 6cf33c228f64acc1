package com.jalnoMex.utils;

import android.os.AsyncTask;

import com.jalnoMex.utils.internet.NetRequest;

/**
 * Запись токена устройства на Сервере: GET по адресу AddressAPI.SendTokenDevice
 */
public class MainSendTokenRequest extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... urls) {
        NetRequest.SendRequest(urls[0], "", "");
        return null;
    }
}
