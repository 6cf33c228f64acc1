/*
 * Second step of password recovery. It shows the phone number passed in, sends the typed
 * confirmation code to the account API, and offers an SMS resend after a 40-second countdown.
 * onViewCreated reads "mobile", "call_id" and "verify_id" from the arguments and starts the first
 * countdown. onClick either starts the verification task or requests an SMS and restarts the
 * countdown. When verification returns status "Ok", the whole response bundle becomes the
 * arguments of FogetPasswordResultFragment, which replaces this fragment in the registration
 * container and is added to the back stack.
 */
package com.jalnoMex.ui.activities.registration;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.jalnoMex.R;
import com.jalnoMex.utils.AppUtils;
import com.jalnoMex.utils.internet.NetRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;

public class FogetPasswordConfirmationFragment extends Fragment implements View.OnClickListener {

    private TextView f_p_text, confirmation_timeout_sms_text;
    private EditText f_p_code;
    private Button f_p_conf_button, sms_send_button_remember;
    /**
     * These are read from the fragment arguments in onViewCreated. callID goes with both requests;
     * verify_id is sent only with the code check.
     */
    private String callID, mobile, verify_id;
    /**
     * Countdown state is written on every tick. TimeBuff is never assigned, so it stays 0 and
     * UpdateTime equals the remaining milliseconds.
     */
    private long MillisecondTime, TimeBuff;
    private long UpdateTime = 0L;
    private int Seconds, Minutes, MilliSeconds;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the returned view to the
        // container.
        return inflater.inflate(R.layout.foget_password_code_confirm, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        f_p_text = view.findViewById(R.id.f_p_text);
        f_p_code = view.findViewById(R.id.f_p_code);
        f_p_conf_button = view.findViewById(R.id.f_p_conf_button);
        confirmation_timeout_sms_text = view.findViewById(R.id.confirmation_timeout_sms_text);
        sms_send_button_remember = view.findViewById(R.id.sms_send_button_remember);


        // getArguments() must be non-null here. FogetPasswordFragment passes the server response
        // with "mobile" added, and the two ids are read from that same bundle.
        mobile = getArguments().getString("mobile");
        callID = getArguments().getString("call_id");
        verify_id = getArguments().getString("verify_id");
        f_p_text.setText(getString(R.string.confirm_mobile_text, mobile));
        // onFinish later swaps the countdown text for the resend button.
        startTimer();
        f_p_conf_button.setOnClickListener(this);
        sms_send_button_remember.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.f_p_conf_button:
                String code = f_p_code.getText().toString();
                // checkCode accepts any non-empty text, so only an empty field gets the toast.
                if (!checkCode(code)){
                    Toast.makeText(getContext(), "Некорректный код", Toast.LENGTH_SHORT).show();
                }
                else
                    new RememberPasswordConfirm(verify_id, code, callID).execute();
                break;
            case R.id.sms_send_button_remember:
                // The hint switches to the SMS wording and the request starts. The resend button
                // is then hidden and the countdown shown again until the new 40-second timer
                // finishes.
                f_p_text.setText(getString(R.string.confirm_mobile_sms_text, mobile));
                new SendSMSAsyncTask(callID).execute();
                confirmation_timeout_sms_text.setVisibility(View.VISIBLE);
                sms_send_button_remember.setVisibility(View.GONE);
                startTimer();
                break;
        }
    }

    /**
     * Counts 40 s down in 1 s ticks. Each call creates and starts a separate timer instance.
     */
    public void startTimer() {
        new CountDownTimer(40000, 1000) {

            public void onTick(long millisUntilFinished) {
                MillisecondTime = millisUntilFinished;
                UpdateTime = TimeBuff + MillisecondTime;
                // Worked example: a tick with 39000 ms left gives UpdateTime 39000, Seconds 39,
                // Minutes 0 and MilliSeconds 0. Since the total never exceeds 40000 ms, Minutes
                // stays 0.
                Seconds = (int) (UpdateTime / 1000);
                Minutes = Seconds / 60;
                Seconds = Seconds % 60;
                MilliSeconds = (int) (UpdateTime % 1000);
                // Only the seconds are shown, zero-padded to two digits, so 5 s left displays as
                // "05".
                confirmation_timeout_sms_text.setText("Отправить СМС с кодом через "+ String.format("%02d", Seconds));

        
            }

            public void onFinish() {
                confirmation_timeout_sms_text.setVisibility(View.GONE);
                sms_send_button_remember.setVisibility(View.VISIBLE);
                
            }

        }.start();
    }

    /**
     * Any non-null string with at least one character passes; the content is left for the server
     * to check.
     */
    private boolean checkCode(String code){
        if (code == null){
            return false;
        }
        else{
            return code.length() >= 1;
        }
    
    }


    /**
     * Has no onPostExecute, so the parsed response is dropped and the screen does not react to the
     * SMS result.
     */
    private class SendSMSAsyncTask extends AsyncTask<Void, Void, Bundle> {
        String callid;

        public SendSMSAsyncTask(String id){
            callid = id;
        }
    



        @Override
        protected Bundle doInBackground(Void... params) {
            // Returns early only if cancel was called before the background work began.
            if (isCancelled()) return null;
            
            Bundle bundle = new Bundle();
            String url = "https://recycle.example/api/common?controller=account&task=send_confirm_sms&call_id=" + callid;
            
            try {
                // On a JSONException the empty Bundle created above is returned instead.
                bundle = AppUtils.jsonToBundle(NetRequest.SendRequest(url,"","").getData());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return bundle;
        }
    
    }

    /**
     * Verifies the entered code against verify_id and call_id. It shows a modal spinner while
     * running and navigates or shows an error when done.
     */
    private class RememberPasswordConfirm extends AsyncTask<Void, Void, Bundle> {
        String verifyid, code, call_id;
        ProgressDialog progressDialog;

        public  RememberPasswordConfirm(String verifyid, String code, String call_id){
            this.verifyid = verifyid;
            this.code = code;
            this.call_id = call_id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getActivity().getString(R.string.message_network_request));
            // The dialog cannot be dismissed by back or outside taps; only the interrupt button
            // closes it and cancels the task.
            progressDialog.setCancelable(false);
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getActivity().getString(R.string.button_interrupt), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // cancel(true) also interrupts the background thread if the request is already
                    // running.
                    RememberPasswordConfirm.this.cancel(true);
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
                // All three values are URL-encoded as UTF-8 before being put into the query
                // string.
                String url = "https://recycle.example/api/common?controller=account&task=verify_remember_mobile"
                        +"&verify_id="+ URLEncoder.encode(verifyid, "utf-8")+"&code="+URLEncoder.encode(code, "utf-8")
                        +"&&call_id="+ URLEncoder.encode(call_id, "utf-8");
        
                bundle = AppUtils.jsonToBundle(NetRequest.SendRequest(url, "", "").getData());
            } catch (JSONException | UnsupportedEncodingException e) {
                // A failed encode or parse leaves the empty bundle, which has no "status" and so
                // reaches the default branch below.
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
            // A missing status is mapped to "null" because switching on a null String throws a
            // NullPointerException; it then falls to default.
            if (strResult == null) strResult = "null";
            switch (strResult){
                case "Ok":
                    FogetPasswordResultFragment fogetPasswordResultFragment = new FogetPasswordResultFragment();
                    // The result fragment reads "login" and "password" from this response bundle.
                    fogetPasswordResultFragment.setArguments(bundle);
                    getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.registration_container, fogetPasswordResultFragment)
                            .addToBackStack("FogetPasswordResultFragment")
                            .commit();
                    break;

                case "Error":
                    Log.d("RememberPasswordConfirm", "error");
                    // The alert shows the server's "message" field as it is.
                    AppUtils.displayErrorAlert(bundle.getString("message"), getActivity());
                    break;

                default:
                    Log.d("RememberPasswordConfirm", "default");
                    AppUtils.displayErrorAlert(getString(R.string.error_unknown), getActivity());
                    break;
            }

        }
    }
}
