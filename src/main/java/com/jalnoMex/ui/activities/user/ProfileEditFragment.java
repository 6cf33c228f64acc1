/*
 * Shows an editable profile form prefilled from the "fio", "adr", "nomer" and "mail" arguments,
 * where the full name is split on spaces into last, first and middle name fields. The argument
 * values are kept in fields so that onResume can write them into the form again. Tapping the
 * profile_valid image saves all six field texts to shared preferences through AppUtils and passes
 * them to ProfileActivity.setData. It then calls the host's onResume and onBackPressed, so the
 * host activity must be a ProfileActivity.
 */
package com.jalnoMex.ui.activities.user;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalnoMex.R;
import com.jalnoMex.utils.AppUtils;

public class ProfileEditFragment extends Fragment implements View.OnClickListener {

    private TextView txtLastName;
    private TextView txtFirstName;
    private TextView txtMiddleName;
    private TextView txtAdres;
    /**
     * Raw argument strings, possibly null, reused by every call to setTextToEdits.
     */
    private String fio;
    private String adr;
    private String nomer;
    private String mail;
    private TextView txtPhone;
    private TextView txtEmail;
    private ImageView mValid;

    public ProfileEditFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_edit_fragment, null);
        mValid = view.findViewById(R.id.profile_valid);
        txtLastName = view.findViewById(R.id.contactLastName);
        txtFirstName = view.findViewById(R.id.contactFirstName);
        txtMiddleName = view.findViewById(R.id.contactMiddleName);
        txtAdres = view.findViewById(R.id.contactAdress);
        txtPhone = view.findViewById(R.id.contactPhone);
        txtEmail = view.findViewById(R.id.contactEmail);
        mValid.setOnClickListener(this);

        // Bundle.get returns an Object, so each value goes through getStringFromArgs, which turns
        // any non-String extra into text with toString.
        Bundle args = getArguments();
        fio = getStringFromArgs(args.get("fio"));
        adr = getStringFromArgs(args.get("adr"));
        nomer = getStringFromArgs(args.get("nomer"));
        mail = getStringFromArgs(args.get("mail"));

        setTextToEdits(fio, adr, nomer, mail);

        return view;
    }

    /**
     * Returns null when the key is missing, which setTextToEdits treats as "leave the field
     * unchanged".
     */
    private String getStringFromArgs(Object args) {
        String result = null;
        if (args != null) {
            result = args.toString();
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateView on every resume, so any non-empty argument value replaces
        // whatever the user typed before the fragment paused.
        setTextToEdits(fio, adr, nomer, mail);
    }

    private void setTextToEdits(String fio, String adr, String nomer, String mail) {
        // The name needs at least two characters and is split on single spaces: "Ivanov Ivan
        // Petrovich" fills all three fields, a single word fills only the last name, and words
        // after the third are dropped; "A  B" splits into "A", "", "B", so the first name is blank
        // and the middle name is "B".
        if (fio != null && !fio.isEmpty() && fio.length() > 1) {
            String[] split = fio.split(" ");
            txtLastName.setText(split[0]);
            if (split.length > 1) {
                txtFirstName.setText(split[1]);
            }
            if (split.length > 2 && split[2] != null) {
                txtMiddleName.setText(split[2]);
            }
        }
        // A null or empty value leaves the field's current text as it is.
        if (adr != null && !adr.isEmpty()) {
            txtAdres.setText(adr);
        }
        if (nomer != null && !nomer.isEmpty()) {
            txtPhone.setText(nomer);
        }
        if (mail != null && !mail.isEmpty()) {
            txtEmail.setText(mail);
        }
    }

    @Override
    public void onClick(View v) {
        // Hides the keyboard first, persists the six values, then hands them to the activity and
        // leaves; the field texts are read again at each step, so they must not change in between.
        if (v.getId() == R.id.profile_valid) {
            hideKeyboard();
            AppUtils.saveSharedPreferencesStr("lastName", txtLastName.getText().toString(), getContext());
            AppUtils.saveSharedPreferencesStr("firstName", txtFirstName.getText().toString(), getContext());
            AppUtils.saveSharedPreferencesStr("middleName", txtMiddleName.getText().toString(), getContext());
            AppUtils.saveSharedPreferencesStr("adres", txtAdres.getText().toString(), getContext());
            AppUtils.saveSharedPreferencesStr("phone", txtPhone.getText().toString(), getContext());
            AppUtils.saveSharedPreferencesStr("email", txtEmail.getText().toString(), getContext());
            // Builds ProfileActivity.setData with the values in the order last name, first name,
            // middle name, address, phone, email.
            new ProfileActivity.setData(txtLastName.getText().toString(), txtFirstName.getText().toString(), txtMiddleName.getText().toString(),
                    txtAdres.getText().toString(), txtPhone.getText().toString(), txtEmail.getText().toString());
            ((ProfileActivity)getActivity()).onResume();
            ((ProfileActivity)getActivity()).onBackPressed();
        }
    }

    /**
     * Does nothing when no view in the activity has focus; otherwise the focused view's window
     * token identifies the keyboard to hide.
     */
    public void hideKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

}
