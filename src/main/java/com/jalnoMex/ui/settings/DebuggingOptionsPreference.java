/*
 * Binds one checkbox to the boolean that TinyDB stores under "internetConnection". When the view
 * is built, the stored value (false if absent) sets the checkbox, and every later toggle writes
 * the new state back under the same key, so the value persists across visits to this screen.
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

public class DebuggingOptionsPreference extends Fragment {

    private CheckBox chkbxDisableInternetConn;

    private TinyDB tinyDB;

    Boolean internetConnection;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.pref_debugging_options, null);

        chkbxDisableInternetConn =myView.findViewById(R.id.chkbxDisableInternetConn);

        // TinyDB is built from the fragment's context, which exists while the fragment is
        // attached, as it is during onCreateView.
        tinyDB = new TinyDB(getContext());
        try {
            internetConnection = tinyDB.getBoolean("internetConnection", false);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        if(internetConnection){
            chkbxDisableInternetConn.setChecked(true);
        }else {
            chkbxDisableInternetConn.setChecked(false);
        }
        // The listener is attached only after the initial setChecked call, so loading the stored
        // value does not trigger a write.
        chkbxDisableInternetConn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                internetConnection=isChecked;
                tinyDB.putBoolean("internetConnection", internetConnection);
            }
        });
        return myView;
    }
}
