/*
 * First step of password recovery. The user enters a phone number in a field masked as "+7 (___)
 * ___-__-__", and the text is validated to ten digits after the +7 prefix. That number is sent to
 * the account API's remember_password task. On status "Ok", the response bundle with "mobile"
 * added becomes the arguments of FogetPasswordConfirmationFragment, which replaces this fragment
 * in the registration container and is added to the back stack. The field's error state is kept in
 * layoutPhone by validateEditText, which a text watcher and the submit button both call.
 */
package com.jalnoMex.ui.activities.registration;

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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputLayout;
import com.jalnoMex.R;
import com.jalnoMex.utils.AppUtils;
import com.jalnoMex.utils.internet.NetRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;

import ru.tinkoff.decoro.MaskImpl;
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser;
import ru.tinkoff.decoro.slots.Slot;
import ru.tinkoff.decoro.watchers.MaskFormatWatcher;

public class FogetPasswordFragment extends Fragment {

    private EditText phone;
    private Button button;
    private TextInputLayout layoutPhone;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.foget_password_fragment, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        phone = view.findViewById(R.id.f_p_phone);
        // A view keeps a single focus listener, so the one set inside this call is replaced by the
        // listener below. Only its text watcher stays active.
        emptyFieldListner(phone);
        // Found after the watcher is installed. This works because validateEditText runs only on
        // later text changes.
        layoutPhone = view.findViewById(R.id.layout_f_p_phone);
        phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Strips a leading "+7", then every non-digit. For example, "+7 (912) 345-67-89"
                // becomes "9123456789", while "+7 (" becomes "".
                String digits = phone.getText().toString().replaceAll("^(\\+7)|\\D+", "");
                // Focusing an empty field pre-fills the prefix. Leaving it with no digits clears
                // it, so the field goes back to its empty state.
                if (hasFocus && digits.isEmpty()){
                    phone.setText("+7 (");
                }
                else if (!hasFocus && digits.isEmpty()){
                    phone.setText("");
                }
            }
        });
        button = view.findViewById(R.id.f_p_button);
        UnderscoreDigitSlotsParser slotsParser = new UnderscoreDigitSlotsParser();
        Slot[] slots = slotsParser.parseSlots("+7 (___) ___-__-__");
        // A terminated mask, so input stops at the last slot of the pattern.
        MaskImpl mask = MaskImpl.createTerminated(slots);
        MaskFormatWatcher maskFormatWatcher = new MaskFormatWatcher(mask);
        maskFormatWatcher.installOn(phone);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field only triggers the empty-field error; no request is sent.
                if (TextUtils.isEmpty(phone.getText())) {
                    validateEditText(phone.getText());
                } else {
                    String newNumber = phone.getText().toString().replaceAll("^(\\+7)|\\D+", "");
                    // Exactly ten digits are required. "+7 (912) 345-67-89" is sent as
                    // "+79123456789", while "+7 (912) 34" has five digits and gets the error.
                    if (newNumber.length() == 10) {
                        newNumber = "+7" + newNumber;
                        new RememberPassword(newNumber).execute();

                    } else {
                        layoutPhone.setError(getString(R.string.incorrect_number));
                    }
                }
            }
        });
    }

    /**
     * Re-validates after every edit through the watcher, and on focus loss through a listener that
     * the caller may replace.
     */
    private void emptyFieldListner(TextView view){
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                validateEditText(s);
            }
        });
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validateEditText(((EditText) v).getText());
                }
            }
        });
    }

    /**
     * Sets the empty-field error text when the content is empty and clears the error otherwise.
     * Length is checked only on submit.
     */
    private void validateEditText(Editable s) {
        if (TextUtils.isEmpty(s)) {
            layoutPhone.setError(getString(R.string.no_name_empty));
        } else {
            layoutPhone.setError(null);
        }
    }

    /**
     * Asks the server to start recovery for phoneNumber, which must already be in "+7" plus ten
     * digits form. A modal spinner is shown meanwhile.
     */
    private class RememberPassword extends AsyncTask<Void, Void, Bundle> {
        ProgressDialog progressDialog;
        String phoneNumber;

        public RememberPassword(String number) {
            phoneNumber = number;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getActivity().getString(R.string.message_network_request));
            progressDialog.setCancelable(false);
            // The interrupt button cancels the task with thread interruption and closes the
            // dialog.
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getActivity().getString(R.string.button_interrupt), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    RememberPassword.this.cancel(true);
                    dialog.dismiss();
                }
            });
            progressDialog.show();
        }


        @Override
        protected Bundle doInBackground(Void... params) {
            if (isCancelled()) return null;

            Bundle bundle = new Bundle();
            try {
                // URL-encoding turns the leading "+" into "%2B" so it is not read as a space.
                String url = "https://recycle.example/api/common?controller=account&task=remember_password"
                        +"&mobile="+ URLEncoder.encode(phoneNumber, "utf-8")+"&crea_confirm_call=1";
                bundle = AppUtils.jsonToBundle(NetRequest.SendRequest(url,"","").getData());
            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return bundle;
        }

        @Override
        protected void onPostExecute(Bundle bundle) {
            super.onPostExecute(bundle);

            // Returns before dismissing the dialog when the task was cancelled or produced no
            // bundle.
            if (isCancelled() || bundle == null) return;

            progressDialog.dismiss();

            String strResult = bundle.getString("status");
            Log.d("asdasd", String.valueOf(bundle));
            // Maps a missing status to "null" so the String switch does not throw.
            if (strResult == null) strResult = "null";
            switch (strResult){
                case "Ok":
                    // Added so the confirmation screen can show the number. That screen also reads
                    // "call_id" and "verify_id" from this same bundle.
                    bundle.putString("mobile", phoneNumber);
                    Log.d("asdasd", "ok");
                    Log.d("asdasd", String.valueOf(bundle));
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    FogetPasswordConfirmationFragment FoCF = new FogetPasswordConfirmationFragment();
                    FoCF.setArguments(bundle);
                    fragmentTransaction.replace(R.id.registration_container, FoCF).addToBackStack("FogetPasswordConfirmationFragment").commit();
                    break;

                case "Error":
                    Log.d("asdasd", "error");
                    Log.d("asdasd", String.valueOf(bundle));
                    // Shows the server's own message for an explicit error status.
                    AppUtils.displayErrorAlert(bundle.getString("message"), getActivity());
                    break;

                default:
                    Log.d("asdasd", "default");
                    Log.d("asdasd", String.valueOf(bundle));
                    AppUtils.displayErrorAlert(getString(R.string.error_unknown), getActivity());
                    break;
            }

        }
    }
}
