package com.jalnoMex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalnoMex.AppTestCase;
import com.jalnoMex.TrashApp;
import com.jalnoMex.constants.AddressAPI;
import com.jalnoMex.utils.internet.NetRequest;
import com.jalnoMex.utils.internet.ResultRequest;
import com.jalnoMex.utils.internet.StatusRequest;

import org.junit.Test;

import stub.Backend;

/** What every server call rests on: the session cookie and the failure answers callers compare. */
public class NetRequestTest extends AppTestCase {

    @Test
    public void loginReplySetsTheSessionThatLaterRequestsCarry() throws Exception {
        ResultRequest login = NetRequest.SendRequest(AddressAPI.getAccountURL(), "", AddressAPI.getAccountParams("50505", "12345"));
        assertEquals(StatusRequest.OK, login.CheckStatus());
        assertEquals("driver", login.getData().getString("rolename"));
        ResultRequest push = NetRequest.SendRequest(AddressAPI.SendTokenDevice("t1", "agent"), "", "");
        assertEquals(StatusRequest.OK, push.CheckStatus());
    }

    @Test
    public void serverRefusalIsAnErrorWithItsMessage() {
        ResultRequest push = NetRequest.SendRequest(AddressAPI.SendTokenDevice("t1", "agent"), "", "");
        assertEquals(StatusRequest.ERROR, push.CheckStatus());
        assertEquals("Сессия не найдена", push.getMessage());
    }

    @Test
    public void noServerOrNoNetworkGivesTheMessagesCallersCompare() throws Exception {
        Backend.stop();
        try {
            ResultRequest down = NetRequest.SendRequest(AddressAPI.getAccountURL(), "", AddressAPI.getAccountParams("50505", "12345"));
            assertEquals(StatusRequest.ERROR, down.CheckStatus());
            assertEquals("К сожалению, сервер временно недоступен. Попробуйте повторить действие чуть позже.",
                    down.getData().getString("message"));
            assertNull(NetRequest.Session);
        } finally {
            Backend.start();
        }
        new TinyDB(TrashApp.getInstance()).putBoolean("internetConnection", true);
        assertEquals("Сеть недоступна", NetRequest.SendRequest(AddressAPI.getAccountURL(), "", AddressAPI.getAccountParams("50505", "12345")).getMessage());
    }
}
