/*
 * Binds the checkbox chkbxOnlyGPS to the TinyDB boolean "gpsOnly", which defaults to true when
 * never stored. On view creation the stored value sets the checkbox and is logged at debug level,
 * and each toggle stores the new state back under the same key.
 */
package com.jalnoMex.ui.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

import com.jalnoMex.R;
import com.jalnoMex.utils.TinyDB;

public class GPSPreference extends Fragment implements View.OnClickListener {

    private CheckBox chkbxOnlyGPS;
    private TinyDB tinyDB;
    Boolean gpsOnly;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.pref_gps_options, null);

            chkbxOnlyGPS =myView.findViewById(R.id.chkbxOnlyGPS);

        // Each view creation reads TinyDB afresh, so the checkbox reflects any value written since
        // the fragment was last shown.
        tinyDB = new TinyDB(getContext());
        try {
            gpsOnly = tinyDB.getBoolean("gpsOnly", true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
            // Runs before the listener is set below, so restoring the checkbox does not store
            // anything.
            if(gpsOnly){
                chkbxOnlyGPS.setChecked(true);
            }else {
                chkbxOnlyGPS.setChecked(false);
            }
        Log.d("asdasd",""+gpsOnly);
            chkbxOnlyGPS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Both branches store isChecked itself: checking writes true and unchecking
                    // writes false.
                    if (isChecked) {
                        gpsOnly = true;
                        tinyDB.putBoolean("gpsOnly", gpsOnly);
                    } else {
                        gpsOnly = false;
                        tinyDB.putBoolean("gpsOnly", gpsOnly);
                    }
                }
            });

        return myView;
    }

    @Override
    public void onClick(View v) {

    }
}
