/*
 * The root settings menu, loaded from R.xml.preferences. Most entries open a sub-screen by
 * replacing the contents of R.id.settings_container and adding that step to the back stack, so
 * Back returns here. "about" starts AboutActivity instead, and "clearJournal" deletes old journals
 * in place and refreshes its summary with the new count. When the stored role is not "driver", the
 * "list" entry, the journal_category1 category and the interface entry are hidden. Every key
 * looked up here must exist in the XML, because each result is used directly.
 */
package com.jalnoMex.ui.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.jalnoMex.R;
import com.jalnoMex.ui.activities.AboutActivity;
import com.jalnoMex.utils.AppUtils;
import com.jalnoMex.utils.TrashPreference;

public class SettingsFragment extends PreferenceFragmentCompat {
    SharedPreferences sp;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sp.getString("list", "Yandex");
        Preference about = findPreference("about");
        Preference feedback = findPreference("feedback");
        Preference clearOlds = findPreference("clearOlds");
        Preference sendingJournal = findPreference("sendingJournal");
        Preference claerJournal = findPreference("clearJournal");
        // The journal count is read once here and again only after clearJournal is clicked, so
        // files added while this screen stays open are not reflected.
        String size=AppUtils.journalsCount(getContext());
        claerJournal.setSummary(size);
        Preference gpsOptions = findPreference("gpsOptions");
        Preference interfaceOpt = findPreference("interfaceOpt");
        Preference cameraSettings = findPreference("camerasettings");
        Preference debugging = findPreference("debugging");

        Preference list = findPreference("list");

        PreferenceCategory category = (PreferenceCategory) findPreference("journal_category1");

        // If reading the role throws, the exception is printed and nothing is hidden. The
        // listeners below are still attached.
        try {
            TrashPreference pref = TrashPreference.instance();
            if (!pref.getRole().equals("driver")) {
                list.setVisible(false);
                category.setVisible(false);
                interfaceOpt.setVisible(false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return false;
            }
        });

        feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // feedback opens SettingsAccountFragmrnt. The fragment manager holding this
                // fragment belongs to the host activity, so the replace targets the same container
                // this menu sits in.
                getFragmentManager().beginTransaction()
                        .replace(R.id.settings_container, new SettingsAccountFragmrnt())
                        .addToBackStack(null)
                        .commit();
                // Returning false also leaves the click to the preference framework's default
                // handling.
                return false;
            }
        });

        clearOlds.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens SettingsClearFragment. addToBackStack(null) records the replace without a
                // name, so Back restores this menu.
                getFragmentManager().beginTransaction()
                        .replace(R.id.settings_container, new SettingsClearFragment())
                        .addToBackStack(null)
                        .commit();
                return false;
            }
        });

        sendingJournal.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens SendJournal. A new instance is built on every click, so its selected date
                // starts from the current day each time.
                getFragmentManager().beginTransaction()
                        .replace(R.id.settings_container, new SendJournal())
                        .addToBackStack(null)
                        .commit();
                return false;
            }
        });

        gpsOptions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens GPSPreference, which rereads its stored value each time its view is built.
                getFragmentManager().beginTransaction()
                        .replace(R.id.settings_container, new GPSPreference())
                        .addToBackStack(null)
                        .commit();
                return false;
            }
        });

        interfaceOpt.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens InterfacePreference. The entry is hidden above for non-driver roles, but
                // the listener is still set.
                getFragmentManager().beginTransaction()
                        .replace(R.id.settings_container, new InterfacePreference())
                        .addToBackStack(null)
                        .commit();
                return false;
            }
        });

        cameraSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens SettingFragmentCamera with the same replace and back-stack pattern.
                getFragmentManager().beginTransaction()
                        .replace(R.id.settings_container, new SettingFragmentCamera())
                        .addToBackStack(null)
                        .commit();
                return false;
            }
        });

        debugging.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                getFragmentManager().beginTransaction()
                        .replace(R.id.settings_container, new DebuggingOptionsPreference())
                        .addToBackStack(null)
                        .commit();
                return false;
            }
        });

        claerJournal.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Deletes through AppUtils, then recomputes the summary so it shows the count left
                // after deletion.
                AppUtils.deleteOldJournals(getContext());
                claerJournal.setSummary(AppUtils.journalsCount(getContext()));

                return false;
            }
        });


    }
}
