/*
 * Login screen fragment that checks credentials against the server and routes the user onward. On
 * view creation it wires every button to one click handler, attaches empty-field validation to
 * both inputs, wipes the TinyDB preferences, resets the launcher badge and asks for any runtime
 * permissions not yet granted. Sign-in and demo both run LogInAsyncTask, which shows the spinner,
 * sends the credentials on a worker thread and reads the JSON "status". On "Ok" it stores the
 * credentials and profile fields, then opens the driver or user activity in a cleared task; other
 * outcomes show a modal alert. Registration and forgotten-password buttons swap fragments inside
 * registration_container.
 */
package com.jalnoMex.ui.activities.registration;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;
import com.jalnoMex.R;
import com.jalnoMex.constants.AddressAPI;
import com.jalnoMex.data.UserInfo;
import com.jalnoMex.ui.activities.AboutActivity;
import com.jalnoMex.ui.activities.driver.DriverActivity;
import com.jalnoMex.ui.activities.user.UserActivity;
import com.jalnoMex.utils.AccauntData;
import com.jalnoMex.utils.AppUtils;
import com.jalnoMex.utils.TinyDB;
import com.jalnoMex.utils.internet.NetRequest;

import java.util.ArrayList;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

public class AutorizationScreen extends Fragment {

    private TextView login;
    private TextView password;
    private TextView about;
    private Button demoButton;
    private Button fogetPass ;
    private TextInputLayout loginTextInputLayout, passwordTextInputLayout;
    private Button regButton;
    private Button signInButton;
    private ProgressBar progressBar;

    /**
     * Filled from the two fields only when the sign-in button is pressed, then passed to the login
     * task.
     */
    private String input_login, input_password;

    /**
     * Assigned in onViewCreated before requestRequiredPermissions reads it.
     */
    protected String[] mPermissionsToHave;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout attributes are not resolved against a
        // container.
        return inflater.inflate(R.layout.login_screen, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        login = view.findViewById(R.id.editTextLogin);
        password = view.findViewById(R.id.editTextPassword);
        about = getView().findViewById(R.id.login_about);
        regButton = view.findViewById(R.id.regButton);
        signInButton = view.findViewById(R.id.loginButton);
        demoButton = view.findViewById(R.id.demoButton);
        fogetPass = view.findViewById(R.id.foget_pass_button);

        loginTextInputLayout = view.findViewById(R.id.loginTextInputLayout);
        passwordTextInputLayout = view.findViewById(R.id.passwordTextInputLayout);

        progressBar = view.findViewById(R.id.login_progressBar);
        // Hidden until a login task's onPreExecute shows it.
        progressBar.setVisibility(View.INVISIBLE);

        regButton.setOnClickListener(this::onClick);
        signInButton.setOnClickListener(this::onClick);
        demoButton.setOnClickListener(this::onClick);
        fogetPass.setOnClickListener(this::onClick);
        about.setOnClickListener(this::onClick);

        // The key strings "login" and "pass" are what validateEditText switches on to pick the
        // layout that gets the error.
        emptyFieldListner(login, "login");
        emptyFieldListner(password, "pass");
        // permissions requested when the screen opens
        mPermissionsToHave = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECORD_AUDIO};

        // Clears everything TinyDB holds each time this screen's view is created.
        TinyDB preference = new TinyDB(getContext());
        preference.clear();

        //reset the counter of active notifications
        ShortcutBadger.applyCount(getContext(), 0);

        requestRequiredPermissions();
    }



    //валидация пустых полей
    private void emptyFieldListner(final TextView textView, String fieldName) {
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                validateEditText(s, fieldName);
            }
        });

        textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // The cast assumes the listener sits on an EditText.
                    validateEditText(((EditText) v).getText(), fieldName);
                }
            }
        });
    }

    private void validateEditText(Editable editable, String fieldName) {
        // Non-empty input clears the errors on both layouts, not just this field's. For example,
        // typing into login also removes a pending password error.
        if (!TextUtils.isEmpty(editable)) {
            loginTextInputLayout.setError(null);
            passwordTextInputLayout.setError(null);
        }
        else {
            // An unmatched key leaves both error states unchanged.
            switch (fieldName)
            {
                case "login":
                    loginTextInputLayout.setError(getString(R.string.no_name_empty));
                    break;

                case "pass":
                    passwordTextInputLayout.setError(getString(R.string.no_name_empty));
                    break;
            }
        }
    }

    /*This method will permit to hide the keyboard once user clicks any button.*/
    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getActivity().getCurrentFocus();
        // Without a focused view there is no window token to hide from, so nothing happens.
        if (inputMethodManager != null && view != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void onClick(View v) {

        int viewID = v.getId();

        // Runs before every click, including ids that match no case.
        hideKeyboard();
        switch (viewID) {
            case R.id.regButton: //переход на экран регистрации
                // Replacing with a back-stack entry lets Back return to this login screen.
                FragmentManager fm2 = getFragmentManager();
                fm2.beginTransaction().replace(R.id.registration_container, new UserRegFragment())
                        .addToBackStack("UserRegFragment").commit();

                break;

            case R.id.loginButton: //кнопка для входа в приложение
                input_login = login.getText().toString();
                input_password = password.getText().toString();

                // Only emptiness is checked. A whitespace-only value counts as filled and is sent
                // to the server.
                if (!input_login.isEmpty() && !input_password.isEmpty())
                {
                    new LogInAsyncTask(input_login, input_password).execute();
                }
                else
                {
                    showAlert(getString(R.string.enter_auth_info));
                }

                break;

            case R.id.login_about:
                startActivity(new Intent(getActivity(), AboutActivity.class));
                break;

            case R.id.foget_pass_button:
                FragmentManager fm1 = getFragmentManager();
                fm1.beginTransaction().replace(R.id.registration_container, new FogetPasswordFragment())
                        .addToBackStack("FogetPasswordFragment").commit();

                break;

            case R.id.demoButton:
                // Demo access goes through the same login request and response handling, with
                // fixed credentials.
                new LogInAsyncTask("32132", "65465").execute();
                break;

            default:
                break;
        }
    }

    /*This method will initiate showing up an alert dialog window.*/
    private void showAlert(String msg) {

        // Not cancelable, so the dialog closes only through its OK button.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msg)
                .setCancelable(false)
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void requestRequiredPermissions() {
        requestPermissionsIfNotGranted(mPermissionsToHave, 1);
    }

    public boolean checkPermission(String permission) {
        PackageManager pm = getActivity().getPackageManager();
        return pm.checkPermission(permission, getActivity().getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Collects only permissions not already granted. A null array or a fully granted list leads to
     * no request.
     */
    private void requestPermissionsIfNotGranted(String[] permissions, int requestCode) {
        ArrayList<String> permissionsNotGranted = new ArrayList<>();
        if (permissions != null)
            for (String permission : permissions) {
                if (!checkPermission(permission)) {
                    permissionsNotGranted.add(permission);
                }
            }
        if (permissionsNotGranted.size() > 0) {
            String[] array = permissionsNotGranted.toArray(new String[permissionsNotGranted
                    .size()]);

            KeyguardManager myKM = (KeyguardManager) getActivity().getSystemService(Context
                    .KEYGUARD_SERVICE);

            // While the keyguard restricts input (device locked), no request is made and the
            // permissions stay ungranted until this screen is created again.
            if (!myKM.inKeyguardRestrictedInputMode()) {
                ActivityCompat.requestPermissions(getActivity(), array, requestCode);
            }
        }

    }

    /**
     * Runs one login round trip: the spinner shows on the UI thread, the request goes out on a
     * worker thread, and the response is handled back on the UI thread.
     */
    private class LogInAsyncTask extends AsyncTask<Void, Void, JSONObject> {

        String log, pass;
        Bundle accountSource;

        public LogInAsyncTask(String log, String pass) {
           this.log = log;
           this.pass = pass;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            // A task cancelled before it runs returns null, which onPostExecute ignores.
            if(isCancelled()) {
                return null;
            }

            String urlString = "https://recycle-app.example/api/common?" + "controller=account&task=login";

            // The credentials are sent as request parameters built by AddressAPI.getAccountParams.
            // The JSON returned by getData may be null, which skips all handling.
            return NetRequest.SendRequest(urlString, "", AddressAPI.getAccountParams(log, pass)).getData();
        }

        @Override
        protected void onPostExecute(JSONObject data) {
            if(isCancelled()) {
                return;
            }
            if(data != null) {
                try {
                    progressBar.setVisibility(View.INVISIBLE);
                    Log.d("asdas", data.toString());
                    String result = data.getString("status");
                    if (result == null)
                    {
                        result = "null";
                    }

                    // "Ok" signs the user in. "Error" shows the server's "message". Any other
                    // status shows that message or a generic error.
                    switch (result) {
                         case "Ok":
                            // Credentials are saved before any optional field is read, so they
                            // remain stored even if a later field lookup throws.
                            AccauntData.saveAuthInfo(getActivity(), log, pass);

                            // Optional fields are stored only when present and non-empty. Mobile
                            // and email are also persisted in shared preferences under "phone" and
                            // "email".
                            if(data.has("postname") && !data.getString("postname").isEmpty())
                                UserInfo.setRole(data.getString("postname"));
                            if(data.has("mobile") && !data.getString("mobile").isEmpty()) {
                                UserInfo.setMobile(data.getString("mobile"));
                                AppUtils.saveSharedPreferencesStr("phone", data.getString("mobile"), getContext());
                            }
                            // "userfio" and "rolename" are read without has() checks. If either is
                            // missing, getString throws and the catch below shows the generic
                            // error alert.
                            UserInfo.setUserfio(data.getString("userfio"));
                            if(data.has("email") && !data.getString("email").isEmpty()){
                                UserInfo.setEmail(data.getString("email"));
                                AppUtils.saveSharedPreferencesStr("email", data.getString("email"), getContext());
                            }

                            // Only the exact role "driver" opens DriverActivity; any other role
                            // opens UserActivity. The clear-task flags keep Back from returning to
                            // login.
                            if(data.getString("rolename").equals("driver")) {
                                startActivity(new Intent(getActivity(), DriverActivity.class).addFlags
                                        (Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            } else {
                                startActivity(new Intent(getActivity(), UserActivity.class).addFlags
                                        (Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            }

                            break;

                        case "Error":
                            showAlert(data.getString("message"));
                            break;

                        default:

                            String error_text = getString(R.string.error_unknown);

                            // For example, status "Blocked" with message "Account locked" shows
                            // "Account locked". If "message" is absent, getString throws and the
                            // catch shows error_unknown instead.
                            if(data.getString("message") != null && !data.getString("message").isEmpty())
                                error_text = data.getString("message");

                            showAlert(error_text);
                            break;
                    }

                } catch (Exception e) {
                    // Any parsing failure in the branches above ends here with the generic
                    // unknown-error alert.
                    e.printStackTrace();
                    showAlert(getString(R.string.error_unknown));
                }
            }

        }
    }



}
