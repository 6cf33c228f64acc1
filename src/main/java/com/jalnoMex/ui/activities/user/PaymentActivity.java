/*
 * Hosts a payment flow in one fragment container that shows either a menu fragment or a result
 * fragment. A static field keeps the latest instance, and a new one finishes the older one. A
 * normal launch passes the sum and order number from the intent extras to the menu; a launch from
 * a browsable link reads the link's scheme-specific part and opens the result fragment for the
 * three known outcomes, or the menu otherwise. After recreation the fragment manager restores the
 * shown fragment, and only the enum marking which one is read back. Both the on-screen and system
 * back buttons finish the activity.
 */
package com.jalnoMex.ui.activities.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.jalnoMex.R;

public class PaymentActivity extends AppCompatActivity implements View.OnClickListener {
        private ImageView backButton, cancel;
        private Fragment fragment;
        PaymentFragmentsEnum currentFragment;

        /**
         * Latest created instance, returned by instance() so other code can reach the running
         * activity.
         */
        private static PaymentActivity instance;

        public static PaymentActivity instance() {
            return instance;
        }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps one payment screen alive: an older instance is finished when a new one is created.
        if (instance != null && instance != this) {
            instance.finish();
        }
        instance = this;
        setContentView(R.layout.payment);
        // Defaults apply only when the intent has no extras; with extras but a missing key,
        // getString gives null.
        String summa = "0.0";
        String trorder_id = "0";
        android.os.Bundle extras = getIntent().getExtras();
        if (extras != null) {
            summa = extras.getString("summa");
            trorder_id = extras.getString("tr_o_nmbr");

        }

        backButton = findViewById(R.id.backPay);
        backButton.setOnClickListener(this);

        // A layout without the container marks the result as cancelled and finishes.
        if (findViewById(R.id.fragment_container) == null) {
            instance().setResult(Activity.RESULT_CANCELED);
            closeActivity();
        }

        // Fragments are placed only on first creation; on recreation the saved fragment is already
        // restored.
        if (savedInstanceState == null) {
            if (isIntentFromBrowser(getIntent())) {
                Uri data = getIntent().getData();
                // A browsable intent without data leaves the container empty.
                if (data == null) {
                    return;
                }
                String action = data.getSchemeSpecificPart();
                switch (action) {
                    case "//payment_finish":
                    case "//payment_failure":
                    case "//payment_success":
                        displayResult(action);
                        break;
                    default:
                        displayMenu(null);
                        break;

                }


            } else {

                // A normal launch hands the sum and order number to the menu fragment as
                // arguments.
                Bundle bundle = new Bundle();
                bundle.putString("sum", summa);
                bundle.putString("tr_o_nmbr", trorder_id);
	            displayMenu(bundle);
            }
        } else {
            // Only the enum is restored; the fragment field stays null until a display method runs
            // again.
            currentFragment = (PaymentFragmentsEnum) savedInstanceState.getSerializable("CurrentFragment");
        }







    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves which fragment is shown so onCreate can restore it after recreation.
        outState.putSerializable("CurrentFragment", currentFragment);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.backPay) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // Back always finishes the activity; no fragment is put on the back stack to return to.
        closeActivity();
    }

    public void showToast(String text) {
        // Null or empty text shows nothing; other text is a short toast at the top of the screen.
        if (text == null || text.length() < 1)
            return;
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.show();
    }

    public void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (imm != null && view != null)
        {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private boolean isIntentFromBrowser(Intent intent) {
        if (intent == null) {
            return false;
        }
        // Only intents carrying CATEGORY_BROWSABLE count as coming from a browser.
        if (intent.getCategories() != null &&
                intent.getCategories().contains(Intent.CATEGORY_BROWSABLE)) {
            return true;
        }
        return false;
    }
    /**
     * Replaces whatever is in the container without adding to the back stack;
     * commitAllowingStateLoss lets the swap go through even after state is saved.
     */
    private void changeFragment(Fragment newFragment){
        hideKeyboard();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, newFragment);
        transaction.commitAllowingStateLoss();
    }

    public void displayMenu(Bundle extras) {
        fragment = new PaymentMenuFragment();
        if(extras != null)
            fragment.setArguments(extras);
        changeFragment(fragment);
        currentFragment = PaymentFragmentsEnum.MENU;
    }

    public void displayResult(@NonNull String payment_status) {
        fragment = new PaymentResultFragment();
        Bundle args = new Bundle();
        args.putString("payment_status", payment_status);
        fragment.setArguments(args);
        changeFragment(fragment);
        currentFragment = PaymentFragmentsEnum.RESULT;
        // The back button is hidden on the result screen; system back still closes the activity.
        backButton.setVisibility(View.INVISIBLE);

    }


    public void closeActivity() {
	    // Hides the keyboard before finishing so it does not stay open over the next screen.
	    hideKeyboard();
        finish();


    }

    /**
     * Names the two fragments the container can hold, saved across recreation.
     */
    enum PaymentFragmentsEnum {
        MENU, RESULT
    };
}
