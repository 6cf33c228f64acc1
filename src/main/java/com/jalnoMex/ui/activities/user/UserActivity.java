/*
 * Customer home screen. It gives HomeActivity the role "user" and HomeFragmentUser as the first
 * screen, and maps the customer menu to screens. Order items replace the fragment in the shared
 * container through changeFragment. Profile and payment open separate activities, and every other
 * item goes to HomeActivity.
 */
package com.jalnoMex.ui.activities.user;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.jalnoMex.R;
import com.jalnoMex.ui.activities.HomeActivity;

/**
 * Домашний экран заказчика
 */
public class UserActivity extends HomeActivity {

    @Override
    protected String role() {
        return "user";
    }

    @Override
    protected Fragment homeFragment() {
        return new HomeFragmentUser();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_home:
                // Reuses the tag "HomeFragment" that HomeActivity gives the first screen, even
                // though this screen's class differs from the driver's.
                changeFragment(new HomeFragmentUser(), null, "HomeFragment");
                return true;
            case R.id.menu_new_order:
                changeFragment(new NewOrderFragment(), null, "NewOrderFragment");
                return true;
            case R.id.menu_orders:
                changeFragment(new OrderHistoryFragment(), null, "OrderHistoryFragment");
                return true;
            case R.id.menu_profile:
                startActivity(new Intent(this, ProfileActivity.class));
                return true;
            case R.id.menu_payment:
                startActivity(new Intent(this, PaymentActivity.class));
                return true;
            default:
                // Notifications and settings are handled by HomeActivity.
                return super.onOptionsItemSelected(item);
        }
    }
}
