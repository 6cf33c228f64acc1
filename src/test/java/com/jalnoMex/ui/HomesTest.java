package com.jalnoMex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.jalnoMex.AppTestCase;
import com.jalnoMex.R;
import com.jalnoMex.ui.activities.user.HomeFragmentUser;
import com.jalnoMex.ui.activities.user.UserActivity;
import com.jalnoMex.utils.AccauntData;
import com.jalnoMex.utils.internet.NetRequest;

import org.junit.Test;

import stub.Store;

/** Job 7: the homes show their first screen, change screens with a back stack and renew the session. */
public class HomesTest extends AppTestCase {

    @Test
    public void customerHomeShowsItsScreenAndGoesBackFromAnother() {
        UserActivity home = start(UserActivity.class, null);
        assertTrue(text(home, R.id.text_home).contains("Делаем мир чище"));
        home.changeFragment(new Fragment(), null, "Other");
        waitFor(() -> !(home.getSupportFragmentManager().findFragmentById(R.id.home_container) instanceof HomeFragmentUser));
        home.onBackPressed();
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.home_container) instanceof HomeFragmentUser);
    }

    @Test
    public void updateUsersessionLogsInAgainWithTheSavedAccount() {
        UserActivity home = start(UserActivity.class, null);
        AccauntData.saveAuthInfo(home, "32132", "65465");
        home.updateUsersession();
        waitFor(() -> NetRequest.Session != null);
        assertEquals("32132", Store.sessions.get(NetRequest.Session));
    }
}
