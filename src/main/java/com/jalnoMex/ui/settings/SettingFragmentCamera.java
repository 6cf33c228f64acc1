/*
 * Shows two radio buttons in camRadioGroup and stores the choice as the TinyDB boolean
 * "useOptimalCam", true when never stored. When the view is built, true checks optimal and false
 * checks standart, and each later selection writes true for optimal or false for standart.
 */
package com.jalnoMex.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.jalnoMex.R;
import com.jalnoMex.utils.TinyDB;

public class SettingFragmentCamera extends Fragment {
    Boolean useOptimalCam;
    RadioButton standart, optimal;
    private TinyDB tinyDB;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.pref_camera_settings, null);

        standart=rootView.findViewById(R.id.standartCam);
        optimal=rootView.findViewById(R.id.optimalCam);
        tinyDB = new TinyDB(getContext());
        try {
            useOptimalCam = tinyDB.getBoolean("useOptimalCam", true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // Both buttons are set explicitly before the group listener is attached, so restoring the
        // choice writes nothing back.
        if(useOptimalCam){
            optimal.setChecked(true);
            standart.setChecked(false);
        }else {
            standart.setChecked(true);
            optimal.setChecked(false);

        }
        RadioGroup radioGroup = rootView.findViewById(R.id.camRadioGroup);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Any other id, such as -1 when the group is cleared, leaves the stored value as
                // it was.
                switch (checkedId){
                    case R.id.optimalCam:
                        tinyDB.putBoolean("useOptimalCam", true);
                        break;
                    case R.id.standartCam:
                        tinyDB.putBoolean("useOptimalCam", false);
                        break;
                    default:
                        break;
                }

            }
        });



        return rootView;
    }


}
