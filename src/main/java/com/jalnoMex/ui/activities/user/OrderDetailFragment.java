/*
 * Shows the details of one customer order and lets the user act on it. onCreateView reads the
 * order's values from the fragment arguments into fields. It also loads each attached photo, from
 * the image cache or by download, into bitmapArray, and a repeating timer shows the first photo
 * once every expected photo has been counted. changeInterface sets texts and visibility from those
 * fields and can run again at any time. While the fragment is resumed, onResume and a broadcast
 * receiver fetch the order list again; the matching order overwrites the fields and arguments, and
 * the screen is redrawn. Click handlers cancel the order, pay it, open the invoice, map, chat or
 * dispatcher call, and step through the photos.
 */
package com.jalnoMex.ui.activities.user;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.jalnoMex.R;
import com.jalnoMex.data.OrdersListData;
import com.jalnoMex.ui.activities.ChatFragment;
import com.jalnoMex.ui.activities.MapsActivity;
import com.jalnoMex.utils.AppUtils;
import com.jalnoMex.utils.internet.FileDownloadHelper;
import com.jalnoMex.utils.internet.NetRequest;
import com.jalnoMex.utils.internet.ResultRequest;
import com.jalnoMex.utils.internet.StatusRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import needle.Needle;
import needle.UiRelatedTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single onClick dispatches every button of the layout by view id, so each clickable view
 * registered in onCreateView needs a matching case.
 */
public class OrderDetailFragment extends Fragment
implements View.OnClickListener {
    private String adr;
    private String sostName;
    /**
     * Holds "0.0" when the argument was the string "null"; changeInterface treats "0.0" in either
     * coordinate as no location and hides the map button.
     */
    private String latitude;
    private String longitude;
    private String eventLat;
    private String eventLong;
    private String cost;
    private String serviceName;
    private String orderSum;
    private String sum;
    private String oNmbr;
    private String dNmbr;
    private String sum_to_pay;
    private String d_o;
    private String t_o;
    /**
     * An empty string hides the invoice payment button at the end of changeInterface.
     */
    private String invoiceID;
    private String dtEvent;
    /**
     * Only set when the argument is neither null, "null" nor empty; onClick parses it as a URI and
     * opens it with ACTION_VIEW.
     */
    private String callID;
    private String count_chat;
    /**
     * The string "true" makes the time-changed notice visible in onCreateView.
     */
    private String timeChanged;
    private String driverFio;
    private String carNmbr;
    /**
     * Each entry is a JSON object in text form, possibly with backslash escapes, carrying at least
     * "nmbr" (the image name) and "url" (a path appended to the service host).
     */
    private String[] files;
    private TextView adrField;
    private TextView status;
    private TextView service;
    private TextView driverName;
    private TextView driverNameTV;
    private TextView carNumber;
    private TextView carNumberTV;
    private TextView coordinates;
    private TextView showOnMapTV;
    private TextView costTV;
    private TextView costTitle;
    private TextView datefieldtV;
    private TextView sumTV;
    private TextView sumTVHead;
    private TextView timeChangedET;
    private TextView trashPhotoTitle;
    private Button deleteOrder;
    private Button payOrder;
    private ImageButton showOnMap;
    private View splitCoord;
    private ImageView imageViewOrderDet;
    private OrderHistoryFragment ofh;
    private LinearLayout imagePlaceOrdEtLayout;
    private LinearLayout prevNextImg;
    /**
     * Shared across the decode tasks of bitmapToImageView; each decode overwrites it, so it holds
     * the most recently decoded photo.
     */
    private Bitmap scaledPhoto;
    private String url="";
    private String imgName = "";
    private ImageView prevImg;
    private ImageView nextImg;
    private ProgressBar pb;
    /**
     * The number of photos expected; loadingTimer waits until bitmapArray holds this many entries,
     * and the next arrow is disabled on reaching index imgCnt-1.
     */
    private int imgCnt = 0;
    /**
     * Filled on the UI thread in the order in which decodes finish, not in the order of the files
     * array; navigation indexes into it.
     */
    private ArrayList<Bitmap> bitmapArray;
    private LinearLayout callButton;
    private ImageView imageCallDispatcher;
    private String obnmbr;
    private String ndog;
    private String id;
    private Button payToInvois;
    private LinearLayout chatLay;
    private Button goToChat;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       View v = inflater.inflate(R.layout.order_details, container, false);

        bitmapArray = new ArrayList<>();

        adrField = v.findViewById(R.id.adrfieldtV);
        status = v.findViewById(R.id.status);
        coordinates = v.findViewById(R.id.lat);
        showOnMapTV = v.findViewById(R.id.showOnMapTV);
        costTV = v.findViewById(R.id.cost);
        costTitle = v.findViewById(R.id.costTV);
        sumTV= v.findViewById(R.id.sum);
        sumTVHead= v.findViewById(R.id.sumTV);
        datefieldtV = v.findViewById(R.id.datefieldtV);
        service = v.findViewById(R.id.service);
        driverName = v.findViewById(R.id.driverFio);
        carNumber = v.findViewById(R.id.carNmbr);
        driverNameTV = v.findViewById(R.id.driverFioTV);
        carNumberTV = v.findViewById(R.id.carNmbrTV);
        trashPhotoTitle = v.findViewById(R.id.trashPhotoTitle);
        deleteOrder = v.findViewById(R.id.delete_order);
        timeChangedET = v.findViewById(R.id.time_change_et);
        payOrder = v.findViewById(R.id.payOrder);
        showOnMap = v.findViewById(R.id.showOnMapButton);
        splitCoord = v.findViewById(R.id.splitCoord);
        imagePlaceOrdEtLayout = v.findViewById(R.id.imagePlaceOrdEtLayout);
        prevNextImg = v.findViewById(R.id.next_prev_img);
        prevImg = v.findViewById(R.id.prevImg);
        nextImg = v.findViewById(R.id.nextImg);
        payToInvois = v.findViewById(R.id.payToInvois);
        chatLay = v.findViewById(R.id.chatLay);
        goToChat = v.findViewById(R.id.goToChat);

        deleteOrder.setOnClickListener(this);
        payToInvois.setOnClickListener(this);
        prevImg.setOnClickListener(this);
        nextImg.setOnClickListener(this);
        goToChat.setOnClickListener(this);

        imageViewOrderDet = v.findViewById(R.id.imageViewOrderDet);
        pb = v.findViewById(R.id.imgLoading);
        callButton = v.findViewById(R.id.dispatcher_call_button_user);
        imageCallDispatcher = v.findViewById(R.id.call_dispatcher_user);
        imageCallDispatcher.setOnClickListener(this);

        // The call button stays hidden unless the argument holds a real value; the literal string
        // "null" counts as absent, as it does for the coordinates below.
        if(getArguments().getString("dispatcherCallId") != null && !getArguments().getString("dispatcherCallId").equals("null") && !getArguments().getString("dispatcherCallId").equals("")){
            callID = getArguments().getString("dispatcherCallId");
            Log.d("callID", callID);
             if(callID != null && !callID.isEmpty()){
               callButton.setVisibility(View.VISIBLE);
             }
        }

        // This argument must be present, since equals is called on it directly.
        timeChanged = getArguments().getString("time_changed");
        if(timeChanged.equals("true")){
            timeChangedET.setVisibility(View.VISIBLE);
        }

        adr = getArguments().getString("subject");
        sostName = getArguments().getString("sost_name");
        latitude = getArguments().getString("latitude").equals("null") ? "0.0" : getArguments().getString("latitude");
        longitude = getArguments().getString("longitude").equals("null") ? "0.0" : getArguments().getString("longitude");
        cost = getArguments().getString("cost");
        sum = getArguments().getString("sum");
        // Any nonzero sum hides the cancel button here, but changeInterface can show it again for
        // some statuses because it runs afterwards.
        if(!sum.equals("0.0")){
           deleteOrder.setVisibility(View.GONE);
        }
        d_o = getArguments().getString("d_o");
        t_o = getArguments().getString("t_o");
        sum_to_pay = getArguments().getString("sumToPay");
        serviceName = getArguments().getString("serviceName");
        oNmbr = getArguments().getString("o_nmbr");
        orderSum = getArguments().getString("order_sum");
        eventLat = getArguments().getString("event_latitude");
        eventLong = getArguments().getString("event_longitude");
        driverFio = getArguments().getString("driver");
        carNmbr = getArguments().getString("car");
        files = getArguments().getStringArray("files");
        invoiceID = getArguments().getString("invoiceID");
        dtEvent = getArguments().getString("dt_event");
        dNmbr = getArguments().getString("d_nmbr");
        count_chat = getArguments().getString("count_chat");
        id = getArguments().getString("id");
        ndog = getArguments().getString("ndog");
        obnmbr = getArguments().getString("ob_nmbr");

        // Releases a photo decoded by an earlier view of this fragment before new decodes
        // overwrite the field.
        if (scaledPhoto != null && !scaledPhoto.isRecycled()){
            scaledPhoto.recycle();
            scaledPhoto = null;
        }

        // Photo loading happens only here, so photos from a refreshed order list take effect the
        // next time the view is created.
        if(files != null && files.length > 0){
            pb.setVisibility(View.VISIBLE);
            imagePlaceOrdEtLayout.setVisibility(View.VISIBLE);
            JSONArray jsonFiles = new JSONArray();
            for (int i = 0; i < files.length; i++) {
                try {
                    // Backslashes are stripped before parsing so that escaped quotes become valid
                    // JSON; a string that still fails to parse is only logged.
                    jsonFiles.put(i, new JSONObject(files[i].replace("\\","")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Started before any image is requested, so the timer counts every bitmap appended by
            // the download and cache paths below.
            imgCnt = jsonFiles.length();
            loadingTimer();
            // Lists the app's image cache directory; onDestroy empties this same directory, so the
            // cache only lives as long as one fragment instance.
            File imgF = new File(AppUtils.getStorageDirectory(getContext(), "img"));
            File[] listFile = imgF.listFiles();
            ArrayList<String> fList = new ArrayList<>();

            // use cached images where present, download the rest
            for (int i = 0; i < imgCnt; i++) {
                try {
                    imgName = jsonFiles.getJSONObject(i).getString("nmbr");
                    // url and imgName are fields but are overwritten on every iteration; each
                    // download call receives its own copies as parameters.
                    url = "https://waste-service.example" + jsonFiles.getJSONObject(i).getString("url");

                    // A non-empty cache first collects the base names of all cached files, the
                    // part before the first dot, so that "42.jpg" yields "42".
                    if (listFile.length > 0) {
                        for (File file : listFile) {
                            String f = file.getName().split("\\.")[0];
                            if (!fList.contains(f)) {
                                fList.add(f);
                            }
                        }
                        for (File file : listFile) {
                            String fName = file.getName().split("\\.")[0];
                            // A name missing from the cache triggers one download and leaves the
                            // loop. When the name is present, each cached file whose base name
                            // matches is decoded. Example: with "42.jpg" cached, image "42" is
                            // decoded from disk and image "43" is downloaded.
                            if (!fList.contains(imgName)) {
                                downloadImage(url, imgName);
                                break;
                            } else if (fName.equals(imgName)) {
                               bitmapToImageView(imgName);
                            }
                        }
                    } else {
                        // With an empty cache, every image is downloaded.
                        downloadImage(url, imgName);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs after all the argument fields are set, because it reads them without null checks.
        changeInterface();

        showOnMap.setOnClickListener(this);
        payOrder.setOnClickListener(this);
        return v;
    }

    // fills the views from the current order fields
    private void changeInterface(){
        chatLay.setVisibility(View.VISIBLE);
        adrField.setText(adr);
        service.setText(serviceName);
        status.setText(sostName);
        if(sostName.equals("Начало погрузки")||sostName.equals("Услуга оказана")){
            trashPhotoTitle.setText("Фото объекта сделанные водителем");
        }

        // The first two statuses fall through into the "Машина выехала" case, so they also hide
        // both payment buttons. The payment block further down still decides the final visibility
        // of those buttons.
        switch (sostName) {
            case "Начало погрузки":
            case "Услуга оказана":
                sumTV.setVisibility(View.VISIBLE);
                sumTVHead.setVisibility(View.VISIBLE);
                splitCoord.setVisibility(View.VISIBLE);
                deleteOrder.setVisibility(View.VISIBLE);
                // falls through
            case "Машина выехала":
                sumTV.setVisibility(View.VISIBLE);
                sumTVHead.setVisibility(View.VISIBLE);
                splitCoord.setVisibility(View.VISIBLE);
                payOrder.setVisibility(View.GONE);
                payToInvois.setVisibility(View.GONE);
                break;
            case "Услуга не оказана":
                payOrder.setVisibility(View.GONE);
                payToInvois.setVisibility(View.GONE);
                sumTV.setVisibility(View.GONE);
                sumTVHead.setVisibility(View.GONE);
                splitCoord.setVisibility(View.GONE);
                deleteOrder.setVisibility(View.VISIBLE);
                break;
            case "Оплачена, ожидает выполнения":
                payOrder.setVisibility(View.GONE);
                payToInvois.setVisibility(View.GONE);
                sumTV.setVisibility(View.VISIBLE);
                sumTVHead.setVisibility(View.VISIBLE);
                splitCoord.setVisibility(View.VISIBLE);
                deleteOrder.setVisibility(View.VISIBLE);
        }

        // A coordinate of "0.0" comes either from a "null" argument or from the server; either way
        // the map shortcut is hidden.
        if(latitude.equals("0.0") || longitude.equals("0.0")){
            goToMapVisibility(View.GONE);
        }else{
            goToMapVisibility(View.VISIBLE);
        }

        // The driver and car rows appear only when a driver name is present.
        if(driverFio.equals("")){
            driverInfoVisibility(View.GONE);
        }else{
            driverInfoVisibility(View.VISIBLE);
            driverName.setText(driverFio);
            carNumber.setText(carNmbr);
        }

        // The cost row is shown only when the cost string differs from "0.0"; another zero
        // spelling, such as "0", still shows it.
        if(!cost.equals("0.0")){
            costTitle.setVisibility(View.VISIBLE);
            costTV.setVisibility(View.VISIBLE);
            costTV.setText(cost);
        }else{
            costTitle.setVisibility(View.GONE);
            costTV.setVisibility(View.GONE);
        }
        // Nothing left to pay, or the "Услуга оказана" status, shows the order total under the
        // paid header and hides both payment buttons. Any other case shows both, overriding what
        // the status switch set. Example: "Машина выехала" with sumToPay "150.0" ends with the
        // buttons visible.
        sumTV.setText(sum_to_pay);
        if(sum_to_pay.equals("0.0")){  //если все оплачено
            sumTV.setText(orderSum);
            sumTVHead.setText("Оплачено");
            payOrder.setVisibility(View.GONE);
            payToInvois.setVisibility(View.GONE);
        }else if(sostName.equals("Услуга оказана")){
            sumTV.setText(orderSum);
            sumTVHead.setText("Оплачено");
            payOrder.setVisibility(View.GONE);
            payToInvois.setVisibility(View.GONE);
        }else{
            payOrder.setVisibility(View.VISIBLE);
            payToInvois.setVisibility(View.VISIBLE);
        }

        // Without an event timestamp, the order date and time are joined with three spaces.
        if(dtEvent.isEmpty()){
            datefieldtV.setText(d_o+"   "+t_o);
        }else {
            datefieldtV.setText(dtEvent);
        }
        // Checked last, so an empty invoice id hides the invoice button even when the payment
        // block has just shown it.
        if (invoiceID.equals("")){
            payToInvois.setVisibility(View.GONE);
        }
    }

    /**
     * Any broadcast delivered to this receiver reloads the order list, whatever its action extra
     * says; the extra is only logged.
     */
    public BroadcastReceiver notificationBradcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            Log.d("OrderDetailMesNotif", action);
            new GetOrdersListAsyncTask().execute();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause. Each registration must be matched by the
        // unregister in onPause, because unregistering a receiver that is not registered throws.
        requireActivity().registerReceiver(notificationBradcastReceiver, new IntentFilter("FBR-IMAGE"));
        // Refreshes on every resume, including the first one, so the screen is redrawn from server
        // data shortly after opening.
        new GetOrdersListAsyncTask().execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        requireActivity().unregisterReceiver(notificationBradcastReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Creates the cache directory if needed and then deletes every file in it; a null result
        // from listFiles is absorbed by the NullPointerException catch.
        try {
            File imgStorage = new File(AppUtils.getStorageDirectory(getContext(), "img"));
            if (!imgStorage.exists()) {
                if (!imgStorage.mkdirs()) {
                    Log.d("img", "failed to create directory");
                }
            }
             File[] allCache = imgStorage.listFiles();
             for (File file:allCache){
                 file.delete();
             }
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    private void goToMapVisibility(int vId){
        showOnMapTV.setVisibility(vId);
        showOnMap.setVisibility(vId);
    }

    private void driverInfoVisibility(int vId){
        driverNameTV.setVisibility(vId);
        driverName.setVisibility(vId);
        carNumberTV.setVisibility(vId);
        carNumber.setVisibility(vId);
    }

    /**
     * Geocodes the address text and returns the first match's latitude as a string. It falls back
     * to "0.0" when the address is empty, the device is offline, or geocoding throws IOException.
     */
    private String getLatVal(){
        String latVal = "0.0";
        if(!adr.isEmpty()){
            if(AppUtils.isConecctedToInternet()){
                List<Address> list = null;
                try {
                    list = AppUtils.getGeoAddress(getContext(), adr);
                    latVal = String.valueOf(list.get(0).getLatitude());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return latVal;
    }
    /**
     * Same lookup as getLatVal, but returns the longitude; it repeats the geocoding request rather
     * than sharing a result.
     */
    private String getLongitudeVal(){
        String longVal = "0.0";
        if(!adr.isEmpty()){
            if(AppUtils.isConecctedToInternet()){
                List<Address> list = null;
                try {
                    list = AppUtils.getGeoAddress(getContext(), adr);
                    longVal = String.valueOf(list.get(0).getLongitude());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return longVal;
    }

    /**
     * Asks the server to create a payment for the order and opens the returned payment page in an
     * external viewer. A non-cancelable progress dialog blocks the screen until the response
     * arrives.
     */
    private void goToCkassa(final String order_id){
        final ProgressDialog pd = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        pd.setTitle("Оплата");
        pd.setMessage("Идет обработка данных.\nПо ее окчанию вы будете перенаправлены на сайт партнера");
        pd.setCancelable(false);
        pd.show();
        // The request runs on a background pool of up to three threads; thenDoUiRelatedWork runs
        // on the UI thread, so dismissing the dialog and starting an activity are allowed there.
        Needle.onBackgroundThread().withThreadPoolSize(3).execute(new UiRelatedTask<ResultRequest>() {
            @Override
            protected ResultRequest doWork() {
                return NetRequest.SendRequest("https://waste-service.example/api/customer?controller=account&task=create_pay&order_id=" + order_id, "", "");

            }
            @Override
            protected void thenDoUiRelatedWork(ResultRequest result) {
               pd.dismiss();
               try{
                   // Three outcomes: success true opens pay_info.payUrl; otherwise a
                   // message.userMessage from the server is shown; otherwise a generic error text
                   // is shown. JSON or null failures are only logged, after the dialog is already
                   // dismissed.
                   if(result.getData().has("success") && result.getData().getBoolean("success")){
                       String payUrl = result.getData().getJSONObject("pay_info").getString("payUrl");
                       startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(payUrl)));
                   }else if (result.getData().has("message")){
                       AppUtils.displayErrorAlert(result.getData().getJSONObject("message").getString("userMessage"), getContext());
                   }else{
                       AppUtils.displayErrorAlert("Не удалось перейти на сайт партнера.\nПопробуйте повторить операцию позже", getContext());
                   }
               }catch (Exception e){
                   e.printStackTrace();
               }


            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each case matches a view id bound in onCreateView; an id without a case does nothing.
        switch (v.getId()) {
            case R.id.delete_order:
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Удалить заявку?")
                        .setCancelable(true)
                        .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                String param = "";
                                // A demand number of "0" means the order has no demand, so the
                                // cancel request uses the order number instead. Example: dNmbr "0"
                                // and oNmbr "123" give "o_nmbr=123"; dNmbr "55" gives "d_nmbr=55".
                                if (dNmbr.equals("0")) {
                                    param = "o_nmbr=" + oNmbr;
                                } else {
                                    param = "d_nmbr=" + dNmbr;
                                }
                                final String finalParam = param;
                                Needle.onBackgroundThread().execute(new UiRelatedTask<JSONObject>() {
                                    @Override
                                    protected JSONObject doWork() {
                                        JSONObject data = null;
                                        try {
                                            ResultRequest result = NetRequest.SendRequest("https://waste-service.example/api/customer?controller=account&task=cancel_demand&" + finalParam, "", "");
                                            data = result.getData();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        return data;
                                    }

                                    @Override
                                    protected void thenDoUiRelatedWork(JSONObject data) {
                                        // A failed request yields null data, and then nothing is
                                        // shown and the screen stays open.
                                        if (data == null) return;

                                        // After either alert, or when the response has neither
                                        // status Ok nor a message, the activity's back action runs
                                        // and leaves this screen.
                                        try {
                                            if (data.has("status") && data.getString("status").equals("Ok")) {
                                                AppUtils.displayErrorAlert("Заявка удалена", getContext());
                                            } else if (data.has("message")) {
                                                String failedRequestMessage = data.getString("message");
                                                AppUtils.displayErrorAlert(failedRequestMessage, getContext());
                                            }
                                            ((UserActivity) getActivity()).onBackPressed();
                                        }catch (JSONException e){
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                // The dialog closes right away; the cancel request continues in
                                // the background and reports through the alert.
                                dialog.cancel();
                            }
                        })
                        .setNeutralButton("Нет", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.create();
                builder.show();
                break;
            case R.id.showOnMapButton:
                // The coordinates are passed as strings, still holding "0.0" when unknown,
                // although the button is hidden in that case.
                Bundle bMap = new Bundle();
                bMap.putString("latitude", latitude);
                bMap.putString("longitude", longitude);
                ((UserActivity) getActivity()).changeFragment(new MapsActivity(), bMap, "MapsActivity");
                break;
            case R.id.payOrder:
                goToCkassa(oNmbr);
                break;
            case R.id.call_dispatcher_user:
                // callID must be a URI string that some activity can handle with ACTION_VIEW.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(callID)));
                break;
            case R.id.payToInvois:
                // The public Downloads directory is created if missing and passed with the file
                // name. Example: invoiceID "77" gives "invoice_77.pdf".
                File filePdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath());
                if(!filePdf.exists()){
                    filePdf.mkdirs();
                }
                Bundle bPdf = new Bundle();
                bPdf.putString("folder", filePdf.getPath());
                bPdf.putString("fileName", "invoice_"+invoiceID+ ".pdf");
                bPdf.putString("id", invoiceID);
                bPdf.putString("o_nmbr", oNmbr);
                ((UserActivity) getActivity()).changeFragment(new InvoicePay(), bPdf, "InvoicePay");
                break;
            case R.id.goToChat:
                Bundle bchat = new Bundle();
                bchat.putString("d_nmbr", dNmbr);
                bchat.putString("o_nmbr", oNmbr);
                bchat.putString("driver", driverFio);
                bchat.putString("obj_adres", adr);
                bchat.putString("obj_adres", adr);
                // The contract and object numbers are added only when non-empty; these two fields
                // must be non-null, since isEmpty is called on them directly.
                if (!ndog.isEmpty()) {
                    bchat.putString("ndog", ndog);
                }
                if (!obnmbr.isEmpty()) {
                    bchat.putString("ob_nmbr", obnmbr);
                }
                ((UserActivity) getActivity()).changeFragment(new ChatFragment(), bchat, "ChatFragment");
                break;
            case R.id.nextImg:
                // The next index comes from the bitmap currently displayed. Example: with three
                // photos and index 1 shown, nIndex is 2, which equals imgCnt-1, so the next arrow
                // is greyed and made unclickable while the previous arrow is enabled.
                int nIndex = imagIndexInc(imagIndexInArray());
                getArrowClicable(prevImg, true);
                if (nIndex == imgCnt-1){
                    getArrowClicable(nextImg, false);
                }
                imageViewOrderDet.setImageBitmap(bitmapArray.get(nIndex));
                break;
            case R.id.prevImg:
                // The mirror of the next case: reaching index 0 disables the previous arrow, and
                // the next arrow is re-enabled.
                int pIndex = imagIndexDec(imagIndexInArray());
                getArrowClicable(nextImg, true);
                if(pIndex == 0){
                    getArrowClicable(prevImg, false);
                }
                imageViewOrderDet.setImageBitmap(bitmapArray.get(pIndex));
                break;

        }
    }

    /**
     * Downloads one image into the cache directory and then decodes it by name. A download error
     * is only logged, and the decode is still attempted on whatever file exists.
     */
    private void downloadImage(final String imgLocalUrl, final String fName) {
        Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {
            @Override
            protected Integer doWork() {
                try {
                    // FileDownloadHelper picks the file name itself; bitmapToImageView afterwards
                    // looks for fName plus ".jpg" in the same directory.
                    FileDownloadHelper.downloadFile(imgLocalUrl, AppUtils.getStorageDirectory(getContext(), "img"), "", "");
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void thenDoUiRelatedWork(Integer result) {
                // Runs on the UI thread after the download, then hands off to a serial background
                // decode.
                bitmapToImageView(fName);
            }
        });
    }

    /**
     * Decodes the cached file fName.jpg, scales it down, and appends the result to bitmapArray,
     * which loadingTimer and the arrow handlers read.
     */
    private void bitmapToImageView(final String fName) {
        // serially() runs these decodes one at a time, so at any moment only one task writes the
        // shared scaledPhoto field.
        Needle.onBackgroundThread().serially().execute(new UiRelatedTask<Bitmap>() {
            @Override
            protected Bitmap doWork() {
                try {
                    File cacheDir = new File(AppUtils.getStorageDirectory(getContext(), "img"));
                    if (!cacheDir.exists()) {
                        if (!cacheDir.mkdirs()) {
                            Log.d("PhotoVtor", "failed to create directory");
                        }
                    }
                    // The image name is used as the file stem, and the extension is fixed to .jpg.
                    File imgFile = new File(cacheDir.getPath() + File.separator + fName + ".jpg");
                    String mFileName = imgFile.getAbsolutePath();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The file is fully decoded twice just to read its width and height, which are
                    // then passed to AppUtils.calculateInSampleSize to choose the subsampling
                    // factor.
                    options.inSampleSize = AppUtils.calculateInSampleSize(options, BitmapFactory.decodeFile(mFileName).getWidth(), BitmapFactory.decodeFile(mFileName).getHeight());
                    Bitmap myBitmap = BitmapFactory.decodeFile(mFileName, options);
                    // The subsampled bitmap is halved again in each dimension; for example, a
                    // 1000x750 sampled bitmap becomes 500x375. The intermediate bitmap is then
                    // recycled, because only the scaled copy is kept.
                    scaledPhoto = Bitmap.createScaledBitmap(myBitmap, myBitmap.getWidth() / 2, myBitmap.getHeight() / 2, true);
                    if (myBitmap != null && !myBitmap.isRecycled()) {
                       myBitmap.recycle();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return scaledPhoto;
            }

            @Override
            protected void thenDoUiRelatedWork(Bitmap scaledPhoto) {
                try {
                    // Appends whatever the decode returned. Each append counts toward
                    // loadingTimer's imgCnt target, whether or not decoding succeeded.
                    bitmapArray.add(scaledPhoto);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }

    // polls every second until all images are loaded, then shows the first one
    private void loadingTimer() {
        // A one-shot one-second timer with an empty onTick; the polling comes from onFinish
        // starting a new timer while photos are still missing.
        new CountDownTimer(1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                 // Keeps waiting while fewer bitmaps than imgCnt have arrived; for example, with
                 // three photos and two decoded, another second is scheduled.
                 if(bitmapArray.size() < imgCnt){
                   loadingTimer();
                } else {
                     try {
                         // The bitmap previously shown in the ImageView is recycled before the
                         // first photo replaces it.
                         Drawable imgClear = imageViewOrderDet.getDrawable();
                         if (imgClear != null) {
                             Bitmap imgBitmapForRecycle = ((BitmapDrawable)imgClear).getBitmap();
                             imgBitmapForRecycle.recycle();
                         }
                         Bitmap bm = bitmapArray.get(0);
                         if(bm != null && !bm.isRecycled()){
                             imageViewOrderDet.setImageBitmap(bm);
                         }

                         pb.setVisibility(View.GONE);
                         // The navigation arrows appear only when there is more than one photo.
                         if (imgCnt > 1) {
                          prevNextImg.setVisibility(View.VISIBLE);
                         }
                     } catch (Exception e) {
                         e.printStackTrace();
                     }
                 }
            }
        }.start();
    }

    /**
     * Finds the position of the displayed bitmap in bitmapArray. It returns 0 when the drawable
     * cannot be read as a BitmapDrawable, and indexOf gives -1 when the bitmap is not in the list.
     */
    private int imagIndexInArray (){
        Drawable drawable = imageViewOrderDet.getDrawable();
        Bitmap image = null;
        int index = 0;
        try{
            image = ((BitmapDrawable)drawable).getBitmap();
            index = bitmapArray.indexOf(image);
        }catch (Exception e){
            e.printStackTrace();
        }
       return index;
    }

    /**
     * Moves forward but stops at the last position; with three photos, 1 becomes 2 and 2 stays 2.
     */
    private int imagIndexInc(int index){
        return (index < bitmapArray.size() - 1) ? index + 1 : index;
    }

    /**
     * Moves back but stops at 0; 0 stays 0.
     */
    private int imagIndexDec(int index){
        return (index >  0) ? index - 1 : index;
    }

    /**
     * True when the displayed bitmap is the first entry of bitmapArray; lastImg below checks the
     * last entry the same way.
     */
    private boolean firstImg(){
        return bitmapArray.indexOf(((BitmapDrawable)imageViewOrderDet.getDrawable()).getBitmap()) == 0;
    }

    private boolean lastImg(){
       return bitmapArray.indexOf(((BitmapDrawable)imageViewOrderDet.getDrawable()).getBitmap()) == bitmapArray.size()-1;
    }

    /**
     * The tint colour marks the arrow as active or inactive, and clickability is set to match.
     */
    private void getArrowClicable(ImageView img, boolean active){
        if(active){
            img.setColorFilter(Color.parseColor("#005b2a"));
        }else {
           img.setColorFilter(Color.parseColor("#B7D1C3"));
        }
        img.setClickable(active);
    }

    /**
     * Fetches the full order list and refreshes this screen from the entry whose id matches the id
     * argument.
     */
    private class GetOrdersListAsyncTask extends AsyncTask<String, Void, ResultRequest> {
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected ResultRequest doInBackground(String... params) {
            // A task cancelled before it starts skips the network request and returns null, which
            // onPostExecute ignores.
            if (isCancelled()) return null;
            return NetRequest.SendRequest("https://waste-service.example/api/customer?controller=account&task=get_orders", "", "");
        }

        @Override
        protected void onPostExecute(ResultRequest responce) {
            // A null response or any status other than OK leaves the screen unchanged.
            if(responce == null || (responce != null && responce.CheckStatus() != StatusRequest.OK)) return;
            if (isCancelled()) return;
            if(responce != null) {
                Log.d("orderOnPostExec", "we in postexec");
                try {
                    JSONArray data = responce.getData().getJSONArray("orders");
                    for (int i = 0; i < data.length(); i++) {
                        Log.d("orderOnPostExec", "we in cycle " + i);
                        // With an empty id no order can match, so no field changes, although
                        // changeInterface still redraws below.
                        if(!id.equals("")){
                            Log.d("orderOnPostExec", "!id.equals(\"\") " + id);
                            Log.d("orderOnPostExec", "responce " + new OrdersListData(data.getJSONObject(i)).GetID());
                            // A new OrdersListData is built from the same JSON object for each
                            // getter, so every field comes from the matching order.
                            if (new OrdersListData(data.getJSONObject(i)).GetID().equals(id)) {
                                Log.d("orderOnPostExec", "GetID().equals(id)");
                                sostName = new OrdersListData(data.getJSONObject(i)).GetSostName();
                                driverFio = new OrdersListData(data.getJSONObject(i)).GetDriver();
                                serviceName = new OrdersListData(data.getJSONObject(i)).GetServiceName();
                                d_o = new OrdersListData(data.getJSONObject(i)).GetD_O();
                                t_o = new OrdersListData(data.getJSONObject(i)).GetT_O();
                                latitude = new OrdersListData(data.getJSONObject(i)).GetLatitude();
                                eventLat = new OrdersListData(data.getJSONObject(i)).GetEventLatitude();
                                longitude = new OrdersListData(data.getJSONObject(i)).GetLongitude();
                                eventLong = new OrdersListData(data.getJSONObject(i)).GetEventLongitude();
                                cost = new OrdersListData(data.getJSONObject(i)).GetCost();
                                sum = new OrdersListData(data.getJSONObject(i)).GetSum();
                                sum_to_pay = new OrdersListData(data.getJSONObject(i)).GetSumToPay();
                                orderSum = new OrdersListData(data.getJSONObject(i)).GetOrderSum();
                                oNmbr = new OrdersListData(data.getJSONObject(i)).GetOnmbr();
                                dNmbr = new OrdersListData(data.getJSONObject(i)).GetDnmbr();
                                carNmbr = new OrdersListData(data.getJSONObject(i)).GetCar();
                                invoiceID = new OrdersListData(data.getJSONObject(i)).GetInvoiceId();
                                dtEvent = new OrdersListData(data.getJSONObject(i)).GetDtEvent();
                                callID = new OrdersListData(data.getJSONObject(i)).GetCallID();
                                count_chat = new OrdersListData(data.getJSONObject(i)).GetChatCnt();
                                timeChanged = new OrdersListData(data.getJSONObject(i)).GetTimeChanged();
                                files = new OrdersListData(data.getJSONObject(i)).GetStringArray();

                                // Writing the refreshed values back into the arguments means a
                                // view created later by onCreateView starts from server data. The
                                // coordinates and the contract and object numbers are not written
                                // back, and the address is written from the existing field.
                                getArguments().putString("dispatcherCallId", callID);
                                getArguments().putString("time_changed", timeChanged);
                                getArguments().putString("subject", adr);
                                getArguments().putString("sost_name", sostName);
                                getArguments().putString("cost", cost);
                                getArguments().putString("sum", sum);
                                getArguments().putString("d_o", d_o);
                                getArguments().putString("t_o", t_o);
                                getArguments().putString("sumToPay", sum_to_pay);
                                getArguments().putString("serviceName", serviceName);
                                getArguments().putString("o_nmbr", oNmbr);
                                getArguments().putString("order_sum", orderSum);
                                getArguments().putString("event_latitude", eventLat);
                                getArguments().putString("event_longitude", eventLong);
                                getArguments().putString("driver", driverFio);
                                getArguments().putString("car", carNmbr);
                                getArguments().putStringArray("files", files);
                                getArguments().putString("invoiceID", invoiceID);
                                getArguments().putString("dt_event", dtEvent);
                                getArguments().putString("d_nmbr", dNmbr);
                                getArguments().putString("count_chat", count_chat);
                                getArguments().putString("id", id);
                            }
                        }
                    }
                    // Redraws from the fields after every successful response, whether or not an
                    // order matched.
                    changeInterface();
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }
    }
}
