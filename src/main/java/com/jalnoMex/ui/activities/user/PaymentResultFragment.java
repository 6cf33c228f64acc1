/*
 * Shows the outcome of a payment together with the current account balance. onCreateView maps the
 * "payment_status" argument to a title and starts one BalanceRequest per view creation.
 * getAccountBalance posts the stored credentials and returns the "balance" field, following the
 * same steps as on the payment menu screen. Here the balance is written without a prefix, and
 * errors appear as a long Toast at the top of the screen.
 */
package com.jalnoMex.ui.activities.user;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.jalnoMex.R;
import com.jalnoMex.utils.internet.Request;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentResultFragment extends Fragment implements View.OnClickListener {

    TextView balanceTextView;
    Button closeButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.payment_result, container, false);


        TextView resultTitle = view.findViewById(R.id.result_title);
        Bundle args = getArguments();
        // A switch on a null String throws NullPointerException, so the arguments must exist and
        // contain "payment_status".
        String link = args.getString("payment_status");
        switch (link){
            // Only these two exact strings pick a specific title; any other value, including an
            // empty one, falls to the neutral default.
            case "//payment_success":
                resultTitle.setText("Успешный платеж!");
                break;
            case "//payment_failure":
                resultTitle.setText("Ошибка платежа!");
                break;
            default:
                resultTitle.setText("Платеж завершен");
                break;
        }


        TextView myNumberText = view.findViewById(R.id.my_number_text_view);

        closeButton = view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);

        myNumberText.setText("Ваш номер "+"123456");
        balanceTextView = view.findViewById(R.id.my_balance_text_view);

        // Runs once per view creation; unlike the menu screen, there is no reload in onResume.
        new BalanceRequest().execute();
        return view;
    }




    /**
     * Only the close button is registered, so the view id isn't checked. The cast requires the
     * host activity to be a PaymentActivity.
     */
    @Override
    public void onClick(View v) {
        // the close button closes the screen, as Back does
        ((PaymentActivity) requireActivity()).closeActivity();
    }

    /**
     * Null or empty text is ignored, and a failed balance request with no message leaves the
     * screen unchanged.
     */
    public void showToast(String text){
        if (text == null || text.length()<1)
            return;
        Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.show();
    }

    private void errorDialogCanceler(String errorText, String errorBody){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(errorText)
                .setMessage(errorBody)
                .setCancelable(false)
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A nonzero error_code throws IOException with the server's error_text, as do a non-200
     * status and bad JSON.
     */
    public String getAccountBalance(String login, String password) throws IOException {
        String result = null;

        // close() sits in finally, so it runs even when a non-200 status, a server error_code or
        // bad JSON throws.
        Request request = new Request("https://payments.example/api/index.pl");
        try {
            request.addParam("email_or_card", login);
            request.addParam("pin_code", password);
            request.addParam("regime", "get_account_balance");
            request.post();

            int responseCode = request.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK)
                throw new IOException("code" + responseCode);

            JSONObject json;
            try {
                json = request.readJSON();

                // error_code is compared as the string "0"; any other value throws with the
                // server's error_text.
                if (json.getString("error_code").equals("0")) {
                    result = json.getString("balance");
                }
                else {
                    throw new IOException(json.getString("error_text"));
                }
            } catch (JSONException e) {
                throw new IOException("Bad JSON response from server");
            }
        } finally {
            request.close();
        }

        return result;
    }

    private class BalanceRequest extends AsyncTask<Void, Void, String>{

        String login, password;
        String message = null;

        @Override
        protected void onPreExecute() {
            // The credentials are set on the main thread before the background call; they are the
            // same fixed strings the menu screen uses.
            login = "123456";
            password = "PIN_PLACEHOLDER";
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = null;

            try {
                result = getAccountBalance(login, password);
            } catch (Exception e) {
                message = e.getMessage();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Same failure rule as the menu screen: an exception, a null result, or more than 30
            // characters. With a null message nothing is shown and the old text stays. A screen
            // already left shows nothing.
            if (getContext() == null) {
                return;
            }
            if (message != null || result == null || result.length() > 30) {
                showToast(message);
            }
            else {
                // The raw balance string is shown with no prefix.
                balanceTextView.setText(result);
            }
        }

    }

}
