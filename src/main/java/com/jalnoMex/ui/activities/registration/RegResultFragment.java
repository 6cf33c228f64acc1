/*
 * Shown after registration succeeds. It displays the login and password that AccauntData has
 * stored, and its button opens UserActivity in a new task that replaces the current one.
 */
package com.jalnoMex.ui.activities.registration;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.jalnoMex.R;
import com.jalnoMex.ui.activities.user.UserActivity;
import com.jalnoMex.utils.AccauntData;

public class RegResultFragment extends Fragment implements View.OnClickListener {

    Button startApp;
    TextView dataTextView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reg_success, null);
        dataTextView = view.findViewById(R.id.long_data_text_view);
        startApp = view.findViewById(R.id.start_pay_button);
        startApp.setOnClickListener(this);
        // Reads the credentials from AccauntData, so they must be saved before this fragment's
        // view is created.
        dataTextView.setText(getString(R.string.your_login)+ AccauntData.getLogin(getActivity())+"\n"+getString(R.string.your_password)+AccauntData.getPassword(getActivity())+"\n");

        return view;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.start_pay_button){
            // NEW_TASK with CLEAR_TASK removes the registration activity, so back leaves the app
            // instead of returning here.
            Intent intent = new Intent(getActivity(), UserActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }
}
