/*
 * Confirmation screen that verifies a phone number with a code during registration. It takes
 * login, password, mobile and call id from the fragment arguments, shows the number and starts a
 * 40-second countdown whose end reveals the resend-SMS button. Submitting a non-empty code runs
 * ConfCodeSenderAsyncTask, which sends the URL-encoded login and code and converts the JSON reply
 * to a Bundle. "Ok" saves the credentials and hands off to RegistrationActivity's result dialog;
 * any other reply shows an alert that then opens UserActivity. Resending runs SendSMSAsyncTask
 * with the call id, hides the button and restarts the countdown.
 */
package com.jalnoMex.ui.activities.registration;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.jalnoMex.R;
import com.jalnoMex.ui.activities.user.UserActivity;
import com.jalnoMex.utils.AccauntData;
import com.jalnoMex.utils.AppUtils;
import com.jalnoMex.utils.internet.NetRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;

public class ConfirmMobileFragment extends Fragment implements View.OnClickListener{

    TextView mobileTextView, timeoutTextView;
    EditText editCode;
    Button codeSendButton, smsSendButton;
    /**
     * All four are read from the arguments in onCreateView and stay fixed for this fragment's
     * lifetime.
     */
    String loginFromBundle, passwordFrombandle, mobileFromBundle, callID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.confirmation_mobile, null);
        mobileTextView = view.findViewById(R.id.mobile_text_view);
        editCode = view.findViewById(R.id.edit_code);
        codeSendButton = view.findViewById(R.id.code_send_button);
        codeSendButton.setOnClickListener(this);
        smsSendButton = view.findViewById(R.id.sms_send_button);
        smsSendButton.setOnClickListener(this);
        timeoutTextView = view.findViewById(R.id.confirmation_timeout_text);

        // The fragment needs arguments set before its view is created; a null bundle fails here.
        loginFromBundle = getArguments().getString("login");
        passwordFrombandle = getArguments().getString("password");
        mobileFromBundle = getArguments().getString("mobile");
        callID = getArguments().getString("call_id");

        mobileTextView.setText(getContext().getString(R.string.confirm_mobile_text, mobileFromBundle));
        // When this first countdown finishes, the resend-SMS button becomes visible.
        startTimer();

        return view;
    }

    @Override
    public void onClick(View v) {
        int buttID = v.getId();

        //кнопка отправки кода подтверждения
        if(buttID == R.id.code_send_button)
        {
            sendConfCodeReq(editCode.getText().toString());
        }

        //отправка СМС с кодом подтверждения
        if(buttID == R.id.sms_send_button)
        {
            // Hiding the button and restarting the timer allows at most one resend per 40-second
            // countdown. The task's response is not shown to the user.
            mobileTextView.setText(getContext().getString(R.string.confirm_mobile_sms_text, mobileFromBundle));
            new SendSMSAsyncTask(callID).execute();
            timeoutTextView.setVisibility(View.VISIBLE);
            smsSendButton.setVisibility(View.GONE);
            startTimer();
        }
    }

    private void sendConfCodeReq(String code)
    {
        // An invalid code only shows a toast; no request is made.
        if(!checkCode(code))
        {
            showToast("Некорректный код");
            return;
        }

        new ConfCodeSenderAsyncTask(loginFromBundle, code).execute();
    }


    //проверка корректности кода потверждения
    private boolean checkCode(String code)
    {
        if(code == null)
        {
            return false;
        }
        if(code.length() >= 1)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /*this method will give information about errors.*/
    public void showToast(String msg) {
        // Null or empty messages produce no toast.
        if ((msg == null) || (msg.length() < 1))
            return;
        Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.show();
    }

    /**
     * Dismissing with OK always moves to UserActivity in a cleared task, whatever the title or
     * message.
     */
    private void showAlertAndFinish(String title, String msg){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setNegativeButton(getActivity().getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                startActivity((new Intent(getActivity(), UserActivity.class))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // URL-encodes a query parameter value so it cannot alter the request
    private static String encodeParam(String value) {
        try {
            // String.valueOf turns null into the text "null" before encoding. For example, "a b&c"
            // becomes "a+b%26c", so an ampersand cannot start a new query parameter.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }


    //таск отправки кода подтверждения
    private class ConfCodeSenderAsyncTask extends AsyncTask<Void, Void, Bundle> {

        String login, code;
        ProgressDialog progressDialog;

        public ConfCodeSenderAsyncTask(String login, String code) {
            this.login = login;
            this.code = code;
        }

        @Override
        protected void onPreExecute() {
            // A modal spinner whose interrupt button calls cancel(true) on this task.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getActivity()
                    .getString(R.string.message_network_request));
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getContext().getString(R.string.button_interrupt),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            ConfCodeSenderAsyncTask.this.cancel(true);
                            dialog.dismiss();
                        }
                    });
            progressDialog.show();
        }

        @Override
        protected Bundle doInBackground(Void... voids) {
            if(isCancelled()) {
                return null;
            }
            // Starting with an empty Bundle means a JSON conversion failure still returns a
            // non-null result, which ends in the unknown-error branch.
            Bundle result = new Bundle();

            String urlString = "https://recycle-app.example/api/common?" + "controller=account&task=verify_mobile"
                    + "&login=" + encodeParam(login) + "&code=" + encodeParam(code);

            try {
                result = AppUtils.jsonToBundle(NetRequest.SendRequest(urlString, "", "").getData());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Bundle data) {
            if(isCancelled()) {
                return;
            }

            if(data != null) {
                progressDialog.dismiss();

                // "result" is preferred, with "status" as the fallback. If both are missing,
                // String.valueOf(null) yields "null", which falls to default.
                switch (data.getString("result", String.valueOf(data.getString("status")))) {

                    case "Ok":
                        // Stores the login and password from the fragment arguments, so the saved
                        // pair matches what the registration flow passed in.
                        AccauntData.saveAuthInfo(getActivity(), loginFromBundle, passwordFrombandle);
                        RegistrationActivity.instance().displayRegResultDialog();
                        break;

                    case "Error":
                        showAlertAndFinish(getString(R.string.error), data.getString("message"));
                        break;

                    default:
                        showAlertAndFinish(getString(R.string.error), getString(R.string.error_unknown));
                        break;
                }
            }

        }

    }


    //таск повторной отправки СМС с кодом подтверждения
    private class SendSMSAsyncTask extends AsyncTask<Void, Void, Bundle> {

        /**
         * The call id from the arguments, appended to the request query as is.
         */
        String callid;

        public SendSMSAsyncTask(String callid) {
            this.callid = callid;
        }

        @Override
        protected Bundle doInBackground(Void... voids) {
            if(isCancelled()) {
                return null;
            }
            Bundle result = new Bundle();

            String urlString = "https://recycle-app.example/api/common?" + "controller=account&task=send_confirm_sms"
                    + "&call_id=" + callid;

            try {
                result = AppUtils.jsonToBundle(NetRequest.SendRequest(urlString, "", "").getData());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // With no onPostExecute, the returned Bundle is discarded.
            return result;
        }
    }

    /**
     * TimeBuff is never changed from 0, so UpdateTime equals the milliseconds remaining, and only
     * Seconds is shown.
     */
    int Seconds, Minutes, MilliSeconds ;
    long MillisecondTime, TimeBuff, UpdateTime = 0L ;
    public void startTimer() {
        // Counts down 40000 ms in 1000 ms ticks. For example, l = 25400 gives Seconds = 25 and
        // Minutes = 0, because the 40 s span never reaches a minute.
        CountDownTimer countDownTimer = new CountDownTimer(40000, 1000) {
            @Override
            public void onTick(long l) {
                MillisecondTime = l;
                UpdateTime = TimeBuff + MillisecondTime;
                Seconds = (int) (UpdateTime / 1000);
                Minutes = Seconds / 60;
                Seconds = Seconds % 60;
                MilliSeconds = (int) (UpdateTime % 1000);
                // Two-digit format, so 7 seconds shows as "07".
                timeoutTextView.setText("Отправить СМС с кодом через " + String.format("%02d", Seconds));
            }
            @Override
            public void onFinish()
            {
                // The countdown's end swaps the timeout text for the resend button.
                timeoutTextView.setVisibility(View.GONE);
                smsSendButton.setVisibility(View.VISIBLE);
            }
        };
        countDownTimer.start();
    }
}
