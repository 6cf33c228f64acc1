package com.jalnoMex.ui;

import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.jalnoMex.AppTestCase;
import com.jalnoMex.R;
import com.jalnoMex.ui.activities.user.HomeFragmentUser;
import com.jalnoMex.ui.activities.user.UserActivity;

import org.junit.Test;

/** Job 7: the homes show their first screen and change screens with a back stack (each home test renews the session). */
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
}
