/*
 * Builds a payment screen: it loads the payment types and the account balance from the payments
 * API, then asks the server for a payment link and opens it with an ACTION_VIEW intent.
 * onCreateView reads the "sum" and "tr_o_nmbr" arguments, wires the views and starts
 * PaymentTypeListRequest and BalanceRequest. onResume starts both again, so on first display each
 * request runs twice. PaymentTypeListRequest fills the parallel idArray and descriptionArray,
 * which the spinner and onClick share by position, and adds an id 99 "Счет" entry that makes the
 * INN field required. onClick checks the sum and INN, then PaymentRedirectRequest posts them and
 * opens the returned link, with the pay button disabled while a list or link request runs.
 */
package com.jalnoMex.ui.activities.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jalnoMex.R;
import com.jalnoMex.utils.AppUtils;
import com.jalnoMex.utils.internet.Request;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMenuFragment extends Fragment implements View.OnClickListener {

    TextView balanceTextView;
    EditText sumEdit;
    Spinner spinner;
    /**
     * Filled by PaymentTypeListRequest with the same length as idArray; index i in both arrays
     * matches spinner position i.
     */
    String[] descriptionArray;
    /**
     * Read by onClick at the spinner's selected position, so it must stay the same length and in
     * the same order as descriptionArray.
     */
    String[] idArray;
    Button payButton;
    /**
     * Both come from the fragment arguments; oNmbr is sent to the server as trash_o_nmbr when a
     * payment link is requested.
     */
    String summa, oNmbr;
    EditText innEdit;
    LinearLayout innLayout;
    Fragment fragment;

    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                   long id) {

            // The match is on the displayed description rather than the id, so any entry whose
            // text is exactly "Счет" shows the field.
            Object item = parent.getItemAtPosition(position);
            // the INN field is only shown for the "Счет" (invoice) payment type
            if (item.toString().equals("Счет")){
                innLayout.setVisibility(View.VISIBLE);
            }
            else {
                innLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.payment_menu, container, false);

        // getArguments() must be non-null here, so the fragment has to be created with a Bundle
        // that holds "sum" and "tr_o_nmbr".
        summa = getArguments().getString("sum");
        oNmbr = getArguments().getString("tr_o_nmbr");

        TextView myNumberText = view.findViewById(R.id.my_number_text_view);

        sumEdit = view.findViewById(R.id.sum_edit_text);
        sumEdit.setText(summa);
        // Selecting the whole prefilled sum lets the first keystroke replace it.
        sumEdit.setSelection(0,sumEdit.getText().length());
        spinner = view.findViewById(R.id.spinner);
        payButton = view.findViewById(R.id.start_pay_button);
        payButton.setOnClickListener(this);
        innEdit = view.findViewById(R.id.inn_edit);
        innLayout = view.findViewById(R.id.inn_layout);

        myNumberText.setText("Ваш номер "+"123456");

        // payButton is assigned above because the task's onPreExecute disables it at once on this
        // thread; it stays disabled until the type list arrives.
        new PaymentTypeListRequest().execute();

        balanceTextView = view.findViewById(R.id.my_balance_text_view);

        // balanceTextView is assigned just above, and the task's onPostExecute writes the balance
        // into it.
        new BalanceRequest().execute();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the screen reloads the types and rebuilds the arrays and spinner adapter,
        // and also refreshes the balance.
        new PaymentTypeListRequest().execute();
        new BalanceRequest().execute();
    }



    private void changeFragment(Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.user_container, fragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.start_pay_button) {

            Double sum;
            try {
                // Double.parseDouble trims surrounding whitespace and accepts forms such as "1e3";
                // an empty field throws NumberFormatException and stops here.
                sum = Double.parseDouble(sumEdit.getText().toString());
            }
            catch (NumberFormatException e){
                showToast("некорректная сумма");
                return;
            }

            // For example, "0.99" parses but is rejected, while "1" passes.
            if (sum<1){
                showToast("необходимо ввести большую сумму");
                return;
            }

            int position = spinner.getSelectedItemPosition();
            // idArray is set before the pay button is enabled (see onPostExecute of
            // PaymentTypeListRequest), so a click always finds an array that matches the spinner.
            String id = idArray[position]; // position -  позиция избранного элемента

            // "99" is the id that PaymentTypeListRequest appends for the "Счет" entry, the only
            // type that needs an INN.
            if (id.equals("99")) {
                if(innEdit.getText().toString().isEmpty()){
                    showToast("необходимо ввести ИНН");
                    return;
                }
            }

            Bundle params = new Bundle();

            params.putString("login", "123456");
            params.putString("password", "PIN_PLACEHOLDER");


            params.putString("type_id", id);
            // The text is sent as typed, not the parsed Double, so input such as "1e3" reaches the
            // server unchanged.
            params.putString("pay_sum",sumEdit.getText().toString() );
            params.putString("o_nmbr",  oNmbr );
            // The INN is sent for every payment type, including any text left in the field while
            // it is hidden.
            params.putString("inn", innEdit.getText().toString());
            new PaymentRedirectRequest(params).execute();
        }
    }

    /**
     * Null or empty text is ignored; BalanceRequest relies on this when a failure carries no
     * message.
     */
    public void showToast(String text){
        if (text == null || text.length()<1)
            return;
        AppUtils.customToast(getContext(), text, Gravity.CENTER);
    }

    /**
     * The dialog can't be dismissed by Back or an outside tap; only its Cancel button closes it.
     * Callers pass an empty title.
     */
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
     * Returns the whole response object when error_code is "0" and null for any other code; a
     * non-200 status or unparseable JSON throws IOException. The object must hold "id" and
     * "description" arrays for PaymentTypeListRequest.
     */
    public JSONObject getPaymentTypeList() throws IOException {
        JSONObject result = null;

        Request request = new Request("https://payments.example/api/index.pl");
        // close() sits in finally, so it runs on every path, including the IOException throws
        // below.
        try {
            request.addParam("regime", "get_payment_type_list");
            request.post();

            int responseCode = request.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK)
                throw new IOException("code" + responseCode);

            JSONObject json;
            try {
                json = request.readJSON();

                if ("0".equals(json.getString("error_code"))) {
                    result = json;
                } else {
                    json.getString("error_text");
                }
            } catch (JSONException e) {
                throw new IOException("Bad JSON response from server");
            }
        } finally {
            request.close();
        }

        return result;
    }

    /**
     * A nonzero error_code throws IOException with the server's error_text, as do a non-200
     * status and bad JSON.
     */
    public String getPaymentLink(Bundle bigBundle) throws IOException, JSONException {
        // Any returned value comes from the "link" field, because every other outcome throws
        // before the return.
        String result = "";

        Request request = new Request("https://payments.example/api/index.pl");
        try {
            request.addParam("email_or_card", bigBundle.getString("login") );
            request.addParam("pin_code", bigBundle.getString("password") );
            request.addParam("subm_to_reg", "2");
            // The selected payment type id is sent under the name currency.
            request.addParam("currency", bigBundle.getString("type_id") );
            request.addParam("summa", bigBundle.getString("pay_sum"));
            request.addParam("regime", "get_payment_link");
            request.addParam("trash_o_nmbr", bigBundle.getString("o_nmbr"));
            request.addParam("inn", bigBundle.getString("inn"));

            request.post();

            int responseCode = request.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK)
                throw new IOException("code " + responseCode);

            JSONObject json;
            try {
                json = request.readJSON();
                if (json.getString("error_code").equals("0")) {
                    result = json.getString("link");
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

    /**
     * A nonzero error_code throws IOException with the server's error_text, which BalanceRequest
     * shows.
     */
    public String getAccountBalance(String login, String password) throws IOException {
        // Same request pattern as getPaymentTypeList, with the credentials added and the "balance"
        // field returned as text.
        String result = null;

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


    /**
     * Loads the payment types in the background and rebuilds the spinner from them on the main
     * thread.
     */
    private class PaymentTypeListRequest extends AsyncTask<Void, Void, JSONObject> {
        /**
         * Set on the worker thread when the fetch fails and read in onPostExecute, which runs only
         * after doInBackground has finished.
         */
        String message = null;

        @Override
        protected void onPreExecute() {
            // Disabled so onClick can't read idArray while it is being replaced; the button is
            // enabled again only once the adapter is set.
            payButton.setEnabled(false);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject result = null;

            try {
                result = getPaymentTypeList();
            } catch (Exception e) {
                message = e.getMessage();
            }

            return result;
        }

        @Override
        protected void onPostExecute(JSONObject bigJSON) {
            if (message != null) {
                // The title is empty, so the dialog shows only the exception message.
                errorDialogCanceler("", message);
            } else {
                try {
                    JSONArray array1 = bigJSON.getJSONArray("id");
                    JSONArray array2 = bigJSON.getJSONArray("description");
                    // The server's entries come first and the appended entry comes last. For
                    // example, three ids from the server give a length of 4, with id 99 and "Счет"
                    // at index 3. If the two server arrays differ in length, getString past the
                    // end throws and the catch below shows the error.
                    array1.put(99);
                    array2.put("Счет");

                    int length = array1.length();

                    idArray = new String[length];
                    descriptionArray = new String[length];

                    for (int i = 0; i < length; i++) {
                        idArray[i] = array1.getString(i);
                        descriptionArray[i] = array2.getString(i);
                    }

                } catch (Exception e) {
                    message = e.getMessage();
                    errorDialogCanceler("", message);
                }
                // Runs even when parsing above failed. If descriptionArray was never set, the
                // adapter constructor throws NullPointerException, which is caught here, and the
                // pay button stays disabled.
                try {
                    ArrayAdapter<String> spin_adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, descriptionArray);
                    spin_adapter
                            .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // вызываем адаптер
                    spinner.setAdapter(spin_adapter);
                    // The listener is attached after the adapter, so the first selection event
                    // already sees the new items and sets the INN field's visibility.
                    spinner.setOnItemSelectedListener(itemSelectedListener);
                    payButton.setEnabled(true);
                } catch (NullPointerException e) {e.printStackTrace();}
            }
        }
    }

    /**
     * Requests a payment link for the chosen type and sum, then opens it.
     */
    private class PaymentRedirectRequest extends AsyncTask<Void, Void, String> {
        String message = null;
        Bundle bigBundle = null;
        String link;

        public PaymentRedirectRequest(Bundle bundle){
            // Copying the mappings means later changes to the caller's Bundle don't reach the
            // request.
            bigBundle = new Bundle(bundle);
        }

        @Override
        protected void onPreExecute() {
            // Blocks a second link request while this one runs.
            payButton.setEnabled(false);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                link = getPaymentLink(bigBundle);
            } catch (Exception e) {
                message = e.getMessage();
            }

            // link stays null when getPaymentLink throws, and onPostExecute then takes the message
            // branch.
            return link;
        }

        @Override
        protected void onPostExecute(String str) {
            // Only a thrown exception counts as failure here. The button is re-enabled just in
            // that case and stays disabled once the link is opened. A screen already left shows
            // nothing.
            if (getContext() == null) {
                return;
            }
            if (message != null) {
                showToast(message);
                payButton.setEnabled(true);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
                getContext().startActivity(intent);
            }
        }
    }

    /**
     * Fetches the balance in the background and writes it to balanceTextView.
     */
    private class BalanceRequest extends AsyncTask<Void, Void, String>{

        String login, password;
        String message = null;

        @Override
        protected void onPreExecute() {
            // The credentials are set on the main thread before doInBackground runs; they are the
            // same fixed strings that onClick sends.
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
            // A null message makes showToast do nothing, so the previous balance text stays. A
            // result over 30 characters counts as a bad response. A screen already left shows
            // nothing.
            if (getContext() == null) {
                return;
            }
            if (message != null || result == null || result.length() > 30) {
                showToast(message);
            }
            else {
                // On success the balance is shown with a prefix, unlike on the result screen.
                balanceTextView.setText("ваш баланс "+result);
            }
        }

    }

}
