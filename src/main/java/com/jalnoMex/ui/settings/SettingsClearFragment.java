/*
 * Shows four cleanup actions, each a preference whose click runs an AppUtils delete call. This
 * fragment is the single click listener for all four and routes each click by preference key.
 * After a delete the matching summary is recomputed to show the new count, except for
 * del_current_way, which has no summary set. The old-ways entry is hidden unless the stored role
 * is "driver".
 */
package com.jalnoMex.ui.settings;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.jalnoMex.R;
import com.jalnoMex.utils.AppUtils;
import com.jalnoMex.utils.TrashPreference;

public class SettingsClearFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {

    private Preference delSaves;
    private Preference delPics;
    private Preference delOldWays;
    private Preference delCurrentWay;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_clear, rootKey);

        delSaves = findPreference("del_saves");
        delPics = findPreference("del_pics");
        delOldWays = findPreference("del_old_ways");
        delCurrentWay = findPreference("del_current_way");
        // One try covers all three summaries, so an exception in one skips those after it. The
        // click listeners below are attached regardless.
        try {
            delSaves.setSummary(AppUtils.savesCountString(getContext()));
            delPics.setSummary(AppUtils.imageCount(getContext()));
            delOldWays.setSummary(AppUtils.oldWaysCount(getContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }


        delSaves.setOnPreferenceClickListener(this);
        delPics.setOnPreferenceClickListener(this);
        delOldWays.setOnPreferenceClickListener(this);
        delCurrentWay.setOnPreferenceClickListener(this);

        TrashPreference pref = TrashPreference.instance();
        if(!pref.getRole().equals("driver")){
            // Hiding removes the entry from the screen while its click listener stays attached.
            delOldWays.setVisible(false);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The case labels must match the keys passed to findPreference above, or a click falls
        // through to default and does nothing.
        switch (preference.getKey()) {
            case "del_saves":
                try {
                    AppUtils.deleteSaves(getContext());
                    // Each delete and its summary refresh share one try, so if the delete throws,
                    // the summary keeps its old text.
                    delSaves.setSummary(AppUtils.savesCountString(getContext()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "del_pics":
                try {
                    AppUtils.deleteImages(getContext());
                    delPics.setSummary(AppUtils.imageCount(getContext()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "del_old_ways":
                try {
                    AppUtils.deleteNotActualWays(getContext());
                    delOldWays.setSummary(AppUtils.oldWaysCount(getContext()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "del_current_way":
                try {
                    AppUtils.deleteAlllWays(getContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
        return false;
    }
}
