package com.jalnoMex.ui.activities.driver;

import android.app.ProgressDialog;

import androidx.fragment.app.Fragment;

import com.jalnoMex.R;
import com.jalnoMex.ui.activities.HomeActivity;

/**
 * Домашний экран водителя
 */
public class DriverActivity extends HomeActivity {

    private ProgressDialog getWaysProgressDialog;

    @Override
    protected String role() {
        return "driver";
    }

    @Override
    protected Fragment homeFragment() {
        return new Fragment();
    }

    // окно загрузки путевых листов
    public void initGetWaysProgressDialog() {
        dismissGetWaysProgressDialog();
        getWaysProgressDialog = ProgressDialog.show(this, null, getString(R.string.message_get_waybills));
    }

    public void dismissGetWaysProgressDialog() {
        if (getWaysProgressDialog != null) {
            getWaysProgressDialog.dismiss();
            getWaysProgressDialog = null;
        }
    }
}
