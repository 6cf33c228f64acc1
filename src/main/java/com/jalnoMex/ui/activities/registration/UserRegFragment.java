/*
 * Registration form with two panels, for individuals and for legal entities, and a spinner that
 * shows one panel and hides the other. Required fields are checked for emptiness on every edit and
 * when they lose focus, and errors are shown on their TextInputLayout wrappers. The phone field
 * gets a "+7" digit mask. Pressing signup_button normalizes the phone to ten digits, collects the
 * individual's fields into a Bundle and starts CreateAccount. That task saves the name and phone
 * to shared preferences, sends the account-creation request and converts the JSON reply into a
 * Bundle. Status "Ok" forwards that Bundle to RegistrationActivity.instance() for the
 * mobile-confirmation screen.
 */
package com.jalnoMex.ui.activities.registration;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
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

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.jalnoMex.R;
import com.jalnoMex.utils.AppUtils;
import com.jalnoMex.utils.internet.NetRequest;
import com.jalnoMex.utils.internet.ResponseBundle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import ru.tinkoff.decoro.MaskImpl;
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser;
import ru.tinkoff.decoro.slots.Slot;
import ru.tinkoff.decoro.watchers.MaskFormatWatcher;

public class UserRegFragment extends Fragment implements View.OnClickListener {
    /**
     * layoutEdt* wrap the individual panel's fields and pred* wrap the legal-entity panel's.
     * validateEditText sets and clears errors on these wrappers, not on the EditTexts.
     */
    private TextInputLayout layoutEdtName, layoutEdtLastName, layoutEdtPhone, layoutEdtEmail,
            predEdtName, predEdtLastName, predEdtPhone, predEdtEmail, predEdtINN, predEdtBankAcc, predEdtBankBik;
    private EditText
            name,
            middleName,
            lastName,
            mobile,
            email,
            nameIP,
            middleNameIP,
            lastNameIP,
            innIp,
            bankAccIP,
            bankBikIP,
            mobileIP,
            emailIP;
    private Button regButton;
    private Button regButtonIP;
    private LinearLayout predprinLinearLayout;
    private LinearLayout fizikLinearLayout;

    private ResponseBundle responseBundle;

    /**
     * Holds the label last chosen in the spinner; it stays empty until the first selection
     * callback.
     */
    private String roleSelected = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_registration_fragment, null);

        name = view.findViewById(R.id.editTextName);
        middleName = view.findViewById(R.id.editTextMiddleName);
        lastName = view.findViewById(R.id.editTextLastName);
        mobile = view.findViewById(R.id.editTextPhone);
        email = view.findViewById(R.id.editTextEmail);
        regButton = view.findViewById(R.id.signup_button);

        nameIP = view.findViewById(R.id.PredprineditTextName);
        middleNameIP = view.findViewById(R.id.PredprineditTextMiddleName);
        lastNameIP = view.findViewById(R.id.PredprineditTextLastName);
        innIp = view.findViewById(R.id.PredprineditTextINN);
        bankAccIP = view.findViewById(R.id.PredprineditTexbank_account);
        bankBikIP = view.findViewById(R.id.PredprineditTexbank_bik);
        mobileIP = view.findViewById(R.id.PredprineditTextPhone);
        emailIP = view.findViewById(R.id.PredprineditTextEmail);
        regButtonIP = view.findViewById(R.id.Predprinsignup_button);
        fizikLinearLayout = view.findViewById(R.id.FizikLinearLayout);
        predprinLinearLayout = view.findViewById(R.id.PredprinLinearLayout);

        layoutEdtName = view.findViewById(R.id.layoutEdtName);
        layoutEdtLastName = view.findViewById(R.id.layoutEdtLastName);
        layoutEdtPhone = view.findViewById(R.id.layoutEdtPhone);
        layoutEdtEmail = view.findViewById(R.id.layoutEdtEmail);
        predEdtName = view.findViewById(R.id.PredprinEdtName);
        predEdtLastName = view.findViewById(R.id.PredprinEdtLastName);
        predEdtPhone = view.findViewById(R.id.PredprinEdtPhone);
        predEdtINN = view.findViewById(R.id.PredprinEdtINN);
        predEdtBankAcc = view.findViewById(R.id.PredprinEdtbank_account);
        predEdtBankBik = view.findViewById(R.id.PredprinEdtbank_bik);
        predEdtEmail = view.findViewById(R.id.PredprinEdtEmail);

        // The order sets the spinner positions. onItemSelected switches on these exact strings, so
        // renaming a label means renaming its case too.
        String[] roles = new String[] {
                "физическое лицо",
                "юридическое лицо"
        };

        final Spinner spinner = view.findViewById(R.id.spinnerRole);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, roles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Spinner also reports its initial selection (position 0) after layout, which sets the
        // starting panel visibility.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                roleSelected =(String) adapterView.getItemAtPosition(position);
                switch (roleSelected) {
                    case "физическое лицо":
                        fizikLinearLayout.setVisibility(View.VISIBLE);
                        predprinLinearLayout.setVisibility(View.GONE);
                        break;
                    case "юридическое лицо":
                        predprinLinearLayout.setVisibility(View.VISIBLE);
                        fizikLinearLayout.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        regButton.setOnClickListener(this);
        // Each key must match a case in validateEditText. A key with no case shows no error when
        // empty, but it still clears all errors when filled.
        emptyFieldListner(name, "name");
        emptyFieldListner(lastName, "lastName");
        emptyFieldListner(mobile, "mobile");
        emptyFieldListner(email, "email");
        emptyFieldListner(nameIP, "nameIP");
        emptyFieldListner(lastNameIP, "lastNameIP");
        emptyFieldListner(innIp, "innIP");
        emptyFieldListner(bankAccIP, "bankAccIP");
        emptyFieldListner(bankBikIP, "bankBikIP");
        emptyFieldListner(mobileIP, "mobileIP");
        emptyFieldListner(emailIP, "emailIP");

        // Each underscore is a digit slot, ten in all. A terminated mask refuses input past the
        // last slot, so the field holds at most ten user digits after the fixed "+7".
        final UnderscoreDigitSlotsParser parser = new UnderscoreDigitSlotsParser();
        final Slot[] slots = parser.parseSlots("+7 (___) ___-__-__");
        final MaskImpl mask = MaskImpl.createTerminated(slots);
        final MaskFormatWatcher maskFormatWatcher = new MaskFormatWatcher(mask);
        maskFormatWatcher.installOn(mobile);
        // A View holds a single OnFocusChangeListener, so this one replaces the one installed by
        // emptyFieldListner(mobile). The mobile field is therefore not validated on blur. Gaining
        // focus puts the "+7 (" prefix into an empty field, and losing focus clears a field with
        // no digits typed.
        mobile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Removing a leading "+7" and then every non-digit leaves only what the user
                // typed; the prefix "+7 (" alone gives an empty string.
                String digits = mobile.getText().toString().replaceAll("^(\\+7)|\\D+", "");
                if(b && digits.isEmpty()) {
                    mobile.setText("+7 (");
                } else if (!b && digits.isEmpty()) {
                    mobile.setText("");
                }
            }
        });

        return view;
    }

    /**
     * The watcher validates after every text change, and the focus listener validates when focus
     * is lost. A later setOnFocusChangeListener on the same view replaces that focus listener.
     */
    private void emptyFieldListner(TextView editText, final String fieldName) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                validateEditText(editable, fieldName);
            }
        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b)
                    validateEditText(((EditText)view).getText(), fieldName);
            }
        });
    }

    /**
     * Empty text sets an error only on the wrapper matching fieldName. Non-empty text clears the
     * errors on all eleven wrappers, so filling one field also removes errors still shown for
     * other fields.
     */
    private void validateEditText(Editable editable, String fieldName) {
        if (TextUtils.isEmpty(editable)) {
            switch (fieldName) {
                case "name":
                    layoutEdtName.setError(getString(R.string.no_name_empty));
                    break;
                case "lastName":
                    layoutEdtLastName.setError(getString(R.string.no_name_empty));
                    break;
                case "mobile":
                    layoutEdtPhone.setError(getString(R.string.no_name_empty));
                    break;
                case "email":
                    layoutEdtEmail.setError(getString(R.string.no_name_empty));
                    break;
                case "nameIP":
                    predEdtName.setError(getString(R.string.no_name_empty));
                    break;
                case "lastNameIP":
                    predEdtLastName.setError(getString(R.string.no_name_empty));
                    break;
                case "mobileIP":
                    predEdtPhone.setError(getString(R.string.no_name_empty));
                    break;
                case "innIP":
                    predEdtINN.setError(getString(R.string.no_name_empty));
                    break;
                case "bankAccIP":
                    predEdtBankAcc.setError(getString(R.string.no_name_empty));
                    break;
                case "bankBikIP":
                    predEdtBankBik.setError(getString(R.string.no_name_empty));
                    break;
                case "emailIP":
                    predEdtEmail.setError(getString(R.string.no_name_empty));
                    break;
            }
        } else {
            layoutEdtName.setError(null);
            layoutEdtLastName.setError(null);
            layoutEdtPhone.setError(null);
            layoutEdtEmail.setError(null);
            predEdtName.setError(null);
            predEdtLastName.setError(null);
            predEdtPhone.setError(null);
            predEdtINN.setError(null);
            predEdtBankAcc.setError(null);
            predEdtBankBik.setError(null);
            predEdtEmail.setError(null);
        }
    }

    @Override
    public void onClick(View v) {
        // Trace of the normalization: "+7 (912) 345-67-89" loses the leading "+7" and then all
        // non-digits, giving "9123456789" (length 10), which is accepted. A partial "+7 (912) 34"
        // gives "91234" and shows the format alert.
        if (v.getId() == R.id.signup_button) {
            final String phone = mobile.getText().toString().replaceAll("^(\\+7)|\\D+", "");
            if (phone.length() == 10) {
                Bundle accountParams = new Bundle();
                accountParams.putString("first_name", name.getText().toString());
                accountParams.putString("middle_name", middleName.getText().toString());
                accountParams.putString("last_name", lastName.getText().toString());
                // The "+7" is added back, so the stored and sent number reads "+79123456789".
                accountParams.putString("mobile_number", "+7" + phone);
                accountParams.putString("email", email.getText().toString());
                // An AsyncTask runs only once, so every click builds a new task.
                new CreateAccount(accountParams).execute();
            } else {
                AppUtils.displayErrorAlert("Неверный формат номера телефона", getContext());
            }
        }
    }

    /**
     * Runs the sign-up request on a background thread. accountSource holds the form values, and
     * progressDialog blocks the screen from onPreExecute until a result arrives.
     */
    private class CreateAccount extends AsyncTask<Void, Void, Bundle> {
        ProgressDialog progressDialog;
        Bundle accountSource;

        public CreateAccount(Bundle accountParams) {
            if (accountParams != null &&
                    accountParams.containsKey("mobile_number") &&
                    !accountParams.getString("mobile_number").isEmpty() &&
                    accountParams.containsKey("email") &&
                    !accountParams.getString("email").isEmpty() &&
                    accountParams.containsKey("last_name") &&
                    !accountParams.getString("last_name").isEmpty() &&
                    accountParams.containsKey("first_name") &&
                    !accountParams.getString("first_name").isEmpty() &&
                    accountParams.containsKey("middle_name") &&
                    !accountParams.getString("middle_name").isEmpty()) {

            }
            // The Bundle copy constructor copies the entries, so the task keeps its own map of the
            // values.
            accountSource = new Bundle(accountParams);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getActivity().getString(R.string.message_network_request));
            // With setCancelable(false), back and outside touches do not dismiss the dialog. The
            // negative button is the only way out before the request finishes.
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(R.string.button_interrupt), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // cancel(true) interrupts the worker thread and marks the task cancelled.
                    // AsyncTask then calls onCancelled instead of onPostExecute.
                    CreateAccount.this.cancel(true);
                    dialog.dismiss();
                }
            });
            progressDialog.show();
        }

        @Override
        protected Bundle doInBackground(Void... voids) {
            // Cancellation is checked only here. Once the request has started, doInBackground runs
            // to its end.
            if (isCancelled()) {
                return null;
            }
            Bundle data = new Bundle();

            // The values are saved before the request, so preferences hold them even if the
            // request fails. middleName is written only when non-empty, so an earlier stored value
            // stays otherwise.
            AppUtils.saveSharedPreferencesStr("lastName", accountSource.getString("last_name"), getContext());
            AppUtils.saveSharedPreferencesStr("firstName", accountSource.getString("first_name"), getContext());
            if (accountSource.containsKey("middle_name") && !accountSource.getString("middle_name").isEmpty()) {
                AppUtils.saveSharedPreferencesStr("middleName", accountSource.getString("middle_name"), getContext());
            }
            AppUtils.saveSharedPreferencesStr("phone", accountSource.getString("mobile_number"), getContext());

            try {
                // Every value is URL-encoded as UTF-8 before being appended to the query.
                // customer_type=f is fixed, matching the individual panel.
                JSONObject resString = NetRequest.SendRequest(
                        "https://recycling-service.example/api/common?controller=account&task=create&customer_type=f" +
                                "&fam=" + URLEncoder.encode(accountSource.getString("last_name"), "utf-8") +
                                "&name=" + URLEncoder.encode(accountSource.getString("first_name"), "utf-8") +
                                "&otc=" + URLEncoder.encode(accountSource.getString("middle_name"), "utf-8") +
                                "&mobile=" + URLEncoder.encode(accountSource.getString("mobile_number"), "utf-8") +
                                "&email=" + URLEncoder.encode(accountSource.getString("email"), "utf-8") +
                                "&crea_confirm_call=1",
                        "", "").getData();
                // On a JSON or encoding exception, data stays the empty Bundle created above.
                // onPostExecute then finds no status and takes the default branch.
                data = AppUtils.jsonToBundle(resString);
            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return data;
        }

        @Override
        protected void onPostExecute(Bundle result) {
            // doInBackground returns null only when it was already cancelled at its start.
            if (isCancelled() || result == null) {
                return;
            }
            progressDialog.dismiss();

            String status = result.getString("status");
            Log.d("regResponce", result.toString());
            // A switch on a null String throws NullPointerException, so a missing status is mapped
            // to the text "null" and reaches the default case.
            String statusState = status == null ? "null" : status;
            switch (statusState) {
                case "Ok":
                    // Adds the full "+7…" number under "mobile", and the whole Bundle becomes
                    // ConfirmMobileFragment's arguments.
                    result.putString("mobile", accountSource.getString("mobile_number"));
                    Log.d("asdasd","ok");
                    Log.d("asdasd", String.valueOf(result));
                    // Relies on the static instance set in RegistrationActivity.onCreate, not on
                    // this fragment's own activity reference.
                    RegistrationActivity.instance().displayConfirmMobileDialog(result);
                    break;
                case "Error":
                    try {
                        // Only error code "534" shows a dialog with the server's message. A
                        // missing "error" key throws here and is caught, so no dialog appears, and
                        // any other code is only logged.
                        if (!result.getString("error").isEmpty() && result.getString("error").equals("534")) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                            dialog.setTitle("Ошибка регистрации")
                                    .setMessage(result.getString("message"))
                                    .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    })
                                    .setPositiveButton("Напомнить пароль?", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Same replace and back-stack pattern as
                                            // RegistrationActivity.changeFragment, so back returns
                                            // to this form.
                                            getFragmentManager().beginTransaction()
                                                    .replace(R.id.registration_container, new FogetPasswordFragment())
                                                    .addToBackStack("FogetPasswordFragment").commit();
                                            dialog.cancel();
                                        }
                                    });
                            dialog.show();
                        } } catch (Exception e) { e.printStackTrace(); }
                    Log.d("asdasd", "error");
                    Log.d("asdasd", String.valueOf(result));
                    break;
                // Covers unknown statuses and the empty Bundle left by a failed request; the
                // progress dialog is already dismissed, and the result is only logged.
                default:
                    Log.d("asdasd","default");
                    Log.d("asdasd", String.valueOf(result));
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
