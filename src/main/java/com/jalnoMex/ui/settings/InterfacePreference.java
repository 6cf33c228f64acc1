/*
 * Binds the checkbox chkbxHideWorkedWays to the TinyDB boolean "hideWorkedWays", which is true
 * when never stored. The stored value checks or unchecks the box on view creation, and each later
 * toggle stores the new state under the same key.
 */
package com.jalnoMex.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

import com.jalnoMex.R;
import com.jalnoMex.utils.TinyDB;

public class InterfacePreference extends Fragment {

    private CheckBox chkbxHideWorkedWays;
    private TinyDB tinyDB;
    Boolean hideWorkedWays;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.pref_interface_options, null);

        chkbxHideWorkedWays =myView.findViewById(R.id.chkbxHideWorkedWays);

        tinyDB = new TinyDB(getContext());
        try {
            hideWorkedWays = tinyDB.getBoolean("hideWorkedWays", true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // The box is set before its listener exists at the next step, so this restore writes
        // nothing back.
        if(hideWorkedWays){
            chkbxHideWorkedWays.setChecked(true);
        }else {
            chkbxHideWorkedWays.setChecked(false);
        }
        chkbxHideWorkedWays.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The field and TinyDB are updated together, keeping the field equal to the stored
                // value.
                hideWorkedWays=isChecked;
                tinyDB.putBoolean("hideWorkedWays", hideWorkedWays);
            }
        });
        return myView;
    }
}
