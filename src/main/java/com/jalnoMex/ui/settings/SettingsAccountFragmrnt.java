/*
 * Shows the account preferences from pref_account and logs the user out through AppUtils.Logout
 * when the preference keyed "del_acc" is clicked.
 */
package com.jalnoMex.ui.settings;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.jalnoMex.R;
import com.jalnoMex.utils.AppUtils;

public class SettingsAccountFragmrnt extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_account, rootKey);

        Preference logout = findPreference("del_acc");

        logout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppUtils.Logout(getActivity());
                // Returning false leaves the click unconsumed, so the preference framework still
                // runs its own default handling.
                return false;
            }
        });
    }
}
