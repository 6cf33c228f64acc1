/*
 * Lists notifications stored as JSON files in the AppUtils notification directory and hosts a
 * fragment container for the detail and chat screens. onResume rebuilds the list from the files,
 * and it runs again on each "FBR-IMAGE" broadcast and after every deletion. Tapping a row opens
 * ChatFragment when the record carries tMessages, and NotificationDetailFragment otherwise. A long
 * press deletes one file, and the trash icon's full-screen dialog deletes all of them and resets
 * "notif_cnt". When launched from a push, the activity can open the chat at once. Back then leads
 * to DriverActivity or UserActivity instead of closing.
 */
package com.jalnoMex.ui.notifications;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.jalnoMex.R;
import com.jalnoMex.TrashApp;
import com.jalnoMex.data.NotifData;
import com.jalnoMex.ui.activities.ChatFragment;
import com.jalnoMex.ui.activities.driver.DriverActivity;
import com.jalnoMex.ui.activities.user.UserActivity;
import com.jalnoMex.utils.AppUtils;
import com.jalnoMex.utils.TinyDB;
import com.jalnoMex.utils.TrashPreference;
import com.jalnoMex.utils.internet.NetRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView backButton, del;
    private ListView list;
    private NotifAdapter adapter = null;
    private FrameLayout notifFrameLayout;
    /**
     * Intent flags: the first two choose which main activity Back starts when launched from a
     * push, and isChat opens the chat immediately.
     */
    private boolean startOnPushTouch = false, startUserOnPushTouch = false, isChat = false;
    /**
     * strRole stays "" unless the intent passes a role, and "" means the role is looked up in
     * TrashPreference; the t* values identify the chat to open.
     */
    private String tWaybills, tDemand, tOrd, tContract, strRole = "";
    private Dialog dialog;
    /**
     * Kept for the inner adapter classes, which need the activity itself to show dialogs and find
     * the notification directory.
     */
    private Context context;
    private ImageView delImage;
    private LinearLayout topbarNotif;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        setContentView(R.layout.notif_activity);

        list = findViewById(R.id.notif_list_listview);
        backButton = findViewById(R.id.backNotif);
        del = findViewById(R.id.notif_delete);
        del.setOnClickListener(this);
        backButton.setOnClickListener(this);
        context = this;

        notifFrameLayout = findViewById(R.id.notif_fragment_container);

        // The delete-all dialog is built once here, and its two buttons are wired to this
        // activity's onClick.
        dialog = getDeleteAllDialog(this);
        topbarNotif = findViewById(R.id.topbarNotif);

        Button delButt = dialog.findViewById(R.id.notifDelButton);
        Button cancelButt = dialog.findViewById(R.id.cancelButton);
        delButt.setOnClickListener(this);
        cancelButt.setOnClickListener(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Gives TrashPreference this activity as its context when it has none yet, so the
            // later role lookups can run even when the app was started from a push.
            if (!TrashPreference.instance().hasContext()) {
                TrashPreference.instance().setContext(this);
            }

            startOnPushTouch = extras.getBoolean("startOnPushTouch");
            startUserOnPushTouch = extras.getBoolean("startUserOnPushTouch");
            strRole = extras.getString("role", "");
            tWaybills = extras.getString("tWaybills");
            tDemand = extras.getString("tDemand");
            tOrd = extras.getString("tOrd");
            tContract = extras.getString("tContract");
            isChat = extras.getBoolean("isChatNotif");

            if (isChat) {
                try {
                    Bundle bundle = new Bundle();

                    // Only the first non-empty id in the order waybill, demand, order, contract
                    // goes into the chat bundle; the contract is put even if it is null.
                    if (tWaybills != null && !tWaybills.isEmpty()) {
                        bundle.putString("t_waybills", tWaybills);
                    } else if (tDemand != null && !tDemand.isEmpty()) {
                        bundle.putString("d_nmbr", tDemand);
                    } else if (tOrd != null && !tOrd.isEmpty()) {
                        bundle.putString("o_nmbr", tOrd);
                    } else {
                        bundle.putString("t_contract", tContract);
                    }

                    // The chat covers the whole screen, so the list's top bar is hidden while it
                    // is shown.
                    topbarNotif.setVisibility(View.GONE);
                    notifFrameLayout.setVisibility(View.VISIBLE);
                    changeFragment(new ChatFragment(), bundle, "ChatFragment");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving any fragment shows the list header again.
        if (topbarNotif.getVisibility() != View.VISIBLE) {
            topbarNotif.setVisibility(View.VISIBLE);
        }
        // Read before super.onBackPressed pops a fragment, so 0 means only the list was on screen
        // when Back was pressed.
        int cnt = getSupportFragmentManager().getBackStackEntryCount();
        // Reloads the list so that read or deleted notifications show their current state after
        // returning from a fragment.
        this.onResume();
        notifFrameLayout.setVisibility(View.GONE);

        // Launched from a driver push with no fragment open, Back resets NetRequest.Session,
        // starts DriverActivity and finishes; the user push case starts UserActivity the same way,
        // and every other case pops the fragment or closes normally.
        if (startOnPushTouch) {
            if (cnt == 0) {
                NetRequest.Session = null;
                startActivity(new Intent(this, DriverActivity.class));
                finish();
            } else {
                super.onBackPressed();
            }
        } else if (startUserOnPushTouch) {
            if (cnt == 0) {
                startActivity(new Intent(this, UserActivity.class));
                finish();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A null bundle leaves the fragment's arguments untouched. The transaction is added to the
     * back stack under the tag, so Back pops it, and commitAllowingStateLoss lets it run even
     * after the state has been saved.
     */
    public void changeFragment(Fragment targetFragment, Bundle bundle, String tag) {
        if (bundle!=null) {
            targetFragment.setArguments(bundle);
        }
        getSupportFragmentManager().beginTransaction()
                .addToBackStack(tag)
                .replace(R.id.notif_fragment_container, targetFragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume and unregistered in onPause, so broadcasts only reload the
        // list while the screen is in front.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("FBR-IMAGE");
        registerReceiver(notificationBradcastReceiver, intentFilter);

        // Clearing the old adapter empties the list at once, before the files are read again.
        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }

        File f = new File(AppUtils.getNotifDirectory(this));
        JSONArray array = new JSONArray();
        List<NotifData> notifList = new ArrayList<>();
        File[] files = f.listFiles();

        int i = 0;
        if (files.length != 0) {
            // Files are stored in reverse order of the directory listing
            int isItemSelectedIndex = files.length - 1;
            try {
                // With files a, b and c the indexes go 2, 1, 0, so the list shows c first and a
                // last.
                for (File aT_file : files) {
                    array.put(isItemSelectedIndex, new JSONObject(AppUtils.readNotifsFromFile(this, aT_file.getName())));
                    // The guard keeps the index at 0, so the last file lands at position 0 and no
                    // negative index is used.
                    if (isItemSelectedIndex != 0) {
                        isItemSelectedIndex--;
                    }
                }
                for (i = 0; i < array.length(); i++) {
                    notifList.add(new NotifData(array.getJSONObject(i)));
                }
                // Uses the application context, which the adapter's dialogs later reach through
                // getContext.
                adapter = new NotifAdapter(TrashApp.getInstance().getApplicationContext(), R.layout.cell_notif, notifList);
                list.setAdapter(adapter);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // An empty directory shows no rows at all.
            list.setAdapter(null);
        }
    }

    /**
     * Any "FBR-IMAGE" broadcast, whatever its extras, reloads the list from disk.
     */
    public BroadcastReceiver notificationBradcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getStringExtra("action");
            NotificationsActivity.this.onResume();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(notificationBradcastReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backNotif:
                // The back arrow behaves exactly like the system Back key, including the
                // push-launch redirects.
                this.onBackPressed();
                break;
            case R.id.notif_delete:
                dialog.show();
                break;
            // Removes every notification file, sets "notif_cnt" in TinyDB to 0, refreshes the
            // in-app badge by role and the launcher badge, then reloads the list; nothing happens
            // when the directory is already empty.
            case R.id.notifDelButton:
                try {
                    File f = new File(AppUtils.getNotifDirectory(context));
                    if (f.listFiles().length > 0) {
                        File[] arrayFile = f.listFiles();
                        for (File aT_file : arrayFile) {
                            aT_file.delete();
                        }
                        new TinyDB(this).putInt("notif_cnt", 0);

                        // The same role rule as the detail fragment: an empty strRole falls back
                        // to TrashPreference's role, and "driver" picks DriverActivity.
                        if (strRole.isEmpty()) {
                            if (TrashPreference.instance().getRole().equals("driver")) {
                                new DriverActivity().setupBadge();
                            } else {
                                new UserActivity().setupBadge();
                            }
                        } else {
                            if (strRole.equals("driver")) {
                                new DriverActivity().setupBadge();
                            } else {
                                new UserActivity().setupBadge();
                            }
                        }
                        ShortcutBadger.applyCount(this, AppUtils.getPushCnt());
                        this.onResume();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The dialog is dismissed even when the directory was empty or an exception was
                // caught.
                dialog.dismiss();
                break;
            case R.id.cancelButton:
                dialog.dismiss();
                break;
        }
    }

    /**
     * Builds a full-screen dialog without a title whose background is white at alpha 100 out of
     * 255, so the list stays faintly visible behind it.
     */
    public static Dialog getDeleteAllDialog(Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Drawable colorDrawable = new ColorDrawable(ContextCompat.getColor(context, R.color.white));
        colorDrawable.setAlpha(100);
        dialog.setContentView(R.layout.delete_notif_dialog);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(colorDrawable);
        return dialog;
    }

    /**
     * Binds NotifData records to cell_notif rows and keeps its own reference to the list, so the
     * click handlers can find the record by position.
     */
    class NotifAdapter extends ArrayAdapter<NotifData> {
        private int layout;
        private List<NotifData> notifList;
        private LayoutInflater layoutInflater;

        public NotifAdapter(Context context, int resource, List<NotifData> objects) {
            super(context, resource, objects);
            layoutInflater = LayoutInflater.from(context);
            layout = resource;
            notifList = objects;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row view gets a ViewHolder stored in its tag, and a recycled row reuses the
            // holder to skip the view lookups.
            if (convertView == null) {
                convertView = layoutInflater.inflate(layout, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Only unread records show the "fresh" marker and make it respond to taps; INVISIBLE
            // keeps its space, so the row layout does not shift.
            if (notifList.get(position).GetStatus().equals("new")) {
                viewHolder.fresh.setVisibility(View.VISIBLE);
                viewHolder.fresh.setOnClickListener(new OnClickList(position));
                viewHolder.fresh.setOnLongClickListener(new OnLongClickList(position));
            } else {
                viewHolder.fresh.setVisibility(View.INVISIBLE);
            }
            viewHolder.subject.setText(notifList.get(position).GetTitle());
            // The preview is always blank, so the body is only shown in the detail screen.
            viewHolder.preview.setText("");
            // Each underscore in the stored time becomes two spaces, so "a_b" is shown as "a  b".
            viewHolder.date.setText(notifList.get(position).GetTime().replace("_", "  "));
            // New listener objects are created on every bind, so a recycled row always acts on its
            // current position.
            viewHolder.subject.setOnClickListener(new OnClickList(position));
            viewHolder.preview.setOnClickListener(new OnClickList(position));
            viewHolder.date.setOnClickListener(new OnClickList(position));
            viewHolder.subject.setOnLongClickListener(new OnLongClickList(position));
            viewHolder.preview.setOnLongClickListener(new OnLongClickList(position));
            viewHolder.date.setOnLongClickListener(new OnLongClickList(position));

            return convertView;
        }

        private class ViewHolder {
            final TextView subject;
            final TextView preview;
            final TextView fresh;
            final TextView date;

            ViewHolder(View view) {
                subject = view.findViewById(R.id.notif_templeSubject);
                preview = view.findViewById(R.id.notif_templePreview);
                fresh = view.findViewById(R.id.notif_cell_fresh);
                date = view.findViewById(R.id.notif_templeDate);
            }
        }

        /**
         * Deletes one notification after confirmation; the position is captured when the row is
         * bound.
         */
        private class OnLongClickList implements View.OnLongClickListener {
            private int position;

            private OnLongClickList(int pos) {
                position = pos;
            }

            @Override
            public boolean onLongClick(View arg0) {
                NotifData notif = notifList.get(position);
                // The file name is rebuilt from the time, the same key the detail fragment uses.
                String isItemSelected = notif.GetTime() + ".txt";
                String isNew = notif.GetStatus();
                File f = new File(AppUtils.getNotifDirectory(context));
                AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                builder1.setMessage("Удалить уведомление?");
                builder1.setCancelable(true);
                builder1.setPositiveButton(
                        "Да",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // If the directory still has files, the matching file is deleted
                                // and the list is reloaded. The counter and badges are lowered
                                // only when the deleted record was still unread.
                                if (f.listFiles().length > 0) {
                                    File[] arrayFile = f.listFiles();
                                    for (File aT_file : arrayFile) {
                                        if (aT_file.getName().equals(isItemSelected)) {
                                            aT_file.delete();
                                        }
                                    }
                                    NotificationsActivity.this.onResume();
                                    if (isNew.equals("new")) {
                                        AppUtils.decrimentPushCnt();
                                        if (strRole.isEmpty()) {
                                            if (TrashPreference.instance().getRole().equals("driver")) {
                                                new DriverActivity().setupBadge();
                                            } else {
                                                new UserActivity().setupBadge();
                                            }
                                        } else {
                                            if (strRole.equals("driver")) {
                                                new DriverActivity().setupBadge();
                                            } else {
                                                new UserActivity().setupBadge();
                                            }
                                        }
                                        // getContext here resolves to the adapter's context, which
                                        // is the application context passed in onResume.
                                        ShortcutBadger.applyCount(getContext(), AppUtils.getPushCnt());
                                    }
                                }
                                dialog.cancel();
                            }
                        });
                builder1.setNeutralButton(
                        "Нет",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder1.create();
                builder1.show();
                // Returning true consumes the long press, so the row's click handler does not also
                // fire.
                return true;
            }
        }

        /**
         * Opens the tapped notification, in ChatFragment when it carries tMessages and in
         * NotificationDetailFragment otherwise.
         */
        private class OnClickList implements View.OnClickListener {
            private int position;

            private OnClickList(int pos) {
                position = pos;
            }

            @Override
            public void onClick(View arg0) {
                NotifData notif = notifList.get(position);
                String tMessages = notif.GetTMessages();
                String tDemands = notif.GetTDemand();
                String tWaybills = notif.GetTWaybills();
                String tOrds = notif.GetTOrd();
                String tContract = notif.GetTContract();

                // These keys match the arguments NotificationDetailFragment reads, and the chat
                // also receives them.
                Bundle bundle = new Bundle();
                bundle.putString("title", notif.GetTitle());
                bundle.putString("body", notif.GetBody());
                bundle.putString("status", notif.GetStatus());
                bundle.putString("time", notif.GetTime());
                bundle.putString("role", strRole);

                notifFrameLayout.setVisibility(View.VISIBLE);

                // On the chat route the record is marked read here, because ChatFragment is not
                // given the status-changing logic of the detail fragment.
                if (tMessages != null && !tMessages.isEmpty()) {
                    try {
                        JSONObject setSelectedObj = new JSONObject();
                        setSelectedObj.put("title", notif.GetTitle());
                        setSelectedObj.put("body", notif.GetBody());
                        setSelectedObj.put("status", "old");
                        setSelectedObj.put("time", notif.GetTime());
                        setSelectedObj.put("tMessages", tMessages);
                        // Unlike the push path in onCreate, every non-empty id is passed to the
                        // chat and kept in the rewritten record.
                        if (tDemands != null && !tDemands.isEmpty()) {
                            bundle.putString("d_nmbr", tDemands);
                            setSelectedObj.put("tDemand", tDemands);
                        }
                        if (tWaybills != null && !tWaybills.isEmpty()) {
                            bundle.putString("t_waybills", tWaybills);
                            setSelectedObj.put("tWaybills", tWaybills);
                        }
                        if (tOrds != null && !tOrds.isEmpty()) {
                            bundle.putString("o_nmbr", tOrds);
                            setSelectedObj.put("tOrd", tOrds);
                        }
                        if (tContract != null && !tContract.isEmpty()) {
                            bundle.putString("t_contract", tContract);
                            setSelectedObj.put("tContract", tContract);
                        }
                        // Only an unread record lowers the counter and is rewritten with status
                        // "old", so reopening a read chat leaves the files untouched.
                        if (notif.GetStatus().equals("new")) {
                            AppUtils.decrimentPushCnt();
                            if (strRole.isEmpty()) {
                                if (TrashPreference.instance().getRole().equals("driver")) {
                                    new DriverActivity().setupBadge();
                                } else {
                                    new UserActivity().setupBadge();
                                }
                            } else {
                                if (strRole.equals("driver")) {
                                    new DriverActivity().setupBadge();
                                } else {
                                    new UserActivity().setupBadge();
                                }
                            }
                            ShortcutBadger.applyCount(getContext(), AppUtils.getPushCnt());
                            AppUtils.saveNotifToFileWithName(TrashApp.getInstance().getApplicationContext(), notif.GetTime(), setSelectedObj.toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    changeFragment(new ChatFragment(), bundle, "ChatFragment");
                } else {
                    // The detail fragment handles the read-marking and deletion for non-chat
                    // notifications itself.
                    changeFragment(new NotificationDetailFragment(), bundle, "NotificationDetailFragment");
                }
            }
        }
    }
}
