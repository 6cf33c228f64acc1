/*
 * Shows the driver's waybill for today on the home screen. The data comes from today's cached JSON
 * file through AppUtils, or from a network download in GetWayListAsyncTask. Either source goes to
 * addWaysInfoToAccordion, which fills the waybill spinner and picks the waybill whose number
 * equals the requested one, or the first one when no number is given. It then hands that waybill
 * to doWork, which fills the summary texts and counters, stores the waybill's fields in UserInfo
 * and AppUtils, and starts a background resave. lastNum, wayObjects and selectedPosition carry the
 * current choice between these steps, and an "FBR-IMAGE" broadcast received while resumed starts a
 * fresh download.
 */
package com.jalnoMex.ui.activities.driver;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalnoMex.R;
import com.jalnoMex.constants.AddressAPI;
import com.jalnoMex.data.UserInfo;
import com.jalnoMex.data.WayListData;
import com.jalnoMex.utils.AppUtils;
import com.jalnoMex.utils.TinyDB;
import com.jalnoMex.utils.internet.NetRequest;
import com.jalnoMex.utils.internet.ResultRequest;
import com.jalnoMex.utils.internet.StatusRequest;

import ir.drax.constraintaccordionlist.AccordionList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements View.OnClickListener {

    private TextView carNumber;
    private TextView landFill;

    private ImageView imRelax;
    private ImageView imNoSignal;
    private ImageView imageAvatarHome;

    private LinearLayout changeWayLayout;

    private TextView wayBillsCount;

    private Spinner changeWaylist;

    /**
     * Spinner labels of the form "Путевой лист №<num>", rebuilt on each addWaysInfoToAccordion
     * call; index 0 is the fallback choice when no waybill number is requested.
     */
    private String[] wayObjects;

    private ProgressBar progressBar;

    /**
     * Index in wayObjects whose number matched the requested one. It is not reset between calls,
     * so when nothing matches it keeps the index from the previous call.
     */
    private int selectedPosition;

    private TinyDB tinyDB;

    /**
     * Number of the waybill currently requested. It comes from the spinner (digits only) or from
     * AppUtils.getWayBillNum on resume, and null means the first waybill.
     */
    private String lastNum;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.home_fragment_driver, null);

        carNumber = root.findViewById(R.id.TextViewCarNumber);
        landFill = root.findViewById(R.id.TextViewLandFill);
        fio = root.findViewById(R.id.TextViewFIO);
        waysCount = root.findViewById(R.id.TextViewWaysCount);
        complitedWaysCount = root.findViewById(R.id.TextViewComplitedWaysCount);
        cCntTV = root.findViewById(R.id.TextViewConteinerCount);
        leftContTV = root.findViewById(R.id.TextViewLeftContainersCount);

        splitLandfill = root.findViewById(R.id.splitLandfill);
        splitWaysCount = root.findViewById(R.id.splitWaysCount);
        splitFIO = root.findViewById(R.id.splitFIO);
        accordionList = root.findViewById(R.id.accordion);
        accordionList.setVisibility(View.GONE);
        this.imRelax = root.findViewById(R.id.imageRelax);
        this.imNoSignal = root.findViewById(R.id.imageNoSignal);
        imageAvatarHome = root.findViewById(R.id.imageAvatarHome);

        this.changeWaylist = root.findViewById(R.id.spinnerChangeWayHome);
        this.changeWaylist.setOnItemSelectedListener(this.itemSelectedListener);

        this.changeWayLayout = root.findViewById(R.id.changeWayLayoutHome);

        this.wayBillsCount = root.findViewById(R.id.TextViewWayBillsCount);

        if(this.accordionList.isShown()){
            this.accordionList.clear();
            this.accordionList.setVisibility(View.GONE);
        }
        this.progressBar = root.findViewById(R.id.main_progress);
        this.progressBar.setVisibility(View.GONE);
        // Used by doWork to persist the driver's name under "UserFIO".
        tinyDB = new TinyDB(getContext());

        return root;
    }

    // Switches the displayed waybill; falls back to downloading when nothing is cached for today
    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String numberOfWayBill = (String)parent.getItemAtPosition(position);
            // Keeps only the digits of the label, e.g. "Путевой лист №123" becomes "123", so it
            // matches a "num" value made only of digits.
            lastNum = numberOfWayBill.replaceAll("[^\\d]", "");
            JSONObject ways = null;
            try {
                // Today's cached response is keyed by AppUtils.currentDate().
                ways = AppUtils.loadJSONFromFile(getActivity(), AppUtils.currentDate());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (ways != null){
                // Passing false keeps the current adapter and selection, so the spinner the user
                // just changed is not rebuilt.
                addWaysInfoToAccordion(ways, false, lastNum, false);
            } else
            {
                // Reached only when today's file is missing. The download shows the chosen
                // waybill, and false leaves the spinner as it is.
                GetWayListAsyncTask mAuthTask = new GetWayListAsyncTask(lastNum,false);

                Runnable mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mAuthTask.execute();
                        } catch (Exception e){e.printStackTrace();}
                    }};
                new Thread(mRunnable).start();

            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };


    @Override
    public void onStop() {
        // Closes the progress dialog that onResume asked the activity to open. A failed cast or a
        // null activity is caught and logged.
        super.onStop();
        try{
            ((DriverActivity)getActivity()).dismissGetWaysProgressDialog();
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so broadcasts reach this fragment only
        // while it is resumed. The two calls must stay paired, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        requireActivity().registerReceiver(notificationBradcastReceiver, new IntentFilter("FBR-IMAGE"));
        Log.d("asdasdasd", "hf onResume");

        JSONObject ways = null;
        String wayBillNum = AppUtils.getWayBillNum();
        // An empty stored number is turned into null, so the first waybill is shown instead of
        // trying to match "".
        if(AppUtils.getWayBillNum().equals(""))
            wayBillNum = null;

        lastNum = wayBillNum;
        ((DriverActivity)getActivity()).initGetWaysProgressDialog();

        // The progress dialog opened above is closed in the finally block of
        // addWaysInfoToAccordion, in onStop, or on the failure path of the download task.
        try {
            ways = AppUtils.loadJSONFromFile(getActivity(), AppUtils.currentDate());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (ways != null){
            imNoSignal.setVisibility(View.GONE);
            // 0 is View.VISIBLE. The cached path passes true, so the spinner adapter is rebuilt
            // and set to the stored waybill.
            interfaceVisibility(0);
            addWaysInfoToAccordion(ways, false, lastNum, true);
        }
        else{

            // The download below starts whether or not a connection is reported. When offline, the
            // summary is hidden (4 is View.INVISIBLE), the no-signal icon is shown, and the task's
            // failure path reports the result.
            if (AppUtils.isConecctedToInternet()){

                imNoSignal.setVisibility(View.GONE);
                interfaceVisibility(0);

            } else{
                ((DriverActivity)getActivity()).dismissGetWaysProgressDialog();

                imNoSignal.setVisibility(View.VISIBLE);
                interfaceVisibility(4);
            }



            // A null number with true shows the first waybill and rebuilds the spinner. The
            // per-item match is skipped because wayNum.equals throws on null, and that exception
            // is caught.
            GetWayListAsyncTask mAuthTask = new GetWayListAsyncTask(null,true);

            Runnable mRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        mAuthTask.execute();

                    } catch (Exception e){e.printStackTrace();}
                }};
            new Thread(mRunnable).start();

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        requireActivity().unregisterReceiver(notificationBradcastReceiver);
    }
    private TextView fio;
    private TextView waysCount;
    private TextView complitedWaysCount;
    private TextView cCntTV;
    private TextView leftContTV;

    private View splitLandfill;
    private View splitWaysCount;
    private View splitFIO;
    private AccordionList accordionList;



    /**
     * Applies one visibility to every summary view and sets the relax image the opposite way. For
     * example, 4 (INVISIBLE) hides the summary and shows the relax image, and 0 (VISIBLE) shows
     * the summary and makes the relax image INVISIBLE. It leaves changeWayLayout, the no-signal
     * icon and the accordion unchanged.
     */
    private void interfaceVisibility(int visibility){

        switch (visibility){
            case View.GONE:
                this.imRelax.setVisibility(View.VISIBLE);
                break;
            case View.INVISIBLE:
                this.imRelax.setVisibility(View.VISIBLE);
                break;
            default:
                this.imRelax.setVisibility(View.INVISIBLE);
        }

        this.imageAvatarHome.setVisibility(visibility);
        this.fio.setVisibility(visibility);
        this.carNumber.setVisibility(visibility);
        this.landFill.setVisibility(visibility);
        this.waysCount.setVisibility(visibility);
        this.splitFIO.setVisibility(visibility);
        this.splitLandfill.setVisibility(visibility);
        this.splitWaysCount.setVisibility(visibility);
        this.complitedWaysCount.setVisibility(visibility);
        this.cCntTV.setVisibility(visibility);
        this.leftContTV.setVisibility(visibility);
        this.wayBillsCount.setVisibility(visibility);

    }


    /**
     * Reads the "waybill" array, shows how many waybills there are, and shows the switch row only
     * when there are two or more. It builds the labels, rebuilds the spinner when bool is true,
     * and then calls doWork for the waybill equal to wayNum, or for the first one when wayNum is
     * null. A missing array or null result ends in the error toast, and the finally block
     * dismisses the progress dialog in every case.
     */
    private void addWaysInfoToAccordion(JSONObject result, boolean add, final String wayNum, Boolean bool) {
         try {
            final JSONArray arrayWaybill = result.getJSONArray("waybill");
            final int WayLenght = arrayWaybill.length();


            // With an empty array the summary is hidden and the relax image shown. Both loops
            // below then run zero times, so doWork is not called.
            if(WayLenght == 0){
                interfaceVisibility(4);
                this.imRelax.setVisibility(View.VISIBLE);
            }
            if(WayLenght > 0){
                this.wayBillsCount.setVisibility(View.VISIBLE);
                this.wayBillsCount.setText("Количество путевых листов: "+WayLenght);
            }
            // For example, 3 waybills give the text "...: 3" and a visible switch row, while 1
            // waybill hides the row.
            if (WayLenght > 1){
                this.changeWayLayout.setVisibility(View.VISIBLE);
            } else {
                this.changeWayLayout.setVisibility(View.GONE);
            }

            String numberOfWayBill;
            wayObjects = new String[WayLenght];

            for (int i =0; i<WayLenght; i++){
                JSONObject mWaybill = arrayWaybill.getJSONObject(i);
                numberOfWayBill = mWaybill.getString("num");
                wayObjects[i] = "Путевой лист №" + numberOfWayBill;
                try {
                    // When wayNum is null this throws, and the exception is caught for each item,
                    // so selectedPosition keeps its earlier value. If two waybills share a number,
                    // the last one wins.
                    if (wayNum.equals(numberOfWayBill)) selectedPosition = i;
                }catch (NullPointerException e){
                    e.printStackTrace();
                }
            }

            if (bool) {
                try {
                    final ArrayAdapter<String> adapterWayObject = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, wayObjects);
                    adapterWayObject.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    changeWaylist.setAdapter(adapterWayObject);
                    changeWaylist.setSelection(selectedPosition);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }



            // Second pass that picks the waybill to display. If wayNum matches no waybill, doWork
            // is not called and the summary keeps its previous texts.
            for (int i = 0; i < WayLenght; i++) {

                JSONObject mWaybill = arrayWaybill.getJSONObject(i);

                numberOfWayBill = mWaybill.getString("num");
                Log.d("asdasdasdasd", "num "+wayNum + " numberOfWayBill " + numberOfWayBill);




                    if (wayNum != null)
                    {
                        if (numberOfWayBill.equals(wayNum)){
                            doWork(mWaybill, result);
                        }
                    }
                    else if (numberOfWayBill.equals(wayObjects[0].replaceAll("[^\\d]", ""))) {
                        doWork(mWaybill, result);
                    }


            }



        } catch (JSONException | NullPointerException e) {
            // Also catches the NullPointerException raised when result is null, such as a cached
            // file or response without usable data.
            interfaceVisibility(4);
            this.imRelax.setVisibility(View.VISIBLE);

            this.wayBillsCount.setVisibility(View.INVISIBLE);

            Toast.makeText(getContext(), "Маршрутов не найдено", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } finally {
             // Runs on both success and failure so that the dialog opened in onResume does not
             // stay on screen.
             try{
                 ((DriverActivity)getActivity()).dismissGetWaysProgressDialog();
             }catch(Exception e){
                 e.printStackTrace();
             }
        }
    }

    /**
     * Fills the summary from one waybill and copies its id, landfill coordinates and number into
     * UserInfo and AppUtils. It then counts completed requests and containers, and starts one
     * background resave chosen by flags in the waybill and the response. A JSONException stops at
     * the field that failed, so later texts keep their earlier values.
     */
    private void doWork(JSONObject mWaybill, final JSONObject resultRequest){

        try {
            carNumber.setVisibility(View.VISIBLE);

            String landfill;
            landfill = mWaybill.getString("landfill");

            // The text "null" means no landfill, so the landfill row and its divider are hidden.
            if (!landfill.equals("null")) {
                landFill.setVisibility(View.VISIBLE);
                splitLandfill.setVisibility(View.VISIBLE);
            } else  {
                landFill.setVisibility(View.GONE);
                splitLandfill.setVisibility(View.GONE);
            }


            // Each of the three branches below resaves only when AppUtils.savesCount is 0 at the
            // time the worker thread runs. If coordinates are present, or the response has
            // load_geocode "0", the whole response is resaved with today's date through
            // reSaveWayBillWithNewWayAndSync. Otherwise reSaveWayBillWithCoordinates is used.
            if (mWaybill.has("coordinates_present") && mWaybill.getString("coordinates_present").equals("yes")){


                Runnable mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if( AppUtils.savesCount(getContext())==0)
                            AppUtils.reSaveWayBillWithNewWayAndSync(getActivity(), resultRequest, AppUtils.currentDate());
                        } catch (Exception e){e.printStackTrace();}
                    }};
                new Thread(mRunnable).start();

            }else {
               if (resultRequest.has("load_geocode") && resultRequest.getString("load_geocode").equals("0"))
               {
                   Runnable mRunnable = new Runnable() {
                       @Override
                       public void run() {
                           try {
                               if( AppUtils.savesCount(getContext())==0)
                               AppUtils.reSaveWayBillWithNewWayAndSync(getActivity(), resultRequest, AppUtils.currentDate());
                           } catch (Exception e){e.printStackTrace();}
                       }};
                   new Thread(mRunnable).start();
               }else{
                   Runnable mRunnable = new Runnable() {
                       @Override
                       public void run() {
                           try {
                               if( AppUtils.savesCount(getContext())==0)
                               AppUtils.reSaveWayBillWithCoordinates(getContext(), resultRequest);
                           } catch (Exception e){e.printStackTrace();}
                       }};
                   new Thread(mRunnable).start();
               }
            }




            fio.setText(mWaybill.getString("fio"));

            carNumber.setText(String.format("Номер машины: %s", mWaybill.getString("car_number")));
            landFill.setText(String.format("Полигон: %s", mWaybill.getString("landfill")));

            // Stores the name as it is shown, after setText above.
            tinyDB.putString("UserFIO", fio.getText().toString());

                UserInfo.setWaybillId(mWaybill.getString("waybill_id"));
                UserInfo.setlandfillLat(mWaybill.getString("latitude"));
                UserInfo.setlandfillLong(mWaybill.getString("longitude"));
                UserInfo.setNum(mWaybill.getString("num"));

                // Persisting the number makes the next onResume reopen this same waybill.
                AppUtils.setWayBillNum(mWaybill.getString("num"));


            JSONArray arrayObject = mWaybill.getJSONArray("objects");
            int ObjectLength = arrayObject.length();
            waysCount.setText(String.format("Заявок на сегодня: %d", ObjectLength));


            String contCntPlan;
            String contCntPlanTemp = "0";
            int complWaysCount = 0;
            int CCntPlanSum = 0;
            int LeftContainers = 0;

            // For each object, the planned container count (null becomes "0") is added to
            // LeftContainers. Objects whose last event is "2", "8" or "9" count as completed, and
            // their plan is also added to CCntPlanSum. Example: plans 3 (event 2), 5 (event 1) and
            // null (event 8) give 2 completed, planned 8, done 3, left 8-3=5.
            for (int j = 0; j < ObjectLength; j++) {

                contCntPlan = new WayListData(arrayObject.getJSONObject(j)).GetContCntPlan() == null ? "0" : new WayListData(arrayObject.getJSONObject(j)).GetContCntPlan();

                if (new WayListData(arrayObject.getJSONObject(j)).GetLastEvent().equals("2") ||
                        new WayListData(arrayObject.getJSONObject(j)).GetLastEvent().equals("8") ||
                        new WayListData(arrayObject.getJSONObject(j)).GetLastEvent().equals("9")) {
                    complWaysCount++;

                    contCntPlanTemp = new WayListData(arrayObject.getJSONObject(j)).GetContCntPlan() != null ?
                            new WayListData(arrayObject.getJSONObject(j)).GetContCntPlan() : "0";

                } else contCntPlanTemp = "0";

                try {
                    // A plan that is not a number throws here and is logged. If the completed
                    // value fails, neither sum grows for that object, because the second line
                    // never runs.
                    CCntPlanSum = CCntPlanSum + Integer.parseInt(contCntPlanTemp);
                    LeftContainers = LeftContainers + Integer.parseInt(contCntPlan);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            complitedWaysCount.setText(String.format("Заявок выполнено: %d", complWaysCount));
            // LeftContainers holds the planned total, and the remaining count is that total minus
            // the plan of completed objects.
            cCntTV.setText(String.format("Контейнеров по плану: %d", LeftContainers));
            leftContTV.setText(String.format("Осталось контейнеров: %d", LeftContainers - CCntPlanSum));

        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Each broadcast starts a new download with no number and a spinner rebuild, so the first
     * waybill is shown after a refresh.
     */
    public BroadcastReceiver notificationBradcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            intent.getStringExtra("action");

            GetWayListAsyncTask mAuthTask = new GetWayListAsyncTask(null, true);
            Runnable mRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        mAuthTask.execute();

                    } catch (Exception e){e.printStackTrace();}
                }};
            new Thread(mRunnable).start();

        }
    };


    /**
     * Downloads today's waybill list. mNum is the waybill to show (null means the first one) and
     * createAdapter says whether to rebuild the spinner; an instance can run only once.
     */
    private class GetWayListAsyncTask extends AsyncTask<Void, Void, ResultRequest> {
        String mNum;
        Boolean createAdapter;

        GetWayListAsyncTask(String Num, Boolean bool){
            this.createAdapter = bool;
            this.mNum = Num;
        }




        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ResultRequest doInBackground(Void... params) {
            // Returns null when cancelled, and onPostExecute treats that as the failure path.
            if (isCancelled()) {
                return null;
            }

            ResultRequest res;

            String url = AddressAPI.getWaybillURL(AppUtils.currentDate());

            // Request tag "getWaybill" with an empty body for today's URL.
            res = NetRequest.SendRequest(url, "getWaybill", "");
            return res;
        }

        @Override
        protected void onPostExecute(ResultRequest res) {
            // Success needs a non-null result with OK status.
            if (res != null && res.CheckStatus() == StatusRequest.OK)
            {
                progressBar.setVisibility(View.GONE);
                if( isCancelled() || res == null) {
                    return;
                }

                boolean isUserAuthorized = false;
                try {
                    // getString throws JSONException when "fio" is absent, so the flag stays
                    // false; the flag is passed as the add argument.
                    if (res.getData().getString("fio") != null)
                        isUserAuthorized = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                addWaysInfoToAccordion(res.getData(), isUserAuthorized, mNum, createAdapter);
            }
            else
                {
                // Failure path, taken for a null result or a non-OK status. It closes the progress
                // UI and, when both a result and an activity exist, shows the server message in a
                // dialog.
                progressBar.setVisibility(View.GONE);

                try{
                    ((DriverActivity)getActivity()).dismissGetWaysProgressDialog();
                }catch(Exception e){
                    e.printStackTrace();
                }
                if (res != null && getActivity() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(res.getMessage())
                            .setCancelable(false)
                            .setPositiveButton(getActivity().getString(R.string.ok), null);
                    AlertDialog mAlertDialog = builder.create();
                    mAlertDialog.show();
                    // For this server message, response code 200 re-runs onResume to load the data
                    // again. Code 404 hides the summary, closes the first dialog, and shows a
                    // longer error instead.
                    if (res.getMessage().equals("К сожалению, сервер временно недоступен. Путевой лист скачивается из резервного хранилища."))
                    {
                        if (res.getResponseCode() == 200){
                            onResume();
                        }
                        if (res.getResponseCode() == 404){

                            interfaceVisibility(4);


                            mAlertDialog.cancel();
                            AppUtils.displayErrorAlert("К сожалению, сервер временно недоступен. Производилась попытка найти путевой лист в резервном хранилище. Файл для скачивания не найден. Обратитесь к диспетчеру", getActivity());

                        }
                    }
                    // The network-unavailable message shows the no-signal icon and hides the
                    // summary.
                    if (res.getMessage().equals("Сеть недоступна")){
                        imNoSignal.setVisibility(View.VISIBLE);
                        interfaceVisibility(4);
                    }

                }
            }
        }
    }

    @Override
    public void onClick(View view) {

    }
}
