/*
 * Collects and queues a customer's waste-pickup order in one of three address modes: a typed city,
 * street and house with suggestions loaded from the server, GPS coordinates gathered by one-second
 * polling of GetLocation, or contract objects picked from a checkbox list. A send tap validates
 * the form, may ask for a photo, and builds the order JSON into params. Online orders that are
 * neither test nor contract orders are first checked against the server's service area.
 * requestSending then writes the order to local files with a send counter and waits up to five
 * seconds for an "FBR-REQ" broadcast before switching screens. Steps share dateAndTime, latitude
 * and longitude (0 meaning no fix), countDownTimer as the polling marker, the attached photo files
 * and the static selectedObj list, which both the list adapter and the fragment update.
 */
package com.jalnoMex.ui.activities.user;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.jalnoMex.R;
import com.jalnoMex.TrashApp;
import com.jalnoMex.data.UserInfo;
import com.jalnoMex.ui.activities.CameraActivity;
import com.jalnoMex.utils.AppUtils;
import com.jalnoMex.utils.GetLocation;
import com.jalnoMex.utils.ImageUtils;
import com.jalnoMex.utils.InputFilterMinMax;
import com.jalnoMex.utils.TinyDB;
import com.jalnoMex.utils.internet.NetRequest;
import com.jalnoMex.utils.internet.ResultRequest;
import com.jalnoMex.utils.internet.StatusRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import needle.Needle;
import needle.UiRelatedTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.tinkoff.decoro.MaskImpl;
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser;
import ru.tinkoff.decoro.slots.Slot;
import ru.tinkoff.decoro.watchers.MaskFormatWatcher;

/**
 * Serves as the click and focus listener for many of its own views; onClick and onFocusChange pick
 * the action by view id, so a view registered here but missing from those switches does nothing.
 */
public class NewOrderFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener{

    boolean confirmCheck;
    /**
     * Object names filled from the "t_obj_name" field of each contract object in
     * getContractObjects; it stays null until the first non-empty load, and getModel then yields
     * an empty list.
     */
    String[] namesOfContractObjects;

    /**
     * Full contract objects as the server sent them; getArrayOfContractObjToSending filters these
     * by the names in selectedObj, so each object is sent whole rather than as a name.
     */
    JSONArray jArrayOfGettingContractObj;

    /**
     * needAdr, needGeoLoc and contractObj belong to the address radio group, whose listener
     * switches modes; needMovers belongs to the movers group and is read directly when the loader
     * count is built.
     */
    RadioButton needAdr, needGeoLoc, contractObj, needMovers;
    CheckBox selectAllObjectsChkbox;

    private LinearLayout adresLinearLayout, adresLinearLayoutGeo, objLinearLayout, moversCntLayout,
            imagePlaceLayout;
    private EditText house,  phone, email, commentET, edIzm, vid, currentDate, currentTime, moversCntET;

    private ImageView addIcon, imagePlace, rotateLeft, rotateRight, rotateSave, picTime, picCalendar;
    private Button sendOrder, sendTestOrder;
    private TextView geoedit, newOrderEmailTV;
    /**
     * One Calendar holds both the chosen date and the chosen time; the two picker listeners change
     * only their own fields, and the formatting helpers read it when params are built.
     */
    private Calendar dateAndTime=Calendar.getInstance();
    /**
     * gpsOnly and useOptimalCam are reread from TinyDB in every onResume with true as default;
     * contractOrder follows the address radio group and decides which confirmation text and screen
     * follow sending.
     */
    private boolean gpsOnly, useOptimalCam, contractOrder;
    /**
     * Boxed flags: mMovers stays null until the movers group changes, and sendedFlag stays null
     * until onResume sets it false, after which the broadcast receiver can set it true.
     */
    private Boolean mMovers, mGeoLoc = false, sendedFlag;
    private GetLocation getLocation;
    private ProgressDialog progressDialog, orderProgressDialog;
    /**
     * countDownTimer is reused by the location polling chain and by startTimerContrObj; non-null
     * means a chain may still be running, and setting it to null or replacing it ends the location
     * chain at its next finish.
     */
    private CountDownTimer countDownTimer, sendOrderTimer;
    private MediaPlayer mPlayer;
    /**
     * Request code passed by both camera paths in pickImage and checked in onActivityResult.
     */
    private int CHOOSER_INTENT_PICTURE_REQUEST = 1113;
    /**
     * fileName is the extension-less base name of the latest photo; resaveBitmapFromFilePath and
     * saveBitmapAfterRotate rebuild the file from it through getPhotoFileUri.
     */
    private String fileName, adres;
    /**
     * Photo files attached to the order; requestSending writes one record per file, and
     * saveBitmapAfterRotate collapses the list to the single saved file.
     */
    private List<File> files;
    /**
     * Coordinates copied from GetLocation once polling sees a non-zero latitude; 0 is the "no fix
     * yet" value, and switching to manual or contract mode resets both to 0.
     */
    private double latitude=0, longitude=0;
    private TinyDB tinyDB;
    /**
     * Output Uri handed to the system camera; onActivityResult uses null here to tell whether the
     * last launch asked the camera to write to a file.
     */
    private Uri mPickedPhotoForUri;
    /**
     * Holds the full-size decode from getBitmapFromFilePath so it can be recycled once the scaled
     * copy is on screen.
     */
    private Bitmap bitmap;
    /**
     * Set true only when the test-order dialog is confirmed; it adds "test_order" to params, skips
     * the area check, and is cleared after requestSending or when the user goes back to fix the
     * street.
     */
    private boolean testOrder = false;


    private CustomAdapter customAdapter;
    private ArrayList<Model> modelArrayList; //массив для listView
    ListView contractListView;
    /**
     * Static, so it outlives the fragment instance and is shared with the static CustomAdapter; it
     * is the list that decides which contract objects are sent, matched by name.
     */
    static List<String> selectedObj = new ArrayList<>(); //массив, хранящий в себе выделенные checkBox

    /**
     * Backing lists for the city and street suggestion adapters; the network tasks clear and
     * refill these same lists instead of creating new ones.
     */
    ArrayList<String>  cities = new ArrayList<>();
    ArrayList<String> streets = new ArrayList<>();


    /**
     * Maps a city or street name to its server number ("nmbr"); lookups use the exact text in the
     * field, and a miss means the name is sent as plain text instead of a number.
     */
    Bundle citiesBundle = new Bundle(); //бандл для хранения всех городов с nmbr
    Bundle streetsBundle = new Bundle(); //бандл для хранения всех улиц с nmbr


    AutoCompleteTextView adresStreet, adresCity;


    /**
     * Result of getRequestOrder: the street number when the typed name was found in streetsBundle,
     * otherwise the typed text; fillInParams and saveOrderToFileWitoutPhoto read it.
     */
    String street = "";
    /**
     * JSON text of the current order; it is built on the UI thread before sending and read by the
     * background area check and by requestSending.
     */
    String params = "";

    /**
     * Task references are kept so onPause can cancel whichever network requests are still pending.
     */
    private UiRelatedTask getConrtactTask = null;
    private UiRelatedTask getStreetsTask = null;
    private UiRelatedTask getCitiesTask = null;



    /**
     * The month arrives zero-based from the picker and is stored as is, matching Calendar; the
     * hour and minute in dateAndTime stay as they were.
     */
    DatePickerDialog.OnDateSetListener d= new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
            // установка обработчика выбора даты
            dateAndTime.set(Calendar.YEAR, year);
            dateAndTime.set(Calendar.MONTH, month);
            dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            setInitialDate();
        }
    };

    /**
     * Only the hour and minute change; the chosen date stays, and the time field gets its first
     * text here, which makes getFormattedStringTime return a value.
     */
    TimePickerDialog.OnTimeSetListener tp=new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
            // установка обработчика выбора времени
            dateAndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
            dateAndTime.set(Calendar.MINUTE, minute);
            setInitialTime();
        }
    };

    /**
     * Registered for action "FBR-REQ" in onResume and unregistered in onPause; any such broadcast
     * marks the last queued order as accepted, and sendResponseTimer polls this flag.
     */
    public BroadcastReceiver notificationBradcastReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            arg1.getStringExtra("action");
            sendedFlag = true;

        }
    };


    /**
     * Binds the views, wires the listeners, sets the default date, restores the saved phone and
     * email, and starts three network loads and location polling before the view is returned.
     */
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_order, container, false);

        // Created per view, so each new view starts with its own location source, which the
        // polling methods and onPause stop and start.
        getLocation = new GetLocation(getContext());

        imagePlaceLayout = view.findViewById( R.id.imagePlaceLayout);
        adresLinearLayout = view.findViewById( R.id.adresLinearLayout);
        
        currentDate = view.findViewById(R.id.selectionDate_edittext);
        currentTime = view.findViewById(R.id.selectionTime_edittext);
        
        vid = view.findViewById(R.id.garbadgeTypeET);
        edIzm = view.findViewById(R.id.edIzmET);
        phone = view.findViewById(R.id.newOrderPhoneET);
        house = view.findViewById(R.id.house);
        email = view.findViewById(R.id.newOrderEmailET);
        moversCntET = view.findViewById(R.id.moversCntET);
        commentET = view.findViewById(R.id.commentET);
        geoedit = view.findViewById(R.id.geoedit);
        newOrderEmailTV = view.findViewById(R.id.newOrderEmailTV);

        addIcon = view.findViewById(R.id.addPhoto);
        imagePlace = view.findViewById(R.id.imageViewOrder);
        rotateLeft = view.findViewById(R.id.rotateLeft);
        rotateRight = view.findViewById(R.id.rotateRight);
        rotateSave = view.findViewById(R.id.rotateSave);
        picTime = view.findViewById(R.id.pic_time);
        picCalendar = view.findViewById(R.id.pic_calendar);




        adresLinearLayoutGeo = view.findViewById( R.id.adresLinearLayoutGeo);
        objLinearLayout = view.findViewById( R.id.objLinearLayout);

        needAdr = view.findViewById(R.id.needAdr);
        needGeoLoc = view.findViewById(R.id.needGeoLoc);
        contractObj = view.findViewById(R.id.contractObj);
        needMovers = view.findViewById(R.id.needMovers);
        selectAllObjectsChkbox = view.findViewById(R.id.sel_all_obj_chkbx);

        moversCntLayout = view.findViewById(R.id.moversCntLayout);

        // The loader count is bounded by InputFilterMinMax with 0 and 5; the select-all-on-focus
        // setting lets a new digit replace the old one.
        moversCntET.setFilters(new InputFilter[]{new InputFilterMinMax("0", "5")});
        moversCntET.setSelectAllOnFocus(true);

        needAdr.setOnClickListener(this);
        needGeoLoc.setOnClickListener(this);
        contractObj.setOnClickListener(this);

        sendOrder = view.findViewById(R.id.send_order);
        sendTestOrder = view.findViewById(R.id.send_test_order);

        contractListView = view.findViewById(R.id.lvMain);
        // The multiple-choice mode is a ListView setting only; which objects are picked is tracked
        // in the Model list and in selectedObj, not in the ListView's checked state.
        contractListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Toggling select-all rebuilds the whole adapter so every row, including those not yet on
        // screen, takes the same state.
        selectAllObjectsChkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            //выделяет все объекты или снимает выделение со всех
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setContractObjectsAdapter(isChecked);
            }
        });

        RadioGroup radioGroup = view.findViewById(R.id.radioGroup);
        RadioGroup addressGroup = view.findViewById(R.id.adrLayout);


        // по умолчанию дата заявки - следующий день
        dateAndTime.set(Calendar.DATE, dateAndTime.get(Calendar.DAY_OF_MONTH) + 1);
        // The preceding set adds a day through DATE; a lenient Calendar rolls day 31 + 1 = 32 of a
        // 31-day month over to day 1 of the next month, and past December into the next year.
        setInitialDate();
        // With no key listener the date and time fields accept no typing; their values change only
        // through the pickers opened by click or focus.
        currentDate.setKeyListener(null);
        currentTime.setKeyListener(null);
        picTime.setOnClickListener(this);
        picCalendar.setOnClickListener(this);
        currentDate.setOnClickListener(this);
        currentTime.setOnClickListener(this);
        currentDate.setOnFocusChangeListener(this);
        currentTime.setOnFocusChangeListener(this);

        sendOrder.setOnClickListener(this);
        sendTestOrder.setOnClickListener(this);

        addIcon.setOnClickListener(this);
        rotateLeft.setOnClickListener(this);
        rotateRight.setOnClickListener(this);
        rotateSave.setOnClickListener(this);
        tinyDB = new TinyDB(getContext());


        // Shows the loader count row only while the movers option is chosen and records the choice
        // in mMovers.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // A checkedId of -1 means the group was cleared, which hides the count row without
                // changing mMovers.
                if (checkedId != -1) {
                    switch (checkedId) {
                        case R.id.needNotMovers :
                            moversCntLayout.setVisibility(View.GONE);
                            mMovers = false;
                            break;

                        case R.id.needMovers :
                            moversCntLayout.setVisibility(View.VISIBLE);
                            mMovers = true;
                            break;

                        default:
                            break;
                    }

                } else {
                    moversCntLayout.setVisibility(View.GONE);

                }
            }

        });

        // Switches between the three address modes: each shows its own layout, sets contractOrder,
        // enables or disables sending, and clears or starts location work.
        addressGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (checkedId != -1) {
                    switch (checkedId) {

                        case R.id.needAdr :
                            contractOrder = false;
                            // Manual mode can always send; the coordinate reset and stopping of
                            // polling keep a stale fix out of the params built later.
                            activeSendButton(true);
                            adresLinearLayout.setVisibility(View.VISIBLE);
                            adresLinearLayoutGeo.setVisibility(View.GONE);
                            objLinearLayout.setVisibility(View.GONE);
                            mGeoLoc = false;
                            geoedit.setText("");
                            latitude=0; longitude=0;
                            // Polling is stopped only when a timer exists; nulling the field makes
                            // any pending onFinish of the old chain return early.
                            if (countDownTimer != null) {
                                countDownTimer.cancel();
                                countDownTimer = null;
                                if (getLocation.isLocastionUpdating()){
                                    getLocation.stopLocation();
                                }
                            }
                            break;

                        case R.id.needGeoLoc :
                            contractOrder = false;
                            // Geo mode disables sending until addAdresAndTakePhoto runs after a
                            // fix is found, which enables both buttons again.
                            activeSendButton(false);
                            adresLinearLayout.setVisibility(View.GONE);
                            objLinearLayout.setVisibility(View.GONE);
                            // The geocoded address row reappears only if an earlier fix already
                            // filled geoedit.
                            if (!TextUtils.isEmpty(geoedit.getText()))
                                adresLinearLayoutGeo.setVisibility(View.VISIBLE);
                            mGeoLoc = true;
                            // Each switch into geo mode restarts polling, and startTimerLocation
                            // resets the coordinates to 0 first.
                            startTimerLocation(getLocation);
                            break;

                        // Contract mode sends object lists, so the coordinates and geocode text
                        // are cleared so they do not stay from a previous mode.
                        case R.id.contractObj : {
                            contractOrder = true;
                            activeSendButton(true);
                            objLinearLayout.setVisibility(View.VISIBLE);
                            adresLinearLayout.setVisibility(View.GONE);
                            adresLinearLayoutGeo.setVisibility(View.GONE);
                            mGeoLoc = false;
                            geoedit.setText("");
                            latitude = 0;
                            longitude = 0;
                            break;
                        }

                        default:
                            break;
                    }

                } else {
                    // With nothing checked, both mode flags are cleared so neither geo nor
                    // contract handling applies.
                    mGeoLoc = false;
                    contractOrder = false;
                }
            }

        });


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        files = new ArrayList<>();

        files.clear();

        // Preset waste type text shown in its field.
        vid.setText("ТКО");


        // Each underscore becomes a digit slot while "+7 (" and the separators are fixed, so the
        // field shows the form +7 (XXX) XXX-XX-XX; a terminated mask takes no input past the last
        // slot.
        final UnderscoreDigitSlotsParser slotsParser = new UnderscoreDigitSlotsParser();
        final Slot[] slots = slotsParser.parseSlots("+7 (___) ___-__-__");
        final MaskFormatWatcher formatWatcher = new MaskFormatWatcher(MaskImpl.createTerminated(slots));
        formatWatcher.installOn(phone);

        phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        // The saved phone has "+7" removed because the mask already supplies that prefix; a stored
        // "+7" followed by ten digits puts those ten digits into the slots.
        if (AppUtils.getSharedPreferencesStr(getContext(), "phone") != null)
            phone.setText(AppUtils.getSharedPreferencesStr(getContext(), "phone").replace("+7",""));

        // A saved email wins; otherwise a non-empty email from UserInfo is both saved and shown,
        // and onResume hides the field once it has text.
        if (AppUtils.getSharedPreferencesStr(getContext(), "email") != null) {
            email.setText(AppUtils.getSharedPreferencesStr(getContext(), "email"));
        } else
            if (!UserInfo.getEmail().isEmpty()) {
                AppUtils.saveSharedPreferencesStr("email", UserInfo.getEmail(),getContext());
                email.setText(UserInfo.getEmail());
            }

        // A null filter selects the full city list request; the result fills cities and
        // citiesBundle when the task finishes.
        getCitiesAsyncTask(null);

        adresCity = view.findViewById(R.id.autoCompleteTextViewCities);
        adresCity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String cityText = adresCity.getText().toString();
                // убираем пробелы в начале; пробел в конце - начало следующего слова названия
                if (cityText.startsWith(" ")){
                    adresCity.setText(cityText.trim());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        adresStreet = view.findViewById(R.id.autoCompleteTextViewStreets);
        adresStreet.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every edit of the street field starts a new street query for the typed street
                // and city, but only once a city is entered; the adapter is built over the shared
                // streets list, which the task refills when its reply arrives.
                if (!adresCity.getText().toString().isEmpty()) {
                    getStreetsAsyncTask(adresStreet.getText().toString(), adresCity.getText().toString());
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                            R.layout.support_simple_spinner_dropdown_item, streets);
                    adresStreet.setAdapter(adapter);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The city adapter is built over the cities list that the task started above refills when
        // its reply arrives.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                R.layout.support_simple_spinner_dropdown_item, cities);
        adresCity.setAdapter(adapter);
        // Loads contract objects; the contract mode button is made visible only when the server
        // returns at least one object.
        getContractObjects();
        // Location polling starts as soon as the view exists, whatever mode is selected, so a fix
        // may already be in place when geo mode is picked.
        startTimerLocation(getLocation);
        return view;
    }

    //метод, позволяющий назначить адаптер для listViewcheckBox
    private void setContractObjectsAdapter(boolean isChecked) {
        modelArrayList = getModel(isChecked); //пихнуть название всех объектов в одну таблицу
        // выделенные объекты - все или ни одного, и в строках, которых не видно на экране
        selectedObj.clear();
        if (isChecked) {
            for (Model model : modelArrayList) selectedObj.add(model.getObjectName());
        }
        // A fresh adapter makes the ListView rebind every visible row, and getView then checks
        // each row against selectedObj again.
        customAdapter = new CustomAdapter(getContext(), modelArrayList);
        contractListView.setAdapter(customAdapter);


    }

    //метод, который кладет в массив названия строк listView, то есть название обектов
    //isChecked используется для определения - выбраны ли все checkbox или ни одного
    private ArrayList<Model> getModel(boolean isChecked) {
        // When names are not loaded yet, an empty list is returned, so the adapter shows no rows.
        ArrayList<Model> list = new ArrayList<>();
        if (namesOfContractObjects != null) {
            for (String anObjNamesArray : namesOfContractObjects) {
                Model model = new Model();
                model.setSelected(isChecked);
                model.setObjectName(anObjNamesArray);
                list.add(model);
            }
        }

        return list;
    }



    /**
     * Polls once a second until GetLocation reports a non-zero latitude, restarting itself on
     * every miss. Latitude 0 is treated as "no fix". Each restart replaces countDownTimer, which
     * callers use as the "polling active" marker; a chain whose timer was replaced ends.
     */
    private void startTimerLocation(final GetLocation getLocation) {
        // Every retry comes back through here, so the coordinates stay 0 until the poll that sees
        // a fix copies them.
        latitude=0; longitude=0;

        // Location updates are started once and left running across retries.
        if (!getLocation.isLocastionUpdating()){
            getLocation.startLocation();
        }

        // Total and interval are both 1000 ms, so the timer fires onFinish about one second after
        // it starts.
        countDownTimer = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                if (countDownTimer != this) {
                    return;
                }
                // A latitude of exactly 0 counts as no fix, so another one-second timer replaces
                // this one; a real fix at latitude 0 would keep polling.
                if (getLocation.getCurentLatitude() == 0 ){

                    startTimerLocation(getLocation);

                } else {
                    try {
                        latitude=getLocation.getCurentLatitude();
                        longitude=getLocation.getCurentLongitude();
                    } catch (NullPointerException ex){
                        ex.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Reloads contract objects once after two seconds; it writes the same countDownTimer field as
     * location polling, so a running location chain sees its timer replaced and stops at its next
     * finish.
     */
    private void startTimerContrObj() {

        countDownTimer = new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                getContractObjects();
            }
        }.start();
    }

    /**
     * Undoes the work started while the fragment is visible: the receiver registration, location
     * polling and updates, and the pending network tasks.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; the flag reset below also drops an acceptance
        // seen before the pause.
        requireActivity().unregisterReceiver(notificationBradcastReceiver);
        sendedFlag = false;
        // Cancelling and nulling the timer ends the polling chain; location updates are stopped
        // only inside this branch, that is, while a chain existed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
            try {
                if (getLocation.isLocastionUpdating()) {
                    getLocation.stopLocation();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Each task is cancelled only if it was created, so pausing before the first request is
        // harmless.
        if (getCitiesTask != null) {
            getCitiesTask.cancel();
        }
        if (getStreetsTask != null) {
            getStreetsTask.cancel();
        }
        if(getConrtactTask != null){
            getConrtactTask.cancel();
        }
    }


    public void onResume() {

        // Registration here and unregistration in onPause keep exactly one registration while the
        // fragment is resumed.
        super.onResume();
        requireActivity().registerReceiver(notificationBradcastReceiver, new IntentFilter("FBR-REQ"));
        sendedFlag = false;
        // Rereading settings on each resume lets a change made on another screen take effect when
        // the user returns.
        gpsOnly = tinyDB.getBoolean("gpsOnly",true);
        useOptimalCam = tinyDB.getBoolean("useOptimalCam",true);
        // Focus gain is what opens the pickers in onFocusChange, so dropping focus here stops a
        // field that kept focus from reopening a picker.
        currentDate.clearFocus();
        currentTime.clearFocus();


        // Once an email is known, both its label and field are hidden; the value still feeds every
        // params builder.
        if (!email.getText().toString().isEmpty()) {
            newOrderEmailTV.setVisibility(View.GONE);
            email.setVisibility(View.GONE);
        }

        // No image on screen means no usable photo, so the photo row is hidden and the add icon
        // shown; in geo mode sending stays disabled until the photo path runs again.
        if (imagePlace.getDrawable() == null) {
            imagePlaceLayout.setVisibility(View.GONE);
            addIcon.setVisibility(View.VISIBLE);
            if (needGeoLoc.isChecked()) {
                activeSendButton(false);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * The picker opens on the date already in dateAndTime, so reopening it shows the last choice,
     * and the listener d writes the result back.
     */
    private DatePickerDialog createDatePickerDialog(){
        DatePickerDialog dialog = new DatePickerDialog(getContext(), R.style.DatePickerDialogTheme,
                d, dateAndTime.get(Calendar.YEAR), dateAndTime.get(Calendar.MONTH),
                dateAndTime.get(Calendar.DAY_OF_MONTH)) {};
        return dialog;
    }

    /**
     * The final true selects 24-hour mode, matching the 24-hour format used by setInitialTime.
     */
    private TimePickerDialog createTimePickerDialog(){
        TimePickerDialog timePicker = new TimePickerDialog(getContext(), R.style.DatePickerDialogTheme,
                tp, dateAndTime.get(Calendar.HOUR_OF_DAY), dateAndTime.get(Calendar.MINUTE),
                true) {};
        return timePicker;
    }

    // установка начальной даты
    private void setInitialDate(){
        // Formats the date and year in the device locale for display; the value sent to the server
        // comes from getFormattedStringDate instead.
        currentDate.setText
                (DateUtils.formatDateTime(getContext(),
                        dateAndTime.getTimeInMillis(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
    }

    // установка начального времени
    private void setInitialTime() {
        // The time field is written only here, after a time is picked, so it stays empty until
        // then and the order carries an empty time.
        currentTime.setText(DateUtils.formatDateTime(this.getContext(),
                dateAndTime.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR) );
    }


    // обработчик для DatePicker
    public void setDate(View v) {
        DatePickerDialog d = createDatePickerDialog();
        d.show();
    }

    // обработчик для TimePicker
    public void setTime(View v) {
        createTimePickerDialog().show();
    }


    /**
     * The dialog is not cancelable, so it closes only through the interrupt button added in
     * addPhotoMethod or the dismiss in sendOrderTimer once a fix arrives.
     */
    private void initProgressDialog(){
        progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle("Получение координат");
        if (gpsOnly) {
            progressDialog.setIcon(R.drawable.gps_satelite);
            progressDialog.setMessage("Идет определение местоположения по спутникам GPS");
        } else {
            progressDialog.setIcon(R.drawable.ic_address);
            progressDialog.setMessage("Идет определение местоположения");
        }

        progressDialog.setCancelable(false);
    }


    /**
     * Shown at once and closed by sendResponseTimer, by a rejected area check, or when the user
     * goes back to fix the street.
     */
    private void initOrderProgressDialog(){
        orderProgressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        orderProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        orderProgressDialog.setTitle("Обработка заявки");
        orderProgressDialog.setIcon(R.drawable.ic_doc_sending);
        orderProgressDialog.setMessage("Идет отправка заявки");
        orderProgressDialog.setCancelable(false);
        orderProgressDialog.show();
    }


    @Override
    public void onClick(View v) {
        // The date field and calendar icon share one action, as do the time field and clock icon.
        switch (v.getId()){

            case R.id.selectionDate_edittext :
            case R.id.pic_calendar :
                setDate(v);
                break;
            case R.id.selectionTime_edittext :
            case R.id.pic_time :
                setTime(v);
                break;

            case R.id.send_order:
            {   if (contractObj.isChecked() && (this.getArrayOfContractObjToSending().length() == 0)){
                    AppUtils.displayErrorAlert("Не выбран ни один объект",getContext());
                    break;
            } else
                if (needAdr.isChecked() &&
                        (adresCity.getText().toString().isEmpty() ||
                                adresStreet.getText().toString().isEmpty() ||
                        house.getText().toString().isEmpty())) {
                    Toast.makeText(getContext(), "Адрес заполнен не корректно", Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    // An empty email stops sending in every mode with a short toast.
                    if (!email.getText().toString().isEmpty()) {

                        // The photo row is made visible when the camera is launched, not when a
                        // photo arrives; onResume hides it again if no image ended up on screen.
                        if (imagePlaceLayout.getVisibility() == View.VISIBLE) {
                            getRequestOrder();
                        }  else if  (contractOrder == true) {
                            getRequestOrder();
                        } else {
                            // The photo prompt can be dismissed; the photo button runs the same
                            // location-aware path as the add icon.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setMessage("Сделайте фотографию отходов, " +
                                    "при ее наличии сотрудник сможет предложить наименьшую стоимость." )
                                    .setCancelable(true)
                                    .setPositiveButton("Фото",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    addPhotoMethod();
                                                    dialog.cancel();
                                                }
                                            })
                                    .setNeutralButton("Без фото", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int i) {
                                            getRequestOrder();
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }

                    } else
                        Toast.makeText(getContext(), "Заполните поле Email", Toast.LENGTH_SHORT).show();
                    break;
                }}

            case R.id.send_test_order:
            {
                // Same checks as the normal send, but every path that would send leads to the
                // test-order confirmation first.
                if (contractObj.isChecked() && (this.getArrayOfContractObjToSending().length() == 0)){
                    AppUtils.displayErrorAlert("Не выбран ни один объект",getContext());
                    break;
                } else if(needAdr.isChecked() &&
                        (adresCity.getText().toString().isEmpty() || adresStreet.getText().toString().isEmpty() ||
                                house.getText().toString().isEmpty())) {
                    Toast.makeText(getContext(), "Адрес заполнен не корректно", Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    if (!email.getText().toString().isEmpty()) {

                        if (imagePlaceLayout.getVisibility() == View.VISIBLE) {
                            this.sendTestOrd();
                        } else if (contractOrder == true) {
                            this.sendTestOrd();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setMessage("Сделайте фотографию отходов, " +
                                    "при ее наличии сотрудник сможет предложить наименьшую стоимость.")
                                    .setCancelable(true)
                                    .setPositiveButton("Фото",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    addPhotoMethod();
                                                    dialog.cancel();
                                                }
                                            })
                                    .setNeutralButton("Без фото", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int i) {
                                            sendTestOrd();
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }

                    } else
                        Toast.makeText(getContext(), "Заполните поле Email", Toast.LENGTH_SHORT).show();
                    break;
                }}

            case R.id.addPhoto:
                addPhotoMethod();
                break;

            case R.id.rotateLeft:
                // Each tap turns the displayed bitmap by 90 degrees to the left; nothing is
                // written to disk until rotateSave is tapped.
                imagePlace.setImageBitmap(ImageUtils.rotate(((BitmapDrawable)imagePlace.getDrawable()).getBitmap(), -90));
                break;

            case R.id.rotateRight:
                imagePlace.setImageBitmap(ImageUtils.rotate(((BitmapDrawable)imagePlace.getDrawable()).getBitmap(), 90));
                break;

            case R.id.rotateSave:
                // Saves the displayed bitmap, which is the half-size copy made for display, over
                // the photo file.
                saveBitmapAfterRotate(((BitmapDrawable)imagePlace.getDrawable()).getBitmap());
                break;

        }

    }

    /**
     * Only the confirming button sets testOrder and starts the request; the other button just
     * closes the dialog and leaves the flag false.
     */
    private void sendTestOrd() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("\tРеальные люди и автомобили в выполнении тестовой заявки не участвуют!\n" +
                "\tВ течение 10 минут Вы получаете все возможные уведомления о ходе обработки заявки диспетчером " +
                "и водителем ЧистоГрад. Дата, водитель, цена, услуги, фото - не настоящие.")
                .setCancelable(true)
                .setPositiveButton("Да",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The flag must be set before getRequestOrder so the params
                                // builders add "test_order" and the area check is skipped.
                                testOrder = true;
                                getRequestOrder();
                                dialog.cancel();
                            }
                        })
                .setNeutralButton("Нет", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void addPhotoMethod() {
        // In geo mode without a fix, the camera must wait: polling is restarted if no chain
        // exists, sendOrderTimer watches latitude, and a blocking dialog is shown. In any other
        // mode, or with a fix, the camera opens at once even if latitude is 0.
        if ((latitude==0) && needGeoLoc.isChecked()) {
            if (countDownTimer==null)
                startTimerLocation(getLocation);
            // This timer only watches latitude; the location chain is what copies a fix into it.
            sendOrderTimer();
            initProgressDialog();
            // Interrupting stops location updates and both timers, then suggests entering the
            // address by hand; sending stays disabled in geo mode until the user switches mode or
            // retries.
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getContext().getString(R.string.button_interrupt),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {
                                getLocation.stopLocation();
                                if (countDownTimer != null) {
                                    countDownTimer.cancel();
                                    countDownTimer = null;
                                }
                                if (sendOrderTimer != null) {
                                    sendOrderTimer.cancel();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            AppUtils.displayErrorAlert("Если в помещении не определяются координаты," +
                                    " введите адрес вручную", getContext());
                            dialogInterface.dismiss();
                        }
                    });
            progressDialog.show();

        } else {
            addAdresAndTakePhoto();
        }
    }



    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus on the date or time field opens its picker, the same as a click.
        switch (v.getId()){

            case R.id.selectionDate_edittext :
                if(hasFocus) {
                    // обработчик выбора начальной даты
                    setDate(v);
                }
                break;

            case R.id.selectionTime_edittext :
                if(hasFocus) {
                    // обработчик выбора начального времени
                    setTime(v);
                }
                break;

            case R.id.newOrderPhoneET :
                if (hasFocus){

                    phone.setText("+7 (");

                }else {

                    phone.setText("");

                }
                break;
        }
    }

    /**
     * Runs once a photo can be taken: in geo mode with internet, the current coordinates are
     * turned into readable address text in geoedit, which later becomes the "geocode" value. It
     * then shows the photo row, enables sending and opens the camera.
     */
    private void addAdresAndTakePhoto(){
        // Without internet no address text is produced, so geoedit keeps what it had.
        if (AppUtils.isConecctedToInternet() && needGeoLoc.isChecked()) {
            adresLinearLayoutGeo.setVisibility(View.VISIBLE);
            geoedit.setText(AppUtils.getAdresStringFromLocation(getContext(), latitude, longitude));
        }
        // The photo row is shown before the camera returns; onResume hides it again if no image
        // was set.
        addIcon.setVisibility(View.GONE);
        imagePlaceLayout.setVisibility(View.VISIBLE);
        activeSendButton(true);
        pickImage("Фото");
    }

    /**
     * Plays a sound when coordinates are received; the player stops and releases itself when
     * playback ends.
     */
    private void mpInit(){
        mPlayer = MediaPlayer.create(getContext(), R.raw.coordinates_received);
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mPlayer.stop();
                mPlayer.release();
            }
        });
    }

    /**
     * Polls latitude once a second, creating a new timer on each miss; once a fix is in, it plays
     * the sound, closes the progress dialog and moves to the photo step.
     */
    private void sendOrderTimer() {
        sendOrderTimer = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                // Each retry reassigns sendOrderTimer, so the interrupt button always cancels the
                // latest timer in the chain.
                if (latitude == 0) {
                    sendOrderTimer();
                } else {
                    try {
                        mpInit();
                        mPlayer.start();
                        progressDialog.dismiss();
                        addAdresAndTakePhoto();
                    } catch (NullPointerException ex){
                        ex.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Shows the sending dialog first, then resolves the street: the exact field text is looked up
     * in streetsBundle. Geo mode builds params from coordinates and the geocode text. Manual mode
     * asks for confirmation when the street is unknown. Contract mode saves directly without an
     * area check.
     */
    private void getRequestOrder(){
        initOrderProgressDialog();
        boolean flagStreet;
        // A name found among the loaded streets yields its number, and the order then carries
        // "n_street"; otherwise the typed text goes as "street".
        String streetNum = streetsBundle.getString(adresStreet.getText().toString());

        // true means the street is sent as a name, false as a number.
        flagStreet = (streetNum == null) ? true : false;

        street = flagStreet ? adresStreet.getText().toString() : streetNum;

        // Geo orders skip the street check; online non-test ones go through the area check, the
        // rest are saved directly.
        if (needGeoLoc.isChecked()) {
            params = makeParamsJson(geoedit.getText().toString()).toString();
            if (AppUtils.isConecctedToInternet() && !testOrder) {
                requestSendingWithCheckAria();
            } else {
                requestSending();
            }
        } else {
            // Manual mode with an unknown street asks the user before going on; a known street
            // goes straight to building params.
            if (!contractObj.isChecked()){

                if (flagStreet) {
                    // An effectively final copy that the dialog's inner listener can capture.
                    boolean finalFlagStreet = flagStreet;
                    new android.app.AlertDialog.Builder(getContext())
                            .setMessage("Улица не найдена. Вы уверены, что ввели ее правильно?")
                            .setCancelable(false)
                            .setPositiveButton(getContext().getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    performParamsAndSendRequest(finalFlagStreet);
                                    dialogInterface.cancel();
                                }
                            })
                            .setNegativeButton(getContext().getString(R.string.btn_return_to_street), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Going back closes the order progress dialog opened at the
                                    // start of getRequestOrder, because nothing else will close it
                                    // on this path, and ends a test order: the next send is real
                                    // unless the test dialog is confirmed again.
                                    if (orderProgressDialog != null && orderProgressDialog.isShowing()) {
                                        orderProgressDialog.dismiss();
                                    }
                                    testOrder = false;
                                    adresStreet.requestFocus();
                                    dialogInterface.cancel();
                                }
                            })
                            .show();
                } else
                    performParamsAndSendRequest(flagStreet);
            } else {
                // Contract orders are saved without the area check, even when online.
                fillInParams(flagStreet);
                requestSending();
            }
        }
    }


    /**
     * Resolves the city the same way as the street, then builds params for contract or manual
     * mode. Manual params carry the current latitude and longitude fields, which are 0 after the
     * manual mode was selected.
     */
    private void fillInParams(boolean flagStreet) {

        boolean flagCity;

        // The exact city text is looked up in citiesBundle: a hit sends the number as "n_city", a
        // miss sends the name as "city".
        String cityNum = citiesBundle.getString(adresCity.getText().toString());
        flagCity = (cityNum == null) ? true : false;

        String city = flagCity ? adresCity.getText().toString() : cityNum;

        // Contract mode ignores the address fields and sends the date, time and selected objects.
        if (contractObj.isChecked()) {
            params = makeParamsForContractObjects(getFormattedStringDate(),
                    getFormattedStringTime(),
                    getArrayOfContractObjToSending()).toString();
        } else
            params = makeParamsWithoutGeocodeJson(flagCity, flagStreet, city, street,
                    house.getText().toString(),
                    String.valueOf(latitude), String.valueOf(longitude),
                    getFormattedStringDate(),
                    getFormattedStringTime()).toString();
    }

    /**
     * Builds the order like fillInParams, but writes it straight to a local file: contract orders
     * as "@~" followed by the JSON, manual ones as a full query string that also carries the
     * reverse-geocoded text of the current coordinates.
     */
    private void saveOrderToFileWitoutPhoto(boolean flagStreet ) {
        boolean flagCity;
        String cityNum = citiesBundle.getString(adresCity.getText().toString());
        flagCity = (cityNum == null) ? true : false;

        String city = flagCity ? adresCity.getText().toString() : cityNum;

        if (contractObj.isChecked()) {
            params = makeParamsForContractObjects(getFormattedStringDate(),
                    getFormattedStringTime(),
                    getArrayOfContractObjToSending()).toString();
            // The contract branch also overwrites params with the JSON it writes.
            AppUtils.saveToSeparateFile(getContext(), "@~"+ params, AppUtils.currentDateTimeForName());

        } else {
            AppUtils.saveToSeparateFile(getContext(),
                    getSendingStringUrl(flagCity, flagStreet, city, street,
                            house.getText().toString(),
                            String.valueOf(latitude), String.valueOf(longitude),
                            AppUtils.getAdresStringFromLocation(getContext(), latitude, longitude),
                            getFormattedStringDate(), getFormattedStringTime()),
                    AppUtils.currentDateTimeForName());
        }
    }


    /**
     * Builds params for manual or contract mode, then runs the area check when online and not a
     * test order, otherwise saves directly.
     */
    private void performParamsAndSendRequest(boolean flagStreet) {
        fillInParams(flagStreet);
        if (AppUtils.isConecctedToInternet() && !testOrder) {
            requestSendingWithCheckAria();
        } else {
            requestSending();
        }
    }


    private void requestSendingWithCheckAria() {
        // Runs on the same serial "new-order-processing" queue as the city, street and contract
        // loads, so a load queued earlier finishes before this check starts. The background step
        // turns params into a check_address_area query; the UI step decides whether the order is
        // saved.
        Needle.onBackgroundThread().withTaskType("new-order-processing").serially().execute(new UiRelatedTask<JSONObject>() {
            @Override
            protected JSONObject doWork() {
                JSONObject rezultJson = null;
                Address address = null;
                String paramCity = "";
                String paramStreet = "";
                String paramHouse = "";
                String latitude = "", longitude = "";


                try {
                    JSONObject jsonObject = new JSONObject(params);
                    // Manual params always carry latitude and longitude strings, so this branch
                    // also runs for them, with "0.0" when there is no fix.
                    if (jsonObject.has("latitude") && jsonObject.has("longitude")) {
                        address = AppUtils.getAdresFromLocation(getContext(), jsonObject.getDouble("latitude"), jsonObject.getDouble("longitude"));
                        latitude = jsonObject.getString("latitude");
                        longitude = jsonObject.getString("longitude");
                    }

                    // Number fields are appended without encoding, since they come from the server
                    // lists.
                    if (jsonObject.has("n_city")) {
                        paramCity = "n_city="
                                + jsonObject.getString("n_city");
                    }
                    if (jsonObject.has("n_street")) {
                        paramStreet = "n_street="
                                + jsonObject.getString("n_street");
                    }

                    // A city sent by name drops the reverse-geocoded address, so only the typed
                    // address is checked.
                    if (jsonObject.has("city")) {
                        // при городе, заданном названием, адрес по координатам не передается
                        address = null;
                        paramCity = "city="
                                + URLEncoder.encode(jsonObject.getString("city"), "utf-8");
                    }
                    // Names are URL-encoded; a street with a space becomes "street=" plus the
                    // words joined by "+".
                    if (jsonObject.has("street")) {
                        paramStreet = "street=" + URLEncoder.encode(jsonObject.getString("street"), "utf-8");
                    }

                    if (jsonObject.has("house")) {
                        paramHouse = "house=" + URLEncoder.encode(jsonObject.getString("house"), "utf-8");
                    }
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Example: params with "n_city" 12 and "house" 5 and no name fields give
                // "&n_city=12&house=5" after the base query, followed by the coordinates.
                StringBuilder checkAriaStr = new StringBuilder();
                checkAriaStr.append("https://service.example/api/customer?controller=account&task=check_address_area");
                if ((paramCity != null) && (!paramCity.isEmpty())) {
                    checkAriaStr.append("&");
                    checkAriaStr.append(paramCity);
                }
                if ((paramStreet != null) && (!paramStreet.isEmpty())) {
                    checkAriaStr.append("&");
                    checkAriaStr.append(paramStreet);
                }
                if ((paramHouse != null) && (!paramHouse.isEmpty())) {
                    checkAriaStr.append("&");
                    checkAriaStr.append(paramHouse);
                }
                // Coordinates are appended only as a pair and only if both came from params.
                if ((!latitude.isEmpty()) && (!longitude.isEmpty())) {
                    try {
                        checkAriaStr.append("&latitude=");
                        checkAriaStr.append(URLEncoder.encode(latitude, "utf-8"));
                        checkAriaStr.append("&longitude=");
                        checkAriaStr.append(URLEncoder.encode(longitude, "utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                // The region, district, city and postal code parts are sent along with a single
                // comma-joined address line.
                if (address != null) {

                    try {
                        // String concatenation renders a missing Address part as the text "null";
                        // a missing part of its own goes as an empty value.
                        String fullAddress = address.getPostalCode() + ", " + address.getCountryName() + ", "
                                + address.getAdminArea() + ", " +  address.getLocality() + ", "
                                + address.getThoroughfare() + ", " + address.getFeatureName();

                        checkAriaStr.append("&region=");
                        checkAriaStr.append(URLEncoder.encode(Objects.toString(address.getAdminArea(), ""), "utf-8"));
                        checkAriaStr.append("&district=");
                        checkAriaStr.append(URLEncoder.encode(Objects.toString(address.getSubAdminArea(), ""), "utf-8"));
                        checkAriaStr.append("&city=");
                        checkAriaStr.append(URLEncoder.encode(Objects.toString(address.getLocality(), ""), "utf-8"));
                        checkAriaStr.append("&postal_code=");
                        checkAriaStr.append(URLEncoder.encode(Objects.toString(address.getPostalCode(), ""), "utf-8"));
                        checkAriaStr.append("&address=");
                        checkAriaStr.append(URLEncoder.encode(fullAddress, "utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                Log.d("asdasdvbvb",checkAriaStr.toString());
                // The check runs even if parsing params failed part way, using whatever parts were
                // collected.
                ResultRequest resultRequest = NetRequest.SendRequest(checkAriaStr.toString(), "", "");
                try {
                    // Any failure here leaves the result null, which the UI step treats as
                    // permission to save the order.
                    rezultJson = resultRequest.getData();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return rezultJson;
            }

            @Override
            protected void thenDoUiRelatedWork(JSONObject jsonObject) {
                if (jsonObject != null) {
                    try {
                        // A true "confirm_check" saves the order and so does a null reply;
                        // anything else with a message stops it.
                        if (jsonObject.has("confirm_check") && (jsonObject.getBoolean("confirm_check"))) {
                            requestSending();
                        } else if (jsonObject.has("message")
                                && jsonObject.getString("message").equals("К сожалению, сервер временно недоступен. Попробуйте повторить действие чуть позже.")) {
                            // A reply whose message equals the fixed "server temporarily
                            // unavailable" text also leads to saving, so an outage of the check
                            // does not block the order.
                            requestSending();
                        } else {
                            // On rejection the order is not saved, and the dialog is closed here
                            // because no later step would close it.
                            if (orderProgressDialog.isShowing()) {
                                orderProgressDialog.dismiss();
                            }
                            AppUtils.displayErrorAlert("Адрес не обслуживается оператором вывоза отходов",
                                    getActivity());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else
                    requestSending();


            }
        });
    }

    /**
     * Orders are not sent from here. Each one is written to local files first: one record per
     * photo as "path@name~params", or "@~params" without a photo (or when no photo could be
     * saved). The text after '~' is always the JSON built in params.
     */
    private void requestSending() {

        // the record without a photo and its counter share one name
        String recordName = AppUtils.currentDateTimeForName();
        // Example: two attached photos give two records, each "path@name~params" under a freshly
        // generated name; a visible photo row with an empty files list falls back to one "@~"
        // record.
        if (imagePlaceLayout.getVisibility() == View.VISIBLE && files != null && files.size() != 0) {
                for (int i = 0; i < files.size(); i++) {
                    AppUtils.saveToSeparateFile(getContext(),
                            files.get(i).getPath() + '@' + files.get(i).getName() + '~' + params,
                            AppUtils.currentDateTimeForName());
                }
        } else {
            AppUtils.saveToSeparateFile(getContext(), "@~" + params, recordName);
        }
        try {
            // The counter entry starts at 0 sends with the current time; "event_uuid" holds the
            // text "null" rather than a JSON null.
            JSONObject newJsonItem = new JSONObject();
            newJsonItem.put("name", recordName);
            newJsonItem.put("event_uuid", "null");
            newJsonItem.put("cnt", 0);
            newJsonItem.put("last_sending_time", AppUtils.currentDateTime());
            AppUtils.saveSendingCntToFiles(TrashApp.getInstance().getApplicationContext(),
                    newJsonItem.toString(), recordName);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        AppUtils.getLoopMessage("/customer");
        ((UserActivity)getActivity()).setupBadgeReq();
        // Cleared after saving so the next order is a real one unless the test dialog is confirmed
        // again.
        testOrder = false;
        // Starts the five-second wait for the acceptance broadcast; the sending dialog stays open
        // until it ends.
        sendResponseTimer();
    }

  //метод для открытия камеры
    private void pickImage(String fName){

        // With the in-app camera, CameraActivity returns the saved file's name and path as extras;
        // otherwise the system camera is asked to write to a FileProvider Uri for fileName.jpg in
        // the app's external DCIM/PhotoVtor folder.
        if (useOptimalCam) {

            Intent cameraIntent = new Intent(getContext(), CameraActivity.class);
            cameraIntent.putExtra("headerText",fName);
            startActivityForResult(cameraIntent, CHOOSER_INTENT_PICTURE_REQUEST);

        } else {
            // Cleared so onActivityResult can tell whether this launch set an output Uri.
            mPickedPhotoForUri = null;

            List<Intent> cameraIntents = new ArrayList<Intent>();
            final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // A new base name is taken per photo, and resaveBitmapFromFilePath later rebuilds the
            // same path from it.
            fileName = AppUtils.currentDateTimeForName();
            File file = new File(NewOrderFragment.getStorageDirectory(getContext()),
                    fileName + ".jpg");

            // The authority is the package name plus ".provider", which must match a provider
            // declared in the app manifest or getUriForFile throws.
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    (mPickedPhotoForUri =

                        FileProvider.getUriForFile(getContext(),
                        getContext().getApplicationContext().getPackageName() + ".provider",
                        getPhotoFileUri(fileName + ".jpg", getContext())))
            );
            // Asks the camera for the opposite orientation of the requested one: landscape when
            // the activity asks for portrait, portrait otherwise.
            if (getActivity().getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                captureIntent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            else {
                captureIntent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
            cameraIntents.add(captureIntent);

            startActivityForResult(captureIntent, CHOOSER_INTENT_PICTURE_REQUEST);
        }
    }


    /**
     * Handles both camera paths: the in-app path reads file extras, the system path reads the
     * output file and fixes its rotation.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // In-app camera results with another code or a non-OK result are ignored without calling
        // super.
        if (useOptimalCam) {
            if ((resultCode == Activity.RESULT_OK)&&(requestCode == CHOOSER_INTENT_PICTURE_REQUEST)) {

                // The extras carry the new file's name and path; fileName is replaced so a later
                // rotate-and-save writes to a file built from it.
                fileName = data.getStringExtra("fileName");
                String filePath = data.getStringExtra("filePath");

                // The previous full-size decode is released before a new one is made.
                if (bitmap!=null){
                    bitmap.recycle();
                }
                File fil = new File(filePath);
                // Each in-app photo is appended, so several photos give several records in
                // requestSending.
                files.add(fil);

                imagePlace.setImageBitmap(getBitmapFromFilePath(filePath));

                // The view shows the scaled copy from getBitmapFromFilePath, so the full-size
                // source can be released right away.
                if (bitmap != null)
                    bitmap.recycle();

                Log.v("ListFile",String.valueOf(files.size()));
            }

        } else{
            // Non-OK results go to super; OK results with another request code fall through
            // without action.
            if (resultCode == Activity.RESULT_OK){
                if (requestCode == CHOOSER_INTENT_PICTURE_REQUEST){
                    if (bitmap!=null){
                        bitmap.recycle();
                    }
                    File photoFile = getPhotoFileUri(fileName + ".jpg", getContext());
                    if (data != null && data.getExtras() != null && data.getExtras().get("data") != null) {
                        Bitmap bitmapFromCamera = (Bitmap) data.getExtras().get("data");
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        bitmapFromCamera.compress(Bitmap.CompressFormat.JPEG, 80, bytes);

                    } else if (data == null || data.getData() == null) {
                        // With an output Uri, the photo is on disk: it is shown turned upright by
                        // its EXIF orientation, then rewritten and attached by
                        // resaveBitmapFromFilePath.
                        if (mPickedPhotoForUri != null) {
                            try {
                                // Example: EXIF ROTATE_90 shows the image turned by 90 degrees; an
                                // unknown or missing tag shows it as stored.
                                int orientation = new ExifInterface(photoFile.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
                                switch(orientation) {
                                    case ExifInterface.ORIENTATION_ROTATE_90:
                                        imagePlace.setImageBitmap(ImageUtils.rotate(getBitmapFromFilePath(photoFile.getAbsolutePath()), 90));
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_180:
                                        imagePlace.setImageBitmap(ImageUtils.rotate(getBitmapFromFilePath(photoFile.getAbsolutePath()), 180));
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_270:
                                        imagePlace.setImageBitmap(ImageUtils.rotate(getBitmapFromFilePath(photoFile.getAbsolutePath()), 270));
                                        break;
                                    default:
                                        imagePlace.setImageBitmap(getBitmapFromFilePath(photoFile.getAbsolutePath()));
                                        break;
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            if (bitmap != null)
                                bitmap.recycle();

                            // The argument is not read; resaveBitmapFromFilePath works from
                            // fileName.
                            resaveBitmapFromFilePath( "");
                        }    else if (photoFile.exists()) {
                            // Without an output Uri, a photo file that already exists under
                            // fileName is still rewritten and attached.
                            resaveBitmapFromFilePath(Uri.fromFile(photoFile).getPath());
                        }
                    }

                    Log.v("ListFile",String.valueOf(files.size()));
                }

            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }

        }
    }

    /**
     * Decodes the file twice to learn its full width and height, asks AppUtils for a sample size,
     * decodes again with it into the bitmap field, and returns a copy scaled to half of that
     * decode. Example: a 1000 by 800 decode yields a 500 by 400 copy.
     */
    private Bitmap getBitmapFromFilePath(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        // The options object has had no bounds decode, so only the passed width and height tell
        // calculateInSampleSize the image size.
        options.inSampleSize = AppUtils.calculateInSampleSize(options,
                BitmapFactory.decodeFile(filePath).getWidth(),
                BitmapFactory.decodeFile(filePath).getHeight());

        // The decode is kept in the field so callers can recycle it after showing the returned
        // copy.
        bitmap =  BitmapFactory.decodeFile(filePath, options);

        return Bitmap.createScaledBitmap(bitmap,
                (bitmap.getWidth()/2),
                (bitmap.getHeight()/2),
                true);

    }

    /**
     * Returns a File, not a Uri, inside the app-specific external DCIM/PhotoVtor folder, which
     * needs no storage permission; the folder is created on demand and a failure is only logged.
     */
    public File getPhotoFileUri(String fileName, Context ctx) {
        // Get safe storage directory for photos
        // Use `getExternalFilesDir` on Context to access package-specific directories.
        File mediaStorageDir = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_DCIM), "PhotoVtor");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Log.d("PhotoVtor", "failed to create directory");
        }

        // Return the file target for the photo based on filename
        return new File(mediaStorageDir.getPath() + File.separator + fileName);
    }


    /**
     * Rewrites fileName.jpg turned upright by its EXIF orientation at JPEG quality 50 and attaches
     * it to files; on any failure the file is not attached and the error is logged.
     */
    private void resaveBitmapFromFilePath( String path) {
        Bitmap bitmapPhoto = null;
        try {
            File photoFile = getPhotoFileUri(fileName + ".jpg", getContext());

            ExifInterface exif=new ExifInterface(photoFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            // Example: ROTATE_270 turns the full-size decode by 270 degrees so the rewritten file
            // displays upright without relying on EXIF.
            switch(orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmapPhoto = ImageUtils.rotate(BitmapFactory.decodeFile(photoFile.getAbsolutePath()), 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmapPhoto = ImageUtils.rotate(BitmapFactory.decodeFile(photoFile.getAbsolutePath()), 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmapPhoto = ImageUtils.rotate(BitmapFactory.decodeFile(photoFile.getAbsolutePath()), 270);
                    break;
                default:
                    bitmapPhoto = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                    break;
            }

            // The file is overwritten in place, so the original camera image is lost.
            FileOutputStream fos = new FileOutputStream(photoFile);
            bitmapPhoto.compress(Bitmap.CompressFormat.JPEG, 50, fos);
            fos.close();
            bitmapPhoto.recycle();
            // Attaching happens only after a successful write, so a failed rewrite leaves the file
            // out of the order.
            files.add(photoFile);
        } catch (NullPointerException | FileNotFoundException ex) {
            Log.d("MYDEBUG", "File not found: " + ex.getMessage());
        } catch (IOException ex) {
            Log.d("MYDEBUG", "Error accessing file: " + ex.getMessage());
        }


    }


    /**
     * Both send buttons always share one state; when disabled they ignore taps and use the
     * inactive background.
     */
    private void activeSendButton(boolean status){
        final Drawable btnActiveDrawable =  ContextCompat.getDrawable(getActivity(), R.drawable.roundedbutton);
        final Drawable btnInactiveDrawable =  ContextCompat.getDrawable(getActivity(), R.drawable.roundedbutton_inactive);

        if( status) {
            sendOrder.setBackground(btnActiveDrawable);
            sendTestOrder.setBackground(btnActiveDrawable);
        } else  {
            sendOrder.setBackground(btnInactiveDrawable);
            sendTestOrder.setBackground(btnInactiveDrawable);
        }
        sendOrder.setClickable(status);
        sendTestOrder.setClickable(status);
    }

    /**
     * Writes the displayed bitmap at quality 100 over fileName.jpg and makes that file the only
     * attachment, so earlier photos in files are dropped.
     */
    private void saveBitmapAfterRotate(Bitmap newBitmap)
    {
        try {
            File photoFile = getPhotoFileUri(fileName + ".jpg", getContext());
            FileOutputStream fos = new FileOutputStream(photoFile);
            newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            // Clearing before adding keeps the rotated file from being listed twice.
            files.clear();
            files.add(photoFile);
            Toast.makeText(getContext(),"Фото успешно сохранено",Toast.LENGTH_SHORT).show();
        } catch (NullPointerException | FileNotFoundException ex) {
            Log.d("MYDEBUG", "File not found: " + ex.getMessage());
        } catch (IOException ex) {
            Log.d("MYDEBUG", "Error accessing file: " + ex.getMessage());
        }

    }


    /*** Returns the storage directory in which photos are stored.*/
    public static String getStorageDirectory(Context ctx) {
        return AppUtils.getStorageDirectory(ctx, "Photo");
    }


    /**
     * Only acts when some view has focus, since the window token comes from that view.
     */
    public void hideKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Builds "dd.MM.yyyy" with zero padding; the month is the Calendar index plus 1, so day 5 and
     * month index 2 give "05.03." followed by the year.
     */
    private String getFormattedStringDate(){
        String dateStr;
        dateStr = (dateAndTime.get(Calendar.DATE)       < 10 ? "0" + dateAndTime.get(Calendar.DATE)       : dateAndTime.get(Calendar.DATE))
                + "." + (dateAndTime.get(Calendar.MONTH)+1 < 10 ? "0" + (dateAndTime.get(Calendar.MONTH)+1) : (dateAndTime.get(Calendar.MONTH)+1))
                + "." + dateAndTime.get(Calendar.YEAR);
        return dateStr;
    }

    /**
     * Returns "" until a time has been picked, even though dateAndTime always holds some time; a
     * pick of hour 9 minute 7 gives "09:07".
     */
    private String getFormattedStringTime(){
        String timeStr;
        if (currentTime.getText().toString().isEmpty())
            return "";

        timeStr = (dateAndTime.get(Calendar.HOUR_OF_DAY)    < 10 ? "0" + dateAndTime.get(Calendar.HOUR_OF_DAY)    : dateAndTime.get(Calendar.HOUR_OF_DAY))
                + ":" + (dateAndTime.get(Calendar.MINUTE)      < 10 ? "0" + dateAndTime.get(Calendar.MINUTE)      : dateAndTime.get(Calendar.MINUTE));

        return timeStr;
    }


    /**
     * Builds a "new_contract_demand" order with the selected objects as full JSON objects, a fresh
     * random uuid per build, and the optional email, loaders, comment and test flag.
     */
    private JSONObject makeParamsForContractObjects(String dateStr, String timeStr, JSONArray objNames) {

        JSONObject params = new JSONObject();

        String emailStr = email.getText().toString();
        String uuid = UUID.randomUUID().toString();

        // The loader count falls back to "0", so "loaders" is never empty and is always sent.
        String loaderCnt = (needMovers.isChecked() && !moversCntET.getText().toString().isEmpty())
                ? moversCntET.getText().toString() : "0";

        String comment = !commentET.getText().toString().isEmpty()
                ? commentET.getText().toString() : "";


        // Building params also stores the email in shared preferences, which is what fills the
        // field next time.
        if (!emailStr.isEmpty())
            AppUtils.saveSharedPreferencesStr("email", emailStr, getContext());

        try {
            params.put("controller", "account");
            params.put("task", "new_contract_demand");
            params.put("d_work", dateStr);
            params.put("t_work", timeStr);
            // The objects go as a nested JSON array, not as text.
            params.put("contract_objects", objNames);
            params.put("uuid", uuid);
            if (!emailStr.isEmpty())
                params.put("email", emailStr);
            if (!loaderCnt.isEmpty())
                params.put("loaders", loaderCnt);
            if (!comment.isEmpty())
                params.put("comment", comment);
            if (testOrder)
                params.put("test_order", "1");

        } catch (JSONException | NullPointerException ex) {
            Log.e("JSONException", ex.getMessage());
        }
        return params;
    }

    /**
     * Builds a "new_demand" order for a typed address, choosing "city" or "n_city" and "street" or
     * "n_street" by the flags, and always adds coordinates, house, date, time and a fresh uuid.
     */
    private JSONObject makeParamsWithoutGeocodeJson(boolean flagCity, boolean flagStreet,
                                                    String cityStr, String streetStr, String houseStr,
                                                    String latitude, String longitude, String dateStr, String timeStr) {

        JSONObject params = new JSONObject();

        String emailStr = email.getText().toString();
        String uuid = UUID.randomUUID().toString();
        
        String loaderCnt = (needMovers.isChecked() && !moversCntET.getText().toString().isEmpty()) 
                ? moversCntET.getText().toString() : "0";

        String comment = !commentET.getText().toString().isEmpty()
                ? commentET.getText().toString() : "";


        if (!emailStr.isEmpty())
            AppUtils.saveSharedPreferencesStr("email", emailStr, getContext());

        try {
            params.put("controller", "account");
            params.put("task", "new_demand");
            /** имеем несколько параметров -
             * cityStr  - название города
             * streetStr - название улицы
             * houseStr  - номер дома
             * dateStr - дата заказа
             * timeStr - время заказа
             * latitude - широта
             * longitude - долгота
             * Если city и/или street приходят в виде названий, то соответствующие флаги установлены в true.
             * Если city и/или street приходят в виде номеров, то соответствующие флаги установлены в false.
             ***/
            if (flagCity)
                params.put("city", cityStr);
            else
                params.put("n_city", cityStr);
            // Example: street known with number 40 and flag false gives "n_street": "40"; unknown
            // text with flag true goes as "street".
            if (flagStreet)
                params.put("street", streetStr);
            else
                params.put("n_street", streetStr);
            params.put("house", houseStr);
            params.put("d_work", dateStr);
            params.put("t_work", timeStr);
            // Coordinates are the string forms of the doubles, so no fix gives "0.0".
            params.put("latitude", latitude);
            params.put("longitude", longitude);
            params.put("uuid", uuid);
            if (!emailStr.isEmpty())
                params.put("email", emailStr);
            if (!loaderCnt.isEmpty())
                params.put("loaders", loaderCnt);
            if (!comment.isEmpty())
                params.put("comment", comment);
            if (testOrder)
                params.put("test_order", "1");

        } catch (JSONException | NullPointerException ex) {
            Log.e("JSONException", ex.getMessage());
        }
        return params;
    }


    /**
     * Builds a "new_demand" order from the current coordinates; when online it adds the geocode
     * text and the parts of the reverse-geocoded address.
     */
    private JSONObject makeParamsJson(String geocode) {


        JSONObject params = new JSONObject();

        String latitudeStr;
        String uuid = UUID.randomUUID().toString();
        String longitudeStr;
        String g_emailStr;

        try {
            // The latitude and longitude fields are read here, so the fix found by polling is what
            // gets sent.
            latitudeStr = String.valueOf(latitude);
            longitudeStr = String.valueOf(longitude);

            String loaderCnt = (needMovers.isChecked() && !moversCntET.getText().toString().isEmpty())
                    ? moversCntET.getText().toString() : "0";

            String comment = !commentET.getText().toString().isEmpty()
                    ? commentET.getText().toString() : "";

            g_emailStr = email.getText().toString();

            if (!g_emailStr.isEmpty())
                AppUtils.saveSharedPreferencesStr("email", g_emailStr, getContext());

            params.put("controller", "account");
            params.put("task", "new_demand");
            params.put("d_work", getFormattedStringDate());
            params.put("t_work", getFormattedStringTime());
            params.put("latitude", latitudeStr);
            params.put("longitude", longitudeStr);
            params.put("uuid", uuid);
            if (!g_emailStr.isEmpty())
                params.put("email", g_emailStr);
            if (!loaderCnt.isEmpty())
                params.put("loaders", loaderCnt);
            if (!comment.isEmpty())
                params.put("comment", comment);
            if (testOrder)
                params.put("test_order", "1");

            // Offline, the order holds only the coordinates and the shared fields.
            if (AppUtils.isConecctedToInternet()){
                params.put("geocode", geocode);
                // A null address throws inside the try; the exception is logged and the params
                // built so far, without address parts, are returned. A null part passed to
                // JSONObject.put removes that key rather than storing null.
                Address place = AppUtils.getAdresFromLocation(getContext(), latitude, longitude);
                params.put("country", place.getCountryName());
                params.put("region", place.getAdminArea());
                params.put("city", place.getLocality());
                params.put("street", place.getThoroughfare());
                params.put("house", place.getFeatureName());
                params.put("postal_code", place.getPostalCode());
                params.put("district", place.getSubAdminArea());
            }

        } catch (JSONException | NullPointerException ex) {
            Log.e("JSONException", ex.getMessage());
        }
        return params;
    }

    /**
     * Builds a full GET query for an order as text: with city, street and house all non-null it is
     * a manual order, otherwise a contract or geo order chosen by the contract button.
     */
    private String getSendingStringUrl(boolean flagCity, boolean flagStreet,
                                     String cityStr, String streetStr, String houseStr, String latitudeStr,
                                     String longitudeStr, String locationStr, String dateStr, String timeStr) {
        String params = "";

        String emailStr = email.getText().toString();
        // The flags choose between name and number parameters, as in makeParamsWithoutGeocodeJson;
        // the street prefix carries its own "&".
        String param_city = flagCity ? "city=" : "n_city=";
        String param_street = flagStreet ? "&street=" : "&n_street=";

        if (!emailStr.isEmpty())
            AppUtils.saveSharedPreferencesStr("email", emailStr, getContext());
        
        try {
            // Any null address part switches to the contract or geo form of the query.
            if ((cityStr != null) &&
                    (streetStr != null) &&
                    (houseStr != null)) {
                params = "https://service.example/api/customer?controller=account&task=new_demand&"
                        + (param_city + URLEncoder.encode(cityStr, "utf-8"))
                        + (param_street + URLEncoder.encode(streetStr, "utf-8"))
                        + "&house=" + URLEncoder.encode(houseStr, "utf-8")

                        + "&d_work=" + URLEncoder.encode(dateStr, "utf-8")
                        + "&t_work=" + URLEncoder.encode(timeStr, "utf-8")
                        + "&latitude=" + URLEncoder.encode(latitudeStr, "utf-8")
                        + "&longitude=" + URLEncoder.encode(longitudeStr, "utf-8");

            } else {
                // The contract objects are appended as JSON text without URL encoding.
                params = contractObj.isChecked()
                        ? "https://service.example/api/customer?controller=account&task=new_contract_demand" 
                        + "&d_work=" + URLEncoder.encode(dateStr, "utf-8")
                                + "&t_work=" + URLEncoder.encode(timeStr, "utf-8")
                                + "&contract_objects=" + getArrayOfContractObjToSending().toString()
                        :   "https://service.example/api/customer?controller=account&task=new_demand"
                        + "&d_work=" + URLEncoder.encode(dateStr, "utf-8")
                        + "&t_work=" + URLEncoder.encode(timeStr, "utf-8")
                        + "&latitude=" + URLEncoder.encode(latitudeStr, "utf-8")
                        + "&longitude=" + URLEncoder.encode(longitudeStr, "utf-8")
                        + "&geocode=" + URLEncoder.encode(locationStr, "utf-8");
            }
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }


        // Email and the test flag are appended after either form of the query.
        if ((!emailStr.isEmpty()))
            params += "&" + "email" + "=" + emailStr;

        if (testOrder)
            params += "&test_order=1";

        return params;
    }

    /**
     * Replaces citiesBundle and refills cities in place so the existing adapter list sees the new
     * names. Duplicate names keep the last number in the bundle but appear twice in the list.
     */
    private void getCitiesAsyncTask(final String filter) {
        getCitiesTask = new UiRelatedTask<ResultRequest>() {
            @Override
            protected ResultRequest doWork() {
                // Only a null filter produces the city list request.
                String citiesUrl = filter != null
                        ? ""
                        :"https://service.example/api/customer?controller=account&task=get_cities";
                return NetRequest.SendRequest(citiesUrl,"","");
            }

            @Override
            protected void thenDoUiRelatedWork(ResultRequest result) {
                if (result != null) {
                    // Only an OK status is parsed; any other result leaves the old lists as they
                    // were.
                    if (result.CheckStatus() == StatusRequest.OK) {
                        if (result != null){
                            try {
                                // A new bundle drops numbers of cities missing from the new reply.
                                citiesBundle = new Bundle();
                                cities.clear();
                                JSONObject rezJson = result.getData();
                                JSONArray jArrayCities = rezJson.getJSONArray("cities");
                                for (int i = 0; i < jArrayCities.length(); i++) {
                                    // Each entry needs both "name" and "nmbr"; a missing field
                                    // ends the loop with the entries read so far kept.
                                    citiesBundle.putString(jArrayCities.getJSONObject(i).getString("name"), jArrayCities.getJSONObject(i).getString("nmbr"));
                                    cities.add(jArrayCities.getJSONObject(i).getString("name"));
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        };
        Needle.onBackgroundThread().withTaskType("new-order-processing").serially().execute(getCitiesTask);

    }

    /**
     * Street suggestions for the typed street and city; each finished reply replaces
     * streetsBundle, so the street lookup in getRequestOrder uses the last reply that arrived.
     */
    private void getStreetsAsyncTask( final String streetStr, final String cityStr ) {

        getStreetsTask = new UiRelatedTask<ResultRequest>() {
            @Override
            protected ResultRequest doWork() {
                String streetsUrl= "";
                try {
                // Non-null street and city both go into the query, URL-encoded; a null one is left
                // out, and if both are null a fixed query is used.
                streetsUrl = streetStr != null
                        ? cityStr != null
                            ? "https://service.example/api/customer?controller=account&task=get_streets&streetname=" + URLEncoder.encode(streetStr, "utf-8") + "&cityname=" + URLEncoder.encode(cityStr, "utf-8")
                            :"https://service.example/api/customer?controller=account&task=get_streets&streetname=" + URLEncoder.encode(streetStr, "utf-8")
                        : cityStr != null
                            ? "https://service.example/api/customer?controller=account&task=get_streets&cityname=" + URLEncoder.encode(cityStr, "utf-8")
                            :"https://service.example/api/customer?controller=account&task=get_streets&streetname=%D0%BB%D0%B5%D0%BD%D0%B8&cityname=%D0%B1%D0%B0%D1%80";
                } catch (UnsupportedEncodingException ex){
                    ex.printStackTrace();
                }
                // If encoding failed, the request goes out with an empty address.
                return NetRequest.SendRequest(streetsUrl,"","");
            }

            @Override
            protected void thenDoUiRelatedWork(ResultRequest result) {
                if (result != null){
                    if (result.CheckStatus() == StatusRequest.OK){
                        if (result != null){
                            try {
                                // A new bundle drops numbers from the previous reply, keeping
                                // bundle and list in step.
                                streetsBundle = new Bundle();
                                streets.clear();
                                JSONObject rezJson = result.getData();
                                JSONArray jArrayStreets = rezJson.getJSONArray("streets");
                                for (int i = 0; i < jArrayStreets.length(); i++) {
                                    streetsBundle.putString(jArrayStreets.getJSONObject(i).getString("name"), jArrayStreets.getJSONObject(i).getString("nmbr"));
                                    streets.add(jArrayStreets.getJSONObject(i).getString("name"));

                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        };
        Needle.onBackgroundThread().withTaskType("new-order-processing").serially().execute(getStreetsTask);

    }

    /**
     * Loads contract objects on the serial queue; on a non-empty reply it stores them, builds the
     * list with nothing selected and shows the contract mode button.
     */
    private void getContractObjects() {
        getConrtactTask = new UiRelatedTask<JSONObject>() {
            @Override
            protected JSONObject doWork() {
                String objUrl = "https://service.example/api/customer?controller=account&task=get_contract_objects";
                JSONObject rezJson = null;
                try {
                    // A null result or failed getData leaves the JSON null, and the UI step then
                    // does nothing.
                    ResultRequest result = NetRequest.SendRequest(objUrl, "", "");
                    rezJson = result.getData();
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
                return rezJson;
            }

            @Override
            protected void thenDoUiRelatedWork(JSONObject jsonObject) {

                if (jsonObject != null) {
                    try {
                        jArrayOfGettingContractObj = jsonObject.getJSONArray("contract_objects");
                        // An empty array leaves the names, list and button as they were.
                        if (jArrayOfGettingContractObj.length() != 0) {
                            // The names array lines up by index with jArrayOfGettingContractObj.
                            namesOfContractObjects = new String[jArrayOfGettingContractObj.length()];
                            for (int i = 0; i < jArrayOfGettingContractObj.length(); i++) { //проходимся по всем названиям объектов и сохраняем в массив
                                namesOfContractObjects[i] = jArrayOfGettingContractObj.getJSONObject(i).getString("t_obj_name");
                            }
                            //присваиваем адаптер для listView
                            setContractObjectsAdapter(false);
                            // The contract button's visibility changes only here, after objects
                            // are known.
                            contractObj.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        };
        Needle.onBackgroundThread().withTaskType("new-order-processing").serially().execute(getConrtactTask);
    }

    /**
     * Compares by name, so two objects with the same name are both sent when that name is
     * selected.
     */
    private boolean isObjectSelected(String objectName) {

        // проверяем, находится ли объект из jArrayOfObj в массиве selectedObj
        for (String selObj: selectedObj) {
            if (objectName.equals(selObj)) {
                return true;
            }
        }
        return false;
    }


    //метод, возвращающий массив выделенных объектов, которые отправляются на сервак
    private JSONArray getArrayOfContractObjToSending() {
        // Keeps the server's order and the full object data; before the objects are loaded the
        // loop throws, the exception is printed and an empty array is returned, which the send
        // checks treat as nothing selected.
        JSONArray rezArray = new JSONArray();
        try {
            // Objects whose name is not in selectedObj are left out.
            for (int i = 0; i < jArrayOfGettingContractObj.length(); i++) {
                JSONObject selectedContrObj = jArrayOfGettingContractObj.getJSONObject(i);
                if(isObjectSelected(selectedContrObj.getString("t_obj_name"))) {
                    rezArray.put(selectedContrObj);
                }
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return rezArray;
    }


    /**
     * Waits up to five seconds for the acceptance broadcast: a tick that sees sendedFlag closes
     * the dialog, shows the accepted message and switches screens; if none comes, onFinish says
     * the order is queued and opens the home screen.
     */
    private void sendResponseTimer() {

        // Five seconds with one-second ticks; a broadcast after the last tick is still caught by
        // onFinish.
        new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long l) {
                // Contract orders go to the home screen, other orders to the order history with
                // "clearAdapter" false.
                if (sendedFlag) {
                    if (orderProgressDialog.isShowing()) {
                        orderProgressDialog.dismiss();
                    }
                    if (contractOrder == true) {
                        AppUtils.displayErrorAlert("Ваша заявка по договору принята в обработку", getContext());

                        ((UserActivity) getActivity()).changeFragment(new HomeFragmentUser(), null, "HomeFragment");
                    } else {
                        AppUtils.displayErrorAlert("Ваша заявка принята в обработку", getContext());
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("clearAdapter", false);
                        ((UserActivity) getActivity()).changeFragment(new OrderHistoryFragment(), bundle, "OrderHistoryFragment");
                    }
                    // super.cancel() is the timer's own cancel, which stops further ticks once the
                    // response has been handled.
                    super.cancel();
                }
            }

            @Override
            public void onFinish() {
                // The dialog is closed in every outcome before the message is shown.
                if (orderProgressDialog.isShowing()) {
                    orderProgressDialog.dismiss();
                }
                // A flag set between the last tick and the finish leads to the same accepted
                // handling as in onTick.
                if (sendedFlag) {
                    if (contractOrder == true) {
                        AppUtils.displayErrorAlert("Ваша заявка по договору принята в обработку", getContext());

                        ((UserActivity) getActivity()).changeFragment(new HomeFragmentUser(), null, "HomeFragment");
                    } else {
                        AppUtils.displayErrorAlert("Ваша заявка принята в обработку", getContext());
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("clearAdapter", false);
                        ((UserActivity) getActivity()).changeFragment(new OrderHistoryFragment(), bundle, "OrderHistoryFragment");
                    }
                }else {

                    try {
                        // Without the broadcast the order stays in the local queue, and the user
                        // is told it was queued.
                        if (contractOrder) {
                            AppUtils.displayErrorAlert("Ваша заявка по договору добавлена в очередь для принятия в обработку", getContext());
                        } else {
                            AppUtils.displayErrorAlert("Ваша заявка добавлена в очередь для принятия в обработку", getContext());
                        }

                        ((UserActivity) getActivity()).changeFragment(new HomeFragmentUser(), null, "HomeFragment");
                    } catch (NullPointerException ex) {
                        ex.printStackTrace();
                    }
                }

            }
        }.start();

    }



    /**
     * One list row: an object name and whether its checkbox is ticked; getView and the click
     * listener keep selectedObj in step with this flag.
     */
    static class Model {
        private String objName;
        private boolean isSelected; //символизирует, выделен checkbox или нет

        String getObjectName() {
            return objName;
        }

        void setObjectName(String name) {
            this.objName = name;
        }

        boolean getSelected() {
            return isSelected;
        }

        void setSelected(boolean selected) {
            this.isSelected = selected;
        }
    }

    //класс адаптера для listView
    static class CustomAdapter extends BaseAdapter {
        private Context context;
        /**
         * Static, so every CustomAdapter reads the list given to the most recent constructor, and
         * row click handlers change that shared list.
         */
        private static ArrayList<Model> modelArrayList;

        CustomAdapter(Context context, ArrayList<Model> modelArrayList) {
            this.context = context;
            CustomAdapter.modelArrayList = modelArrayList;
        }

        /**
         * Returning the row count as the type count gives each row its own view type together with
         * getItemViewType, so a view handed back to getView was built for the same position. An
         * empty list gives 0 types.
         */
        @Override
        public int getViewTypeCount() {
            return getCount();
        }

        @Override
        public int getCount() {
            return modelArrayList.size(); //возвращаем кол-во элементов листа
        }

        @Override
        public Object getItem(int position) {
            return modelArrayList.get(position); //возвращаем объект под номером в листе
        }

        @Override
        public long getItemId(int position) {
            //id элементов не используются
            return 0;
        }

        /**
         * Each position is its own type, which is what stops one row's view being reused for
         * another.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        /**
         * Inflates a row once per position, syncs selectedObj with the row's model flag, shows the
         * name and state, and sets a click listener that toggles the model and selectedObj
         * together.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {//метод, связывающий данные с view компонентом
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                Objects.requireNonNull(inflater);
                // Inflating with a null parent means the row's own layout params are not resolved
                // against the ListView.
                convertView = inflater.inflate(R.layout.listitem, null, true);
                holder.objNameCheckBox = convertView.findViewById(R.id.checkBox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            // This runs whenever ListView binds a row, not only on user clicks. Together with the
            // click listener and setContractObjectsAdapter it keeps selectedObj in step with the
            // model.
            if (modelArrayList.get(position).getSelected()) { //проверяем, выделен ли какой либо чекбокс из listView
                if (!selectedObj.contains(modelArrayList.get(position).getObjectName())) //если в массиве выделенных объектов еще нет этого объекта
                    selectedObj.add(modelArrayList.get(position).getObjectName()); //добавить в массив выделенных объектов выделенный объект
            } else {
                if (selectedObj.size() != 0) { //если массив не пустой
                    if (selectedObj.contains(modelArrayList.get(position).getObjectName())) //удаляем этот объект из массива выделенных объектов, т.к. он не выбран
                        selectedObj.remove(modelArrayList.get(position).getObjectName());
                }
            }

            //заполняем листView(listitem) объектами
            holder.objNameCheckBox.setText(modelArrayList.get(position).getObjectName());

            // The checkbox state is taken from the model after the sync above, so the screen, the
            // model and selectedObj agree.
            holder.objNameCheckBox.setChecked(modelArrayList.get(position).getSelected());

            // The row view is stored under its own tag key, separate from the position tag set
            // next.
            holder.objNameCheckBox.setTag(R.integer.btnPlusView, convertView); //сохраняем view строки в теге чекбокса

            //указываем позицию в листе
            holder.objNameCheckBox.setTag(position);

            //слушатель изменения состояний checkBox (объектов)
            holder.objNameCheckBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    //берем позицию объекта из тега checkBox
                    Integer getPosition = (Integer) holder.objNameCheckBox.getTag();
                    // The tag position and the captured position are the same value here, since
                    // each row view serves one position.
                    if (modelArrayList.get(getPosition).getSelected()) {
                        modelArrayList.get(getPosition).setSelected(false); //меняем состояние объекта в модели
                        //удаляем этот объект из массива выделенных объектов, т.к. он больше не выбран
                        if (selectedObj.size() != 0)
                            if (selectedObj.contains(modelArrayList.get(position).getObjectName())) //если массив еще имеет в себе этот объект
                                selectedObj.remove(modelArrayList.get(position).getObjectName()); //удаляем его
                    } else {
                        modelArrayList.get(getPosition).setSelected(true);
                        if (!selectedObj.contains(modelArrayList.get(position).getObjectName())) //если массив еще не имеет в себе этот объект
                            selectedObj.add(modelArrayList.get(position).getObjectName()); //добавляем его
                    }
                }
            });
            return convertView;
        }

        /**
         * Holds the row's checkbox so a reused row view does not need findViewById again.
         */
        private static class ViewHolder {
            CheckBox objNameCheckBox;
        }
    }
}
