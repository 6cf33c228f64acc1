/*
 * Shows one stored notification whose title, body, status, time and role come in as fragment
 * arguments. Opening a notification whose status is "new" marks it as read. It lowers the push
 * counter in AppUtils and refreshes the badge through DriverActivity or UserActivity, choosing by
 * role. It then sets the launcher badge with ShortcutBadger and rewrites the stored record under
 * its time with status "old". The delete icon asks for confirmation, removes the file named after
 * the time, and returns to the list.
 */
package com.jalnoMex.ui.notifications;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.jalnoMex.R;
import com.jalnoMex.TrashApp;
import com.jalnoMex.ui.activities.driver.DriverActivity;
import com.jalnoMex.ui.activities.user.UserActivity;
import com.jalnoMex.utils.AppUtils;
import com.jalnoMex.utils.TrashPreference;

import java.io.File;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

public class NotificationDetailFragment extends Fragment {
    private ImageView delCurrentNotif;
    /**
     * The time doubles as the notification's file key; an empty role means the caller did not know
     * the role, and TrashPreference's stored role is used instead.
     */
    private String body, title, status, time, role;
    private TextView notifText, notifDetailHeader, notifTitle;

    public NotificationDetailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notif_detail, container, false);

        notifText = view.findViewById(R.id.notif_text);
        notifDetailHeader = view.findViewById(R.id.notif_detail_header);
        notifTitle = view.findViewById(R.id.notif_title);
        delCurrentNotif = view.findViewById(R.id.notif_delete_det);
        // These keys match the bundle built by NotificationsActivity's click handler.
        body = getArguments().getString("body");
        title = getArguments().getString("title");
        status = getArguments().getString("status");
        time = getArguments().getString("time");
        role = getArguments().getString("role");

        // Without a body nothing is bound and the delete icon gets no listener.
        if (body != null) {
            notifTitle.setText(title);
            notifText.setText(body);

            try {
                // A null status or role throws inside this try and is caught below, so the
                // notification is then left unmarked and the badges keep their counts.
                if (status.equals("new")) {
                    AppUtils.decrimentPushCnt();
                    // Role "driver" refreshes the badge through DriverActivity and any other value
                    // through UserActivity; the fallback uses the same rule on TrashPreference's
                    // role.
                    if (role.isEmpty()) {
                        if (TrashPreference.instance().getRole().equals("driver")) {
                            new DriverActivity().setupBadge();
                        } else {
                            new UserActivity().setupBadge();
                        }
                    } else {
                        if (role.equals("driver")) {
                            new DriverActivity().setupBadge();
                        } else {
                            new UserActivity().setupBadge();
                        }
                    }
                    // Runs after the decrement, so the launcher badge shows the already lowered
                    // count.
                    ShortcutBadger.applyCount(getContext(), AppUtils.getPushCnt());
                    status = "old";
                    // The rewritten record holds only title, body, status and time, and it
                    // replaces the file stored under this time.
                    JSONObject setSelectedObj = new JSONObject();
                    setSelectedObj.put("title", title);
                    setSelectedObj.put("body", body);
                    setSelectedObj.put("status", status);
                    setSelectedObj.put("time", time);
                    AppUtils.saveNotifToFileWithName(TrashApp.getInstance().getApplicationContext(), time, setSelectedObj.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            delCurrentNotif.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(getContext());
                    builder1.setMessage("Удалить уведомление?");
                    builder1.setCancelable(true);
                    builder1.setPositiveButton(
                            "Да",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Deletes the file named time + ".txt" and goes back to the
                                    // list only when the notification directory is not empty; the
                                    // dialog is closed in every case.
                                    File f = new File(AppUtils.getNotifDirectory(getContext()));
                                    // Every entry is compared by name, so at most the one file
                                    // keyed by this time is removed.
                                    if (f.listFiles().length > 0) {
                                        File[] arrayFile = f.listFiles();
                                        for (File aT_file : arrayFile) {
                                            if (aT_file.getName().equals(time + ".txt")) {
                                                aT_file.delete();
                                            }
                                        }
                                        getActivity().onBackPressed();
                                    }
                                    dialog.cancel();
                                }
                            });
                    // The neutral button only closes the dialog and keeps the notification.
                    builder1.setNeutralButton(
                            "Нет",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder1.create();
                    builder1.show();
                }
            });
        }
        return view;
    }

}
