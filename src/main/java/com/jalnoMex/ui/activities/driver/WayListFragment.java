/*
 * Shows the driver's waybill for a chosen date as a list of stops. It reads the waybill from a
 * JSON file saved for that date when one exists, and otherwise fetches it from the server in a
 * background task. Both paths end in addWaysToView, which fills the waybill spinner, picks the
 * waybill that matches lastNum (or the first one) and hands it to doWork to build or extend the
 * WayAdapter. The date field, spinner selection, request button and onResume each reload the saved
 * file or request it again, keyed by the date that getFormattedStringDate formats. Tapping a cell
 * passes that stop's fields to a WorkOnOrder fragment through DriverActivity, and the request
 * button also sends the device's Firebase token to the server.
 */
package com.jalnoMex.ui.activities.driver;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.jalnoMex.R;
import com.jalnoMex.TrashApp;
import com.jalnoMex.constants.AddressAPI;
import com.jalnoMex.data.UserInfo;
import com.jalnoMex.data.WayListData;
import com.jalnoMex.utils.AppUtils;
import com.jalnoMex.utils.GetLocation;
import com.jalnoMex.utils.MainSendTokenRequest;
import com.jalnoMex.utils.TinyDB;
import com.jalnoMex.utils.internet.NetRequest;
import com.jalnoMex.utils.internet.ResultRequest;
import com.jalnoMex.utils.internet.StatusRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WayListFragment extends Fragment implements View.OnClickListener {

    ListView list;
    ProgressBar progressBar;
    /**
     * Static, so every instance of this fragment shares it; it is set to the creation moment in
     * onCreateView.
     */
    private static long startDate;
    /**
     * Selected date. It starts at the current moment and changes only through the date picker
     * listener d; every file load and server request reads it through getFormattedStringDate.
     */
    private Calendar dateAndTime = Calendar.getInstance();
    private String wayBillID;
    private String prevRequestDate = "";
    LinearLayout changeWayLayout;
    /**
     * Spinner labels, one per waybill in the loaded JSON, rebuilt on each addWaysToView call.
     * Entry 0 also picks the default waybill when lastNum is null.
     */
    String[] wayObjects;
    private Spinner changeWaylist;
    private Button reqButton;
    private TinyDB tinyDB;
    /**
     * Number of stop objects appended so far. It is reset to 0 before the first server request and
     * increased by doWork for each non-empty waybill.
     */
    private int startIdWays;
    private int limitWaysLoad;
    /**
     * Index in wayObjects of the waybill whose num equals the requested number. If none matches,
     * it keeps the value from the previous load.
     */
    private int selectedPosition;

    /**
     * Both flags are read from TinyDB in onResume with a default of true. getView reads
     * hideWorkedWays to decide whether completed stops collapse.
     */
    Boolean gpsOnly;
    Boolean hideWorkedWays;
    /**
     * Paging state. doWork sets isEndOfList when a waybill has no objects and otherwise advances
     * startIdWays. addWaysToView resets isGettingWays after each load.
     */
    Boolean isEndOfList = false;
    Boolean isGettingWays = false;

    /**
     * Digits of the selected waybill number. A null value makes addWaysToView fall back to the
     * first waybill in the file.
     */
    String lastNum;
    private TextView currentDateTime;

    /**
     * Last JSON read from the selected date's file. It is null when no file exists for that date,
     * which is the signal to ask the server instead.
     */
    JSONObject obj = null;
    /**
     * Created once by doWork and reused after that. When cleanAdapter is set it is cleared rather
     * than replaced, so the ListView keeps the same adapter instance.
     */
    public WayAdapter adapter = null;

    /**
     * Polls for a location fix once per second. A latitude of exactly 0 counts as "no fix yet" and
     * re-arms the timer, so polling continues until a non-zero latitude arrives or the view is
     * gone. Updates are then stopped. Updates start only if they are not already running.
     */
    private void startTimerLocation(final GetLocation getLocation){
        if (!getLocation.isLocastionUpdating())
            getLocation.startLocation();
        // Each timer fires once after 1000 ms. Polling continues because onFinish builds a new
        // timer, not because this one repeats.
        new CountDownTimer(1000, 1000){
            @Override
            public void onTick(long millisUntilFinished) {
            }
            @Override
            public void onFinish() {
                if (getLocation.getCurentLatitude() == 0 && getView() != null){
                    startTimerLocation(getLocation);
                }
                else {
                    getLocation.stopLocation();
                }
            }
        }.start();
    }

    /**
     * Wires the date field, spinner, button and list, then shows the saved waybill for today's
     * date. When no file exists, it starts a server request with paging reset to offset 0 and
     * limit 10.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.way_list, null);
        list = view.findViewById(R.id.way_list_listview);
        tinyDB = new TinyDB(getContext());

        // AppUtils returns an empty string when no waybill number is stored. Mapping that to null
        // makes addWaysToView choose the first waybill.
        lastNum = AppUtils.getWayBillNum().equals("") ? null : AppUtils.getWayBillNum();
        startTimerLocation(new GetLocation(getContext()));
        currentDateTime = view.findViewById(R.id.selection_edittext);
        reqButton = view.findViewById(R.id.buttonWay);
        reqButton.setOnClickListener(this);
        changeWaylist = view.findViewById(R.id.spinnerChangeWay);
        changeWaylist.setOnItemSelectedListener(itemSelectedListener);

        changeWayLayout = view.findViewById(R.id.changeWayLayout);
        // Sets the month to its own current value, so dateAndTime still holds the current moment.
        dateAndTime.set(Calendar.MONTH, dateAndTime.get(Calendar.MONTH));
        startDate = dateAndTime.getTime().getTime();
        setInitialDateTime();
        // With no key listener the field cannot be typed into, so the date changes only through
        // the picker opened on focus or click.
        currentDateTime.setKeyListener(null);
        // Both focus and click open the picker. On a focusable field the first tap may only
        // deliver focus, and later taps deliver clicks.
        currentDateTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    setDate(view);
                }
            }
        });

        currentDateTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDate(v);
            }
        });

        // Navigation to WorkOnOrder comes from the OnClickList handlers that WayAdapter attaches
        // to each cell's views.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = adapter.getItem(position).GetNameOfObject();
                Bundle arguments = new Bundle();
                arguments.putString("subject", name);
            }
        });

        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Determines whether the last item is visible; no further loading happens here.
                final int lastItem = firstVisibleItem + visibleItemCount;

                // Example: with first visible index 5, 6 visible rows and 11 rows in total,
                // lastItem is 11, so the end of the list is in view.
                if (lastItem == totalItemCount) {
                    if (totalItemCount != 0 && !isGettingWays) {
                        if (!isEndOfList) {
                        }
                    }
                }
            }
        });
        progressBar = view.findViewById(R.id.main_progressBar);
        progressBar.setVisibility(View.GONE);
        // If parsing fails, obj stays null on first creation, and that leads to a server request
        // below.
        try {
            obj = AppUtils.loadJSONFromFile(getActivity(), getFormattedStringDate());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        if(obj != null){
            // cleanAdapter is false because nothing is shown yet, and createAdapter is true so the
            // spinner gets its first adapter.
            addWaysToView(obj, false,  lastNum, true);
        }else {
            final GetWayListAsyncTask getWayListAsyncTask = new GetWayListAsyncTask(false, lastNum, true);
            startIdWays = 0;
            limitWaysLoad = 10;

            // Posting runs execute() on the main thread after onCreateView has returned. AsyncTask
            // must be started on the main thread, and onPreExecute changes progressBar.
            new Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getWayListAsyncTask.execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            );
        }
        return view;
    }

    /**
     * Shows a cell by giving it full width and wrap-content height, or hides it by setting its
     * height to 1 pixel and its visibility to GONE. A view without layout params gets new
     * AbsListView.LayoutParams, and a null view is ignored.
     */
    public void setAdapterItemVisible(View view, boolean visible) {
        if (view != null) {
            if (visible) {
                if (view.getLayoutParams() != null) {
                    view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                view.setVisibility(View.VISIBLE);
            } else {
                if (view.getLayoutParams() != null) {
                    view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    view.getLayoutParams().height = 1;
                } else {
                    view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));                }
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the picked day in dateAndTime and refreshes the field text. It does not reload the
     * waybill, so the new date takes effect on the next load or request.
     */
    DatePickerDialog.OnDateSetListener d = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {
            dateAndTime.set(Calendar.YEAR, year);
            dateAndTime.set(Calendar.MONTH, monthOfYear);
            dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            setInitialDateTime();
        }
    };

    /**
     * The dialog opens on the date currently held in dateAndTime.
     */
    private DatePickerDialog createDatePickerDialog() {
        return new DatePickerDialog(getContext(), R.style.DatePickerDialogTheme, d,
                    dateAndTime.get(Calendar.YEAR), dateAndTime.get(Calendar.MONTH), dateAndTime.get(Calendar.DAY_OF_MONTH)) {
        };
    }

    /**
     * DateUtils formats the date in the device locale, with the year shown and no time.
     */
    private void setInitialDateTime() {
        currentDateTime.setText(DateUtils.formatDateTime(getContext(),
                dateAndTime.getTimeInMillis(),DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
    }

    public void setDate(View v) {
        DatePickerDialog datePickerDialog = createDatePickerDialog();
        datePickerDialog.show();
    }

    /**
     * Takes the digits of the chosen label as lastNum, for example a label ending in "№123" gives
     * "123". It then reloads that waybill from the date's file with the list cleared, and asks the
     * server only when no file exists and the device is online. It can also fire after
     * addWaysToView sets a new spinner adapter and selection.
     */
    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            String itemSelection = (String) adapterView.getItemAtPosition(position);
            lastNum = itemSelection.replaceAll("[^\\d]", "");
                Log.d("asdfrewqr", "onItemSelected");
                try {
                    obj = AppUtils.loadJSONFromFile(getActivity(), getFormattedStringDate());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (obj != null) {
                    // createAdapter is false here, so the spinner the user just used keeps its
                    // adapter and selection.
                    addWaysToView(obj, true, lastNum, false);
                } else if (AppUtils.isConecctedToInternet()) {
                    GetWayListAsyncTask getWayListAsyncTask = new GetWayListAsyncTask(true, lastNum, false);
                    getWayListAsyncTask.execute();
                }
        }
        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

        /**
         * Swaps the button background between the active and inactive rounded drawables and sets
         * clickability to match. Exceptions are logged, for example when getActivity() returns
         * null after the fragment is detached.
         */
        private void activeRequestButton(boolean active){
            try {
                Drawable activeButton = ContextCompat.getDrawable(getActivity(), R.drawable.roundedbutton);
                Drawable activeButtonInactive = ContextCompat.getDrawable(getActivity(), R.drawable.roundedbutton_inactive);

                if (active) {
                    reqButton.setBackground(activeButton);
                } else {
                    reqButton.setBackground(activeButtonInactive);
                }

                reqButton.setClickable(active);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onClick(View view) {
            if(view.getId() == R.id.buttonWay){
                if (NetRequest.Session == null && AppUtils.isConecctedToInternet()) {
                    ((DriverActivity) getActivity()).updateUsersession();
                }
                GetWayListAsyncTask getWayListAsyncTask = new GetWayListAsyncTask(true, lastNum, true);
                getWayListAsyncTask.execute();
                activeRequestButton(false);
                getAndSendTokenDevice();
            }
        }

        /**
         * Fetches the waybill for the selected date, saves it through AppUtils, reads it back from
         * the saved file and passes it to addWaysToView with the flags given at construction. The
         * Boolean varargs of doInBackground are not read.
         */
        private class GetWayListAsyncTask extends AsyncTask<Boolean, Void, ResultRequest> {
            Boolean cleanAdapter;
            String mNum;
            Boolean createAdapter;

            private GetWayListAsyncTask(Boolean cleanAdapter, String num, Boolean createAdapter){
                this.cleanAdapter = cleanAdapter;
                this.mNum = num;
                this.createAdapter = createAdapter;
            }

            @Override
            protected void onPreExecute() {
                progressBar.setVisibility(View.VISIBLE);

                    // The session check also runs here, so a task started from the spinner
                    // refreshes a missing session as well.
                    if (AppUtils.isConecctedToInternet()) {
                        if (NetRequest.Session == null) {
                            ((DriverActivity) getActivity()).updateUsersession();
                        }
                    }
            }

            @Override
            protected ResultRequest doInBackground(Boolean... booleen) {
                    if (isCancelled())
                        return null;
                    // The date is read when the background work runs, not when the task is
                    // constructed.
                    String address = AddressAPI.getWaybillURL(getFormattedStringDate());
                    return NetRequest.SendRequest(address, "getWaybill", "");
            }

            @Override
            protected void onPostExecute(final ResultRequest result) {
                // Only a non-null result with status OK takes this path. A null result skips the
                // alert below and only hides the progress bar and dismisses the dialog.
                if (result != null && result.CheckStatus() == StatusRequest.OK) {
                    progressBar.setVisibility(View.GONE);

                    if (isCancelled())
                        return;

                    JSONObject obj = result.getData();
                    try {
                        // Merges the response into the date's saved file and returns a summary
                        // message, which is shown in the alert that follows.
                        String message = AppUtils.reSaveWayBillWithNewWayAndSync(getActivity(), obj, getFormattedStringDate());
                        AppUtils.displayErrorAlert("Путевой лист обновлен \n" + message, getActivity());
                        // The list is built from the file read back after the merge, so what is
                        // shown matches what was saved rather than the raw response.
                        JSONObject jsonObject = AppUtils.loadJSONFromFile(TrashApp.getInstance().getApplicationContext(), getFormattedStringDate());
                        addWaysToView(jsonObject, cleanAdapter, mNum, createAdapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }else{
                    progressBar.setVisibility(View.GONE);
                    if(result != null && getActivity() != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(result.getMessage())
                                .setCancelable(false)
                                .setPositiveButton(getActivity().getString(R.string.ok), null);
                        final AlertDialog alert = builder.create();
                        alert.show();

                        // Exact text match on one fixed server message about falling back to
                        // backup storage. The response code then decides: 200 reloads the saved
                        // file through onResume, and 404 replaces the alert with a longer message
                        // saying no backup file was found.
                        if (result.getMessage().equals("К сожалению, сервер временно недоступен. Путевой лист скачивается из резервного хранилища.")) {
                                if(result.getResponseCode() == 200){
                                    // Calling onResume directly re-reads preferences and the
                                    // date's file, which shows the waybill obtained from backup.
                                    onResume();
                                }

                                if(result.getResponseCode() == 404){
                                    alert.cancel();
                                    AppUtils.displayErrorAlert("К сожалению, сервер временно недоступен. Производилась попытка найти путевой лист в резервном хранилище. Файл для скачивания не найден. Обратитесь к диспетчеру", getActivity());
                                }
                        }
                    }
                    try {
                        ((DriverActivity) getActivity()).dismissGetWaysProgressDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached on both the success and failure paths, except when the task is found
                // cancelled after a successful result.
                activeRequestButton(true);
            }
        }

        @Override
        public void onResume() {
            super.onResume();


            try {
                // Defaults of true apply when the keys were never stored. A NullPointerException,
                // such as one from a null tinyDB, is only logged.
                gpsOnly = tinyDB.getBoolean("gpsOnly", true);
                hideWorkedWays = tinyDB.getBoolean("hideWorkedWays", true);

            }catch (NullPointerException e){
                e.printStackTrace();
            }


            try {
                obj = AppUtils.loadJSONFromFile(TrashApp.getInstance().getApplicationContext() , getFormattedStringDate());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(obj!=null) {
                addWaysToView(obj, true,  lastNum, true);
            }
        }

        // Selected date as dd.MM.yyyy
        private String getFormattedStringDate(){
            // Month is zero-based, so 1 is added. Day 7 with month index 2 gives "07.03." followed
            // by the four-digit year, and single-digit parts are padded with a leading zero.
            return
                    (dateAndTime.get(Calendar.DAY_OF_MONTH) < 10 ? "0" + dateAndTime.get(Calendar.DAY_OF_MONTH) : dateAndTime.get(Calendar.DAY_OF_MONTH)) + "." +
                    (dateAndTime.get(Calendar.MONTH) + 1 < 10 ? "0" + (dateAndTime.get(Calendar.MONTH) + 1) : dateAndTime.get(Calendar.MONTH) + 1) + "." +
                    (dateAndTime.get(Calendar.YEAR));
        }

    /**
     * Reads the "waybill" array, fills wayObjects with labels, finds the index that matches num,
     * optionally rebuilds the spinner, then calls doWork for the matching waybill. A missing or
     * malformed array hides the list and shows a toast. The finally block dismisses
     * DriverActivity's progress dialog on every exit, and isGettingWays is cleared after it on a
     * normal return.
     */
    private void addWaysToView(JSONObject obj, Boolean cleanAdapter, String num, Boolean createAdapter) {
            try{
                list.setVisibility(View.VISIBLE);
                int length;

                try {
                if (cleanAdapter && (adapter != null))
                    adapter.clear();

                    JSONArray jsonArray = obj.getJSONArray("waybill");

                    length = jsonArray.length();

                    // The spinner row is shown only when there is more than one waybill to choose
                    // from.
                    if(length>1)
                        changeWayLayout.setVisibility(View.VISIBLE);
                    else
                        changeWayLayout.setVisibility(View.GONE);

                    wayObjects = new String[length];
                    for (int i = 0; i < length; i++) {
                        String num1 = jsonArray.getJSONObject(i).getString("num");
                        wayObjects[i] = "Путевой лист №" + num1;

                        try {
                            // num may be null. The resulting exception is logged, and
                            // selectedPosition keeps its earlier value.
                            if (num.equals(num1))
                                selectedPosition = i;
                        }catch (NullPointerException e){
                            e.printStackTrace();
                        }
                    }

                    if(createAdapter) {
                    try {
                        ArrayAdapter<String> adapterJournal = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, wayObjects);
                        adapterJournal.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        changeWaylist.setAdapter(adapterJournal);
                        changeWaylist.setSelection(selectedPosition);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                 }

                    for (int i = 0; i < length; i++) {
                        JSONObject obj_way = jsonArray.getJSONObject(i);

                        String num1 = obj_way.getString("num");
                        if (num != null) {
                            // When only one waybill exists it is shown whatever num holds.
                            // Otherwise only the exact match is shown, for example num "123" with
                            // waybills 122 and 123 shows 123.
                            if (num1.equals(num) || length == 1) {
                                doWork(obj_way);
                            }
                        } else {
                            // Without a number, the digits of wayObjects[0] equal the first
                            // waybill's num, so the first waybill is chosen. An empty array calls
                            // doWork for none.
                            if (num1.equals(wayObjects[0].replaceAll("[^\\d]", "")))
                                doWork(obj_way);
                        }
                    }
                }
                catch (JSONException e) {
                    list.setVisibility(View.GONE);
                    Toast.makeText(getContext(), "Маршрутов не найдено", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }finally {
                try {
                    ((DriverActivity) getActivity()).dismissGetWaysProgressDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            isGettingWays=false;
    }

    /**
     * Turns one waybill's "objects" array into WayListData rows, appends them to the list and
     * updates the paging state. A JSONException at any step is logged, leaving whatever was
     * written before it in place.
     */
    private void doWork(JSONObject obj_way) {
        try {
            // The waybill id is stored for every shown waybill. The other user fields are written
            // only when the selected date is today.
            UserInfo.setWaybillId(obj_way.getString("waybill_id"));

            if (getFormattedStringDate().equals(AppUtils.currentDate())) {
                UserInfo.setlandfillLat(obj_way.getString("latitude"));
                UserInfo.setlandfillLong(obj_way.getString("longitude"));
                UserInfo.setNum(obj_way.getString("num"));
                Log.d("asdasdasdasd", "wayList num " + obj_way.getString("num"));
                tinyDB.putString("UserFIO", obj_way.getString("fio"));

                // dispatcher_call_id is optional. A missing or empty value leaves the previously
                // stored call id unchanged.
                if (obj_way.has("dispatcher_call_id")) {
                    String dispId = obj_way.getString("dispatcher_call_id");
                    if (dispId != null && !dispId.isEmpty())
                        UserInfo.setCallId(dispId);
                }

                if (getFormattedStringDate().equals(AppUtils.currentDate()))
                    AppUtils.setWayBillNum(obj_way.getString("num"));
            }

                JSONArray objects = obj_way.getJSONArray("objects");
                List<WayListData> waysList = new ArrayList<>();

                for (int j = 0; j < objects.length(); j++) {
                    waysList.add(new WayListData(objects.getJSONObject(j)));
                }

                // Example: a waybill with 10 objects moves startIdWays from 0 to 10.
                if (objects.length() == 0) {
                    isEndOfList = true;
                }else{
                    startIdWays += objects.length();
                }

                // The first call creates the adapter over waysList. Later calls append to it, or,
                // when the ListView has no adapter (for example after the view was recreated),
                // only re-attach it without adding waysList.
                if (adapter == null) {
                    myViews.clear();
                    adapter = new WayAdapter(getContext(), R.layout.cell_ways, waysList);
                    list.setAdapter(adapter);
                } else {
                    if (list.getAdapter() == null) {
                        list.setAdapter(adapter);
                    } else {
                        adapter.addAll(waysList);
                    }
                }
        }
            catch (JSONException e) {
                e.printStackTrace();
            }
    }

    /**
     * Renders each stop as a cell whose colour, status text and visibility depend on the stop's
     * last event code and the hideWorkedWays setting.
     */
    class WayAdapter extends ArrayAdapter<WayListData>{

        private LayoutInflater layoutInflater;
        private int layout;
        private List<WayListData> wayListData;

        public WayAdapter(Context context, int resource, List<WayListData> objects) {
            super(context, resource, objects);
            layoutInflater = LayoutInflater.from(context);
            layout = resource;
            // ArrayAdapter keeps this same list, so clear() and addAll() on the adapter also
            // change wayListData, which getView and OnClickList index directly.
            wayListData = objects;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Cells are inflated only when no recycled view is offered. Recycled views carry their
            // ViewHolder in the tag.
            if(null == convertView){
                convertView = layoutInflater.inflate(this.layout, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.subject.setText(wayListData.get(position).GetNameOfObject());
            // The comment colour is reset on each bind because a recycled cell still has the
            // colours of the row it showed before.
            viewHolder.comment.setTextColor(Color.parseColor("#630000"));
            String previewStr = "заявка выполнена";

            // Event codes: null or the text "null" mean the order is awaiting execution, "0" means
            // departure to the address, "1" means arrival and start of loading, and "2" or any
            // other value means done. Done stops collapse when hideWorkedWays is true and are
            // otherwise shown in the inactive colour.
            if (wayListData.get(position).GetLastEvent() != null) {
                if(wayListData.get(position).GetLastEvent().equals("1")) {
                    viewHolder.subject.setTextColor(getResources().getColor(R.color.primary_color));
                    previewStr = "Прибытие, начало погрузки";
                    setAdapterItemVisible(viewHolder.LinearLayoutCellWays, true);
                }else if(wayListData.get(position).GetLastEvent().equals("2")) {
                    previewStr = "заявка выполнена";
                    if(hideWorkedWays){
                        setAdapterItemVisible(viewHolder.LinearLayoutCellWays, false);
                    }else {
                        viewHolder.subject.setTextColor(getResources().getColor(R.color.primary_color_inactive));
                        setAdapterItemVisible(viewHolder.LinearLayoutCellWays, true);
                    }
                }else if(wayListData.get(position).GetLastEvent().equals("0")) {
                    viewHolder.subject.setTextColor(getResources().getColor(R.color.primary_color));
                    previewStr = "выезд на адрес";
                    setAdapterItemVisible(viewHolder.LinearLayoutCellWays, true);
                }else if(!wayListData.get(position).GetLastEvent().equals("null")) {
                    previewStr = "заявка выполнена";
                    if(hideWorkedWays){
                        setAdapterItemVisible(viewHolder.LinearLayoutCellWays, false);
                    }
                    else {
                        viewHolder.subject.setTextColor(getResources().getColor(R.color.primary_color_inactive));
                        viewHolder.comment.setTextColor(Color.parseColor("#30630000"));
                        setAdapterItemVisible(viewHolder.LinearLayoutCellWays, true);
                    }
                }else{
                    viewHolder.subject.setTextColor(getResources().getColor(R.color.primary_color));
                    previewStr = "ожидается выполнение заявки";
                    setAdapterItemVisible(viewHolder.LinearLayoutCellWays, true);
                }
            }else{
                viewHolder.subject.setTextColor(getResources().getColor(R.color.primary_color));
                previewStr = "ожидается выполнение заявки";
                setAdapterItemVisible(viewHolder.LinearLayoutCellWays, true);
            }
            viewHolder.preview.setText(previewStr);
            viewHolder.date.setText(wayListData.get(position).GetTime());
            // A comment that is absent, empty or the text "null" is made INVISIBLE, keeping its
            // space, while the chat marker below uses GONE.
            if(wayListData.get(position).GetComment() != null && !wayListData.get(position).GetComment().isEmpty() && !wayListData.get(position).GetComment().equals("null")) {
                viewHolder.comment.setVisibility(View.VISIBLE);
                viewHolder.comment.setText(wayListData.get(position).GetComment());
            }else{
                viewHolder.comment.setVisibility(View.INVISIBLE);
            }

            if(wayListData.get(position).GetCountChat() != null && !wayListData.get(position).GetCountChat().isEmpty() && !wayListData.get(position).GetCountChat().equals("0")) {
                viewHolder.chat.setVisibility(View.VISIBLE);
            }else{
                viewHolder.chat.setVisibility(View.GONE);
            }

            // Only the value "1" shows the plus image.
            if(!wayListData.get(position).GetAppended().equals("1"))
                viewHolder.plusImage.setVisibility(View.GONE);
            else
                viewHolder.plusImage.setVisibility(View.VISIBLE);


            // Each child view gets a new listener bound to the current position, replacing the one
            // left on a recycled cell.
            viewHolder.subject.setOnClickListener(new OnClickList(position));
            viewHolder.preview.setOnClickListener(new OnClickList(position));
            viewHolder.date.setOnClickListener(new OnClickList(position));
            viewHolder.comment.setOnClickListener(new OnClickList(position));
            viewHolder.chat.setOnClickListener(new OnClickList(position));
            viewHolder.LinearLayoutCellWays.setOnClickListener(new OnClickList(position));
            viewHolder.plusImage.setOnClickListener(new OnClickList(position));

            return convertView;
        }

        /**
         * Holds the cell's child views so that findViewById runs only when a cell is first
         * inflated.
         */
        private class ViewHolder {
            final TextView subject;
            final TextView preview;
            final TextView date;
            final TextView comment;
            final TextView chat;
            LinearLayout LinearLayoutCellWays;
            ImageView plusImage;

            ViewHolder(View view){
                subject = view.findViewById(R.id.ways_templeSubject);
                preview = view.findViewById(R.id.ways_templePreview);
                date = view.findViewById(R.id.ways_templeDate);
                comment = view.findViewById(R.id.ways_templeComment);
                LinearLayoutCellWays = view.findViewById(R.id.LinearLayoutCellWays);
                chat = view.findViewById(R.id.ways_templeChat);
                plusImage = view.findViewById(R.id.imagePlus);
            }
        }

        /**
         * Clears the stored last_event preference, copies the stop's fields into a bundle and
         * opens WorkOnOrder through DriverActivity. The position indexes wayListData when the
         * click happens.
         */
        private class OnClickList implements View.OnClickListener{

            private int position;

            private OnClickList(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                Log.d("asdfasd", "OnClickList implements View.OnClickListener {");
                try {
                    // A failure here, for example when getActivity() returns null, is only logged,
                    // and the click handling continues.
                    getActivity().getSharedPreferences("trashState", Context.MODE_PRIVATE).edit().remove("last_event").apply();
                }catch (Exception e){
                    e.printStackTrace();
                }
                WayListData way_content = wayListData.get(position);

                Bundle arguments = new Bundle();
                arguments.putString("subject", way_content.GetNameOfObject());
                arguments.putString("id", way_content.GetID());
                arguments.putString("time", way_content.GetTime());
                arguments.putString("date_time", way_content.GetWorkDateTime());
                arguments.putString("contCntPlan", way_content.GetContCntPlan());
                arguments.putString("contVolPlan", way_content.GetContVolPlan());
                arguments.putString("lastEvent", way_content.GetLastEvent());
                arguments.putString("latitude", way_content.GetLatitude());
                arguments.putString("longitude", way_content.GetLongitude());
                arguments.putString("comment", way_content.GetComment());
                arguments.putString("dispatcherCallId", way_content.GetCallId());
                arguments.putString("count_chat", way_content.GetCountChat());

                WorkOnOrder workOnOrderFragment = new WorkOnOrder();
                ((DriverActivity) getActivity()).changeFragment(workOnOrderFragment, arguments, "WorkOnOrder");
            }
        }
    }
    Map <Integer, View> myViews = new HashMap<>();

    /**
     * Asks Firebase for the instance id token and, when the task succeeds, sends it with the user
     * agent through MainSendTokenRequest. A failed task returns without sending anything.
     */
    private void getAndSendTokenDevice(){
                FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }
                        String token = task.getResult().getToken();
                        new MainSendTokenRequest().execute(AddressAPI.SendTokenDevice(token, AppUtils.getUserAgent()));
                        Log.d("Token", "\n\nTOKEN received\n\n");
                    }
                });
    }
}
