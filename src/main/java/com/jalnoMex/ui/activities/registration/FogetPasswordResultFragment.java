/*
 * Final recovery step. It shows the login and password that the verification response passed in.
 * On button press it logs in with them through the account API's login task. On success it stores
 * the credentials through AccauntData and sets the role and name in UserInfo. It then opens
 * DriverActivity or UserActivity in a fresh task, depending on the returned "rolename". Error
 * responses are shown in a non-cancellable alert built by showAlert.
 */
package com.jalnoMex.ui.activities.registration;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.jalnoMex.R;
import com.jalnoMex.constants.AddressAPI;
import com.jalnoMex.data.UserInfo;
import com.jalnoMex.ui.activities.driver.DriverActivity;
import com.jalnoMex.ui.activities.user.UserActivity;
import com.jalnoMex.utils.AccauntData;
import com.jalnoMex.utils.AppUtils;
import com.jalnoMex.utils.internet.NetRequest;


import org.json.JSONException;

public class FogetPasswordResultFragment extends Fragment {

    private TextView f_p_res_login, f_p_res_pass;
    private Button remember_success;
    private String login, password;
    /**
     * Held at fragment level; a new dialog is created in each login task's onPreExecute.
     */
    private ProgressDialog progressDialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.foget_password_result, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        f_p_res_login = view.findViewById(R.id.f_p_res_text);
        remember_success = view.findViewById(R.id.remember_success);
        // The arguments are the verification response from FogetPasswordConfirmationFragment,
        // which must carry "login" and "password".
        login = getArguments().getString("login");
        password = getArguments().getString("password");
        // Both values are shown on one text view, each on its own line after its label.
        f_p_res_login.setText(getString(R.string.your_login) + login +"\n"+ getString(R.string.your_password) + password + "\n");
        remember_success.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press starts a new login task with the same credentials.
                new LogInAsyncTask(login, password).execute();
            }
        });


    }

    private class LogInAsyncTask extends AsyncTask<Void, Void, Bundle> {

        String log;
        String pass;
        Bundle accountSource;

        public LogInAsyncTask(String login, String pass) {
            log = login;
            this.pass = pass;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getActivity().getString(R.string.message_network_request));
            // The dialog cannot be dismissed by back or outside taps; only its interrupt button
            // cancels the task.
            progressDialog.setCancelable(false);
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getActivity().getString(R.string.button_interrupt), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LogInAsyncTask.this.cancel(true);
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
                String url = "https://recycle.example/api/common?controller=account&task=login";
                // String.valueOf turns a null login or password into the text "null" rather than
                // throwing.
                bundle = AppUtils.jsonToBundle(NetRequest.SendRequest(url,"",
                        AddressAPI.getAccountParams(String.valueOf(log), String.valueOf(pass))).getData());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return bundle;
        }

        @Override
        protected void onPostExecute(Bundle accountResult) {
            super.onPostExecute(accountResult);

            // Returns before dismissing the dialog when the task was cancelled or produced no
            // bundle.
            if (isCancelled() || accountResult == null) return;

            progressDialog.dismiss();

            String strResult = accountResult.getString("status");
            Log.d("asdas", accountResult.toString());
            // A missing status becomes "null" so the String switch does not throw and falls to
            // default.
            if (strResult == null) strResult = "null";
            switch (strResult){
                case "Ok":
                    // Credentials are saved before navigating so the next activity can read them.
                    AccauntData.saveAuthInfo(getActivity(), log, pass);
                    UserInfo.setRole(accountResult.getString("postname"));
                    UserInfo.setUserfio(accountResult.getString("userfio"));
                    // The response must contain "rolename", since equals is called on it directly.
                    // Only "driver" opens DriverActivity; every other role opens UserActivity.
                    if (accountResult.getString("rolename").equals("driver")){
                        // NEW_TASK with CLEAR_TASK drops the registration screens, so back does
                        // not return here.
                        Intent intent = new Intent(getActivity(), DriverActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                    else {
                        Intent intent = new Intent(getActivity(), UserActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }

            
                    break;

                case "Error":
                    showAlert(accountResult.getString("message"));
                    break;

                default:
                    String message = null;
                    // Uses the server message when present and non-empty; otherwise it falls back
                    // to the generic unknown-error text.
                    if (accountResult.getString("message") != null && !accountResult.getString("message").isEmpty())
                        message = accountResult.getString("message");
                    else
                        message = getString(R.string.error_unknown);
                    showAlert(message);
                    break;
            }
        }
    }

    private void showAlert(String txtMessage) {
        // Builds a modal alert that only its OK button closes.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(txtMessage).setCancelable(false)
                .setNegativeButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
