/*
 * Resolves the host name given to the constructor on a background thread and returns all its IP
 * addresses as one string, or null if the name cannot be resolved.
 */
package com.jalnoMex.utils.internet;

import android.os.AsyncTask;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class LookupAddressTask extends AsyncTask<String, Void, String> {
    String url;

    public LookupAddressTask(String adr) {
        // A null host becomes the empty string, so the lookup never receives null.
        if (adr == null) { adr = ""; }
        url = adr;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            InetAddress addresses[] = InetAddress.getAllByName(url);
            StringBuffer stringBuffer = new StringBuffer("");
            for (int i = 0; i < addresses.length; i++) {
                stringBuffer.append(addresses[i].getHostAddress());
            }
            return stringBuffer.toString();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
    }
}
