/*
 * Shows one chat thread, keyed by a waybill, demand, order or contract object, and lets the user
 * post text with an optional photo or PDF. onCreateView picks the key from the arguments, and
 * getMessanges fetches the thread on a serial background queue into loadedChatMesseges, which the
 * inner ChatAdapter renders with one cached row view per position. Outgoing messages and read
 * confirmations are written as record files through AppUtils, and AppUtils.getLoopMessage is asked
 * to process them. An "FBR-MES-SENDED" broadcast, received only between onResume and onPause,
 * reloads the thread. Attachment state flows from pickFile through onActivityResult into the next
 * send.
 */
package com.jalnoMex.ui.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.jalnoMex.R;
import com.jalnoMex.TrashApp;
import com.jalnoMex.data.ChatData;
import com.jalnoMex.ui.activities.driver.DriverActivity;
import com.jalnoMex.ui.activities.user.UserActivity;
import com.jalnoMex.utils.AccauntData;
import com.jalnoMex.utils.AppUtils;
import com.jalnoMex.utils.ChooserFilePath;
import com.jalnoMex.utils.ImageUtils;
import com.jalnoMex.utils.LogsSender;
import com.jalnoMex.utils.TinyDB;
import com.jalnoMex.utils.TrashPreference;
import com.jalnoMex.utils.internet.FileDownloadHelper;
import com.jalnoMex.utils.internet.NetRequest;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import needle.Needle;
import needle.UiRelatedTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that hosts the chat screen and acts as the click listener for its two send buttons;
 * every field below lives as long as the fragment instance.
 */
public class ChatFragment extends Fragment implements View.OnClickListener {
    private ImageView sendPicture;
    private ImageView sendMessage;
    private EditText message;
    private ListView list;
    private CheckBox dispChBox;
    private CheckBox otherChBox;
    private ImageView imView_user;
    private TextView objName;
    private ProgressBar loadingPb;
    private ScrollView scrollViewMesseges;

    /**
     * The most recent message built locally by onClick, appended to the list with status
     * "not_sended" so it shows before the server has it.
     */
    private ChatData lastObj;
    /**
     * Preference store read in onResume; it is created at the end of onCreateView, which the
     * fragment lifecycle runs before onResume.
     */
    private TinyDB tinyDB;
    /**
     * Request code passed to startActivityForResult in pickFile and checked again in
     * onActivityResult.
     */
    private int CHOOSER_INTENT_PICTURE_REQUEST = 3333;
    /**
     * Chat key chosen in onCreateView; paramName and finalID form the query "paramName=finalID",
     * the key field of outgoing message JSON and the prefix of queued record names.
     */
    private String finalID;
    private String paramName;
    private String dNmbr;
    private String oNmbr;
    private String obNmbr = "";
    private String ndog = "";
    private String t_waybills;
    private String driver;
    private String objAdr;
    /**
     * After onCreateView holds "/customer" for the "user" role and "/driver" for any other role;
     * compared by the JSON builders and passed to AppUtils.getLoopMessage.
     */
    private String uRole;
    private String lastDate = "";
    /**
     * Text of the latest send attempt, read from the input box in onClick.
     */
    private String mes = "";
    private Bitmap bitmap;
    /**
     * Null until the first list is built; the broadcast receiver sets it back to null so the next
     * load builds a fresh adapter and clears the row cache.
     */
    private ChatAdapter adapter = null;
    /**
     * Backing list shared with the adapter: getMessanges clears and refills it, onClick appends to
     * it, and ArrayAdapter.clear empties it.
     */
    private List<ChatData> loadedChatMesseges = new ArrayList<>();
    /**
     * Selects the capture flow in pickFile and onActivityResult; re-read from TinyDB on every
     * onResume, defaulting to true.
     */
    private boolean useOptimalCam;
    /**
     * Overwritten for each inflated row with that message's file count.
     */
    private int imgCnt = 0;
    private int lastImg = 0;
    /**
     * Pending attachment name; pickFile sets it to a timestamp name for a camera shot,
     * onActivityResult replaces it with the picked file's name, and a send resets it to "".
     */
    private String fileName;
    /**
     * Path of the pending attachment, written before "@" in the queued record; empty means no
     * attachment.
     */
    private String filePath;
    /**
     * Sent as delSendedFile: "1" when the attachment is a photo captured into the app's PhotoVtor
     * folder, "0" for a picked file or no file.
     */
    private String delSendedF;
    /**
     * FileProvider URI of the camera target; in the system camera flow a non-null value is what
     * tells onActivityResult that a capture was started.
     */
    private Uri mPickedForUri;
    /**
     * Row views cached by list position; once a position is inflated, getView returns that same
     * view, and the map is cleared only when a new adapter is made.
     */
    private Map<Integer, View> myViews = new HashMap<>();
    /**
     * Counts successful re-logins after error "723"; it is never reset, so a fragment instance
     * retries at most three times in total.
     */
    private int countGettingTry = 0;
    private ArrayList<Bitmap> bitmapArray;
    /**
     * Shows "1" while an attachment is pending and is hidden again after each send.
     */
    private TextView fileBadge;
    /**
     * Preview of the pending attachment; the next row that getView inflates shows it and then sets
     * this back to null.
     */
    private Bitmap photoBitmap;
    /**
     * Photos rewritten by resaveBitmapFromFilePath are collected here.
     */
    private List<File> files;

    /**
     * Static, so one flag is shared by every instance of the fragment; onClick sets it to false
     * before asking AppUtils to process the queue.
     */
    private static boolean isMesSended = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.chat_fragment, container, false);

        sendPicture = view.findViewById(R.id.send_picture);
        sendMessage = view.findViewById(R.id.send_message);
        message = view.findViewById(R.id.message);
        dispChBox = view.findViewById(R.id.send_mes_to_dispatcher);
        otherChBox = view.findViewById(R.id.send_mes_to_other_role);
        imView_user = view.findViewById(R.id.imView_user);
        loadingPb = view.findViewById(R.id.chat_loading_pb);
        scrollViewMesseges = view.findViewById(R.id.scrollViewMesseges);
        objName = view.findViewById(R.id.obj_name_chat);
        fileBadge = view.findViewById(R.id.add_file_badge);

        sendPicture.setOnClickListener(this);
        sendMessage.setOnClickListener(this);

        files = new ArrayList<>();
        files.clear();
        list = view.findViewById(R.id.chat_listview);
        // getArguments must be non-null, so the fragment has to be created with a bundle; any key
        // left out reads as null here.
        dNmbr = getArguments().getString("d_nmbr");
        oNmbr = getArguments().getString("o_nmbr");
        driver = getArguments().getString("driver");
        t_waybills = getArguments().getString("t_waybills");
        objAdr = getArguments().getString("obj_adres");
        obNmbr = getArguments().getString("ob_nmbr");
        ndog = getArguments().getString("ndog");
        // An address from the arguments becomes the title; otherwise the title stays empty and
        // getMessanges may fill it from chat_obj_name.
        if (objAdr != null && !objAdr.isEmpty()) {
            objName.setText(objAdr);
        }
        // Chooses the chat key. t_waybills wins when present. Otherwise d_nmbr is used, falling
        // back to o_nmbr when d_nmbr is absent, empty or "0". ob_nmbr overrides both when ob_nmbr
        // and ndog are both non-empty. For example, d_nmbr "0" with o_nmbr "15" gives paramName
        // "t_ord" and a query of "t_ord=15".
        if (t_waybills != null) {
            finalID = t_waybills;
            paramName = "t_waybills";
        } else {
            finalID = dNmbr;
            paramName = "t_demand";
            if (finalID == null || finalID.isEmpty() || dNmbr.equals("0")) {
                finalID = oNmbr;
                paramName = "t_ord";
            }
            if (obNmbr != null && ndog != null && obNmbr.isEmpty() == false && ndog.isEmpty() == false) {
                finalID = obNmbr;
                paramName = "ob_nmbr";
            }
        }
        // For a customer with driver set to the empty string the other-role checkbox is hidden,
        // while a null driver keeps it visible; for a driver the checkbox is relabelled to address
        // the customer.
        try {
            uRole = TrashPreference.instance().getRole();
            if (uRole.equals("user")) {
                uRole = "/customer";

                if (driver != null && driver.equals("")) {
                    otherChBox.setVisibility(View.GONE);
                }

            } else {
                uRole = "/driver";
                otherChBox.setText("Заказчику");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Starts with no pending attachment, the same state onClick restores after each send.
        delSendedF = "0";
        filePath = "";
        fileName = "";
        // The spinner stays visible until the server response is handled on the UI thread.
        loadingPb.setVisibility(View.VISIBLE);
        // With the example above the request carries "t_ord=15", unless a non-empty ndog switches
        // getMessanges to the contract query.
        getMessanges(ndog, paramName + "=" + finalID, uRole);
        // tinyDB must exist before onResume reads useOptimalCam.
        tinyDB = new TinyDB(getContext());

        return view;
    }

    @Override
    public void onClick(View view) {
        // Only the picture and send buttons are handled; other ids fall through with no effect.
        switch (view.getId()) {
            case R.id.send_picture:
                pickFile();
                break;
            case R.id.send_message:
                // A send needs non-empty text and at least one recipient checkbox; each missing
                // condition shows its own alert and nothing is queued.
                mes = message.getText().toString();
                if (!mes.isEmpty()) {
                    if (dispChBox.isChecked() || otherChBox.isChecked()) {
                        // The local echo carries send_status "not_sended", which makes getView
                        // hide the sent-status layout for that row.
                        lastObj = (new ChatData(makeJSON(mes, "not_sended")));
                        loadedChatMesseges.add(lastObj);
                        try {
                            // A chat that loaded no messages has no adapter yet, so the first
                            // outgoing message builds one and makes the list area visible.
                            if (adapter == null) {
                                myViews.clear();
                                adapter = new ChatAdapter(TrashApp.getInstance().getApplicationContext(), R.layout.chat_cell, loadedChatMesseges);
                                list.setAdapter(adapter);
                                if (scrollViewMesseges.getVisibility() != View.VISIBLE) {
                                    scrollViewMesseges.setVisibility(View.VISIBLE);
                                }
                            } else {
                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        message.setText("");
                        message.clearFocus();
                        hideKeyboard();
                        // Record name is finalID plus "_" plus a timestamp, for example "15_"
                        // followed by the time, and names both queued files for this message.
                        String recordName = finalID + "_" + AppUtils.currentDateTimeForName();
                        // Payload layout is filePath, "@", fileName, "~", then the request JSON;
                        // with no attachment it starts with "@~", the same shape the read
                        // confirmations use.
                        AppUtils.saveToSeparateFile(TrashApp.getInstance().getApplicationContext(), filePath + "@" + fileName + "~" + makeJSONMess(mes, delSendedF), recordName);
                        try {
                            // Companion counter record for the queue: no event uuid yet, zero send
                            // attempts, and the current time as the last sending time.
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("name", recordName);
                            jsonObject.put("event_uuid", "null");
                            jsonObject.put("cnt", 0);
                            jsonObject.put("last_sending_time", AppUtils.currentDateTime());
                            AppUtils.saveSendingCntToFiles(TrashApp.getInstance().getApplicationContext(), jsonObject.toString(), recordName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Clears the attachment so the next message does not carry the same file
                        // again.
                        delSendedF = "0";
                        filePath = "";
                        fileName = "";
                        if (uRole.equals("/driver")) {
                            new DriverActivity().setupBadgeReq();
                        } else {
                            new UserActivity().setupBadgeReq();
                        }
                        try {
                            // The NullPointerException catch covers the queue call and the badge
                            // update together; the message is already queued on disk before this
                            // point.
                            isMesSended = false;
                            AppUtils.getLoopMessage(uRole);
                            fileBadge.setText("0");
                            fileBadge.setVisibility(View.INVISIBLE);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    } else {
                        AppUtils.displayErrorAlert("Выберите адресата для отправки сообщения", getContext());
                    }

                } else {
                    AppUtils.displayErrorAlert("Введите сообщение", getContext());
                }
                break;
        }
    }

    /**
     * Hides the soft keyboard using the window token of whichever view holds focus, and does
     * nothing when no view is focused.
     */
    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocusedView = getActivity().getCurrentFocus();
        if (inputManager != null && currentFocusedView != null) {
            inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(),
                    InputMethodManager.RESULT_UNCHANGED_SHOWN);
        }
    }

    /**
     * Builds a local message in the shape of a server chat record, used only for the immediate
     * echo. When both checkboxes are ticked the other-role block runs second and overwrites
     * to_role and reciever, so the echo names only that one recipient. sender "Вы" is what getView
     * uses to draw the row as the user's own, and d_t must keep the date and time separated by a
     * space because getView splits on it. Errors are logged and the partly filled object is still
     * returned.
     */
    private JSONObject makeJSON(String txt, String sendStatus) {
        JSONObject object = new JSONObject();
        try {
            if (dispChBox.isChecked()) {
                object.put("to_role", "Диспетчеру");
                object.put("reciever", "Диспетчер");
            }
            if (otherChBox.isChecked()) {
                if (uRole.equals("/customer")) {
                    object.put("to_role", "Водителю");
                    object.put("reciever", "Водитель");
                } else {
                    object.put("to_role", "Заказчику");
                    object.put("reciever", "Заказчик");
                }
            }
            object.put("d_t_recieved", "");
            object.put("t_users_2_login", "");
            object.put("from_user", "");
            object.put("d_t_read", "");
            object.put("t_users_login", "");
            object.put("d_t", AppUtils.currentDateTime());
            object.put("to_user", "");
            if (uRole.equals("/driver")) {
                object.put("from_role", "Водителя");
            } else {
                object.put("from_role", "Заказчика");
            }
            object.put("nmbr", "");
            object.put("txt", txt);
            object.put("sender", "Вы");
            object.put("send_status", sendStatus);
        } catch (Exception e) {
            Log.e("JSONException", e.getMessage());
        }
        return object;
    }

    /**
     * Builds the server request for a new message: the chat key under paramName, for example
     * "t_ord":"15", ndog only when non-empty, and one flag "1" per ticked recipient. Unlike
     * makeJSON, both boxes ticked give two flags, to_dispatcher and to_driver or to_customer, so
     * the server gets every recipient.
     */
    private JSONObject makeJSONMess(String txt, String delSendedFile) {
        JSONObject object = new JSONObject();
        try {
            object.put("controller", "account");
            object.put("task", "new_chat_message");
            object.put(paramName, finalID);

            if (ndog != null && !ndog.isEmpty()) {
                object.put("ndog", ndog);
            }
            object.put("txt", txt);
            if (dispChBox.isChecked()) {
                object.put("to_dispatcher", "1");
            }
            if (otherChBox.isChecked()) {
                if (uRole.equals("/customer")) {
                    object.put("to_driver", "1");
                } else {
                    object.put("to_customer", "1");
                }
            }
            object.put("delSendedFile", delSendedFile);
        } catch (JSONException | NullPointerException e) {
            Log.e("JSONException", e.getMessage());
        }
        return object;
    }

    /**
     * Request body that marks the server message with number nmbr as read; getMessanges queues one
     * per unread incoming message.
     */
    private JSONObject makeJSONConfirmRedMess(String nmbr) {
        JSONObject object = new JSONObject();
        try {
            object.put("controller", "account");
            object.put("task", "confirm_read_message");
            object.put("nmbr", nmbr);
        } catch (JSONException | NullPointerException e) {
            Log.e("JSONException", e.getMessage());
        }
        return object;
    }

    /**
     * Opens a chooser whose main target is the gallery image picker, with a camera option and a
     * PDF picker listed beside it. Both branches first name a photo file "<timestamp>.jpg" in the
     * PhotoVtor folder and get its URI through the FileProvider whose authority is the package
     * name plus ".provider", which must match a provider declared in the manifest. The branches
     * differ only in the camera used, which decides how onActivityResult finds the photo.
     */
    private void pickFile() {
        final Intent chooserIntent;

        if (useOptimalCam) {
            mPickedForUri = null;
            List<Intent> intentList = new ArrayList<>();
            // The app's own CameraActivity receives only the base name through "fName", not the
            // URI, so it has to save under that name for onActivityResult to find the file.
            Intent cameraIntent = new Intent(getContext(), CameraActivity.class);
            fileName = AppUtils.currentDateTimeForName();
            mPickedForUri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", getPhotoFileUri(fileName + ".jpg", getContext()));
            cameraIntent.putExtra("fName", fileName);
            intentList.add(cameraIntent);

            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickIntent.setType("image/*");
            final String[] mimetypes = {
                    "application/pdf"
            };
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            intentList.add(intent);
            chooserIntent = Intent.createChooser(pickIntent, "");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[intentList.size()]));
            startActivityForResult(chooserIntent, CHOOSER_INTENT_PICTURE_REQUEST);
        } else {
            mPickedForUri = null;

            List<Intent> intentList = new ArrayList<>();
            // The system camera writes straight to mPickedForUri through EXTRA_OUTPUT, and its
            // result intent then carries no data, which onActivityResult relies on.
            Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            fileName = AppUtils.currentDateTimeForName();
            mPickedForUri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", getPhotoFileUri(fileName + ".jpg", getContext()));
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPickedForUri);
            intentList.add(takePhotoIntent);

            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickIntent.setType("image/*");


            String[] mimetypes = {
                    "application/pdf",
            };
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            intentList.add(intent);
            chooserIntent = Intent.createChooser(pickIntent, "");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[intentList.size()]));
            startActivityForResult(chooserIntent, CHOOSER_INTENT_PICTURE_REQUEST);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent intent) {

        if (useOptimalCam) {
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == CHOOSER_INTENT_PICTURE_REQUEST) {
                    if (intent != null && intent.getData() != null) {
                        Uri fileUri = intent.getData();

                        try {
                            String filePAth = ChooserFilePath.getPath(getContext(), intent.getData());
                            if (filePAth == null || filePAth.isEmpty()) {
                                AppUtils.displayErrorAlert("Не удается открыть файл", getContext());
                            }
                            File file = new File(filePAth);
                            if (file.exists()) {

                                filePath = file.getPath();
                                fileName = file.getName();
                                delSendedF = "0";
                                // For example "scan.pdf" takes the PDF icon, while "photo.JPG" is
                                // decoded from disk at half size.
                                if (!fileName.contains(".jpg") && !fileName.contains(".jpeg") &&
                                        !fileName.contains(".JPG") && !fileName.contains(".JPEG") &&
                                        !fileName.contains(".png") && !fileName.contains(".PNG")) {

                                    photoBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.pdf);
                                } else {
                                    photoBitmap = getBitmapFromFilePath(filePath);
                                }
                                fileBadge.setText("1");
                                fileBadge.setVisibility(View.VISIBLE);

                            } else {
                                AppUtils.displayErrorAlert("Не удается открыть файл", getContext());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Rebuilds the same PhotoVtor path pickFile chose and marks the attachment
                        // as an app-captured photo with delSendedF "1".
                        filePath = getPhotoFileUri(fileName + ".jpg", TrashApp.getInstance().getApplicationContext()).getPath();
                        delSendedF = "1";
                        photoBitmap = getBitmapFromFilePath(filePath);
                        fileBadge.setText("1");
                        fileBadge.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == CHOOSER_INTENT_PICTURE_REQUEST) {
                    if (intent != null && intent.getData() != null) {
                        Uri fileUri = intent.getData();

                        try {
                            String filePAth = ChooserFilePath.getPath(getContext(), intent.getData());
                            if (filePAth == null || filePAth.isEmpty()) {
                                AppUtils.displayErrorAlert("Не удается открыть файл", getContext());
                            }
                            Log.d("adsfafd", filePAth);
                            File file = new File(filePAth);
                            if (file.exists()) {
                                filePath = file.getPath();
                                fileName = file.getName();
                                delSendedF = "0";
                                if (!fileName.contains(".jpg") && !fileName.contains(".jpeg") &&
                                        !fileName.contains(".JPG") && !fileName.contains(".JPEG") &&
                                        !fileName.contains(".png") && !fileName.contains(".PNG")) {

                                    photoBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.pdf);
                                } else {
                                    photoBitmap = getBitmapFromFilePath(filePath);
                                }
                                fileBadge.setText("1");
                                fileBadge.setVisibility(View.VISIBLE);

                            } else {
                                AppUtils.displayErrorAlert("Не удается открыть файл", getContext());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (mPickedForUri != null) {
                        // The photo is first rewritten upright by resaveBitmapFromFilePath, so the
                        // preview decoded next already has the corrected orientation.
                        filePath = getPhotoFileUri(fileName + ".jpg", TrashApp.getInstance().getApplicationContext()).getPath();
                        resaveBitmapFromFilePath(filePath);
                        delSendedF = "1";
                        photoBitmap = getBitmapFromFilePath(filePath);
                        fileBadge.setText("1");
                        fileBadge.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }

        }

    }

    /**
     * Decodes the whole file into the bitmap field, then returns a copy at half each side, for
     * example 4000x3000 becomes 2000x1500.
     */
    private Bitmap getBitmapFromFilePath(String fPath) {
        bitmap = BitmapFactory.decodeFile(fPath);
        return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
    }

    /**
     * Resolves the app's "Photo" storage directory through AppUtils.
     */
    public static String getStorageDirectory(Context cntx) {
        return AppUtils.getStorageDirectory(cntx, "Photo");
    }

    /**
     * Decodes an image straight from a content URI through a read-only descriptor, which is closed
     * once decoding is done.
     */
    private Bitmap getBitmapFromUri(Uri uri) throws IOException {

        ParcelFileDescriptor parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;

    }

    /**
     * Returns a File, not a Uri: the named file inside the app-specific external DCIM directory
     * under "PhotoVtor", creating the folder when needed.
     */
    public File getPhotoFileUri(String fileName, Context cntx) {
        // Get safe storage directory for photos
        File mediaStorageDir = new File(cntx.getExternalFilesDir(Environment.DIRECTORY_DCIM), "PhotoVtor");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Log.d("PhotoVtor", "failed to create directory");
        }

        // Return the file target for the photo based on filename
        return new File(mediaStorageDir.getPath() + File.separator + fileName);
    }

    /**
     * Works on "<fileName>.jpg" in PhotoVtor, using the fileName field. It reads the EXIF
     * orientation, rotates the decoded image by 90, 180 or 270 degrees to match, and overwrites
     * the file as JPEG at quality 50, so the rotation ends up in the pixels. For example a photo
     * tagged ORIENTATION_ROTATE_90 is decoded, turned 90 degrees and saved again; any other tag
     * keeps the image as decoded.
     */
    private void resaveBitmapFromFilePath(final String absolutePath) {
        File toFile = null;
        try {
            toFile = getPhotoFileUri(fileName + ".jpg", getContext());
            ExifInterface exif = new ExifInterface(toFile.getAbsolutePath());
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Bitmap current = null;
            Log.d("rotation", String.valueOf(rotation));
            switch (rotation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    current = ImageUtils.rotate(BitmapFactory.decodeFile(toFile.getAbsolutePath()), 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    current = ImageUtils.rotate(BitmapFactory.decodeFile(toFile.getAbsolutePath()), 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    current = ImageUtils.rotate(BitmapFactory.decodeFile(toFile.getAbsolutePath()), 270);
                    break;
                default:
                    current = BitmapFactory.decodeFile(toFile.getAbsolutePath());
            }
            FileOutputStream out = new FileOutputStream(toFile);
            current.compress(Bitmap.CompressFormat.JPEG, 50, out);
            out.close();
            if (current != null) {
                current.recycle();
            }
            // Only a successfully rewritten photo is added to files.
            files.add(toFile);
        } catch (NullPointerException | FileNotFoundException e) {
            Log.d("MYDEBUG", "File not found: " + e.getMessage());
            LogsSender.sendLogs();
        } catch (IOException e) {
            Log.d("MYDEBUG", "Error accessing file: " + e.getMessage());
            LogsSender.sendLogs();
        }
    }


    /**
     * On the "FBR-MES-SENDED" broadcast the adapter is cleared, which also empties
     * loadedChatMesseges because ArrayAdapter works on the list it was given, and set to null; the
     * reload then builds a new adapter and clears myViews, so every row is redrawn with fresh send
     * status.
     */
    private BroadcastReceiver sendMesBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null) {
                adapter.clear();
                adapter = null;
            }
            getMessanges(ndog, paramName + "=" + finalID, uRole);
        }

    };

    @Override
    public void onResume() {
        super.onResume();
        // Reading the preference on each resume lets a changed camera setting apply when the user
        // returns to the chat.
        useOptimalCam = tinyDB.getBoolean("useOptimalCam", true);
        // Registered here and unregistered in onPause, so the reload broadcast is only handled
        // while the fragment is resumed.
        getActivity().registerReceiver(sendMesBroadcastReceiver, new IntentFilter("FBR-MES-SENDED"));
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(sendMesBroadcastReceiver);
    }

    @Override
    public void onDestroy() {
        // Empties the imgChat directory of downloaded chat images, so the next opening of a chat
        // downloads them again; a missing directory is created first so listFiles has something to
        // read.
        super.onDestroy();
        try {
            File mediaStorageDir = new File(AppUtils.getStorageDirectory(getContext(), "imgChat"));
            if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
                Log.d("imgChat", "failed to create directory");
            }
            File[] file = mediaStorageDir.listFiles();

            for (File child : file) {
                child.delete();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * Fetches the thread on the "chat-processing" Needle queue, where serial execution runs tasks
     * of that type one after another, the same queue bitmapToImageView uses. A non-empty nDogID
     * asks for the contract thread by ndog and the obNmbr field; otherwise ordId, such as
     * "t_ord=15", is appended as the query. Any request failure leaves js null. The uRole
     * parameter hides the field of the same name.
     */
    private void getMessanges(String nDogID, String ordId, String uRole) {

        Needle.onBackgroundThread().withTaskType("chat-processing").serially().execute(new UiRelatedTask<JSONObject>() {
            @Override
            protected JSONObject doWork() {
                JSONObject js = null;
                try {
                    if (nDogID != null && !nDogID.isEmpty()) {
                        js = NetRequest.SendRequest("https://chat-service.example/api/common?controller=account&task=get_chat_messages&ndog=" + nDogID + "&ob_nmbr=" + obNmbr, "", "").getData();
                    } else {
                        js = NetRequest.SendRequest("https://chat-service.example/api/common?controller=account&task=get_chat_messages&" + ordId, "", "").getData();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return js;
            }


            @Override
            protected void thenDoUiRelatedWork(JSONObject js) {

                // Any exception here, including one from a null response, is printed and the
                // screen keeps what it already shows.
                try {
                    loadingPb.setVisibility(View.GONE);
                    scrollViewMesseges.setVisibility(View.VISIBLE);
                    // Only status "Ok" with a non-empty contract_objects array replaces the list;
                    // the title from chat_obj_name is used only when no address was given.
                    if (js.has("status") && js.getString("status").equals("Ok")) {
                        if (js.has("contract_objects") && js.getJSONArray("contract_objects").length() > 0) {
                            JSONArray objectsAr = js.getJSONArray("contract_objects");
                            List<String> nmbrs = new ArrayList<>();
                            if (js.has("chat_obj_name") && objName.getText().toString().isEmpty()) {
                                objName.setText(js.getString("chat_obj_name"));
                            }
                            // Clearing and refilling the same list object keeps the existing
                            // adapter bound to it.
                            loadedChatMesseges.clear();
                            for (int p = 0; p < objectsAr.length(); p++) {
                                loadedChatMesseges.add(new ChatData(objectsAr.getJSONObject(p)));
                                try {
                                    // An incoming message counts as unread when its sender is not
                                    // "Вы" and GetDtRead returns the text "null"; its number is
                                    // kept for a read confirmation.
                                    if (!new ChatData(objectsAr.getJSONObject(p)).GetSender().equals("Вы")) {
                                        if (new ChatData(objectsAr.getJSONObject(p)).GetDtRead().equals("null")) {
                                            nmbrs.add(new ChatData(objectsAr.getJSONObject(p)).GetNmbr());
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Each unread number gets its own queued confirm_read_message record.
                            // The "_" plus index suffix keeps names unique when several share one
                            // timestamp, for example "15_" plus the time plus "_0" and "_1", and
                            // the "@~" prefix marks a record with no file.
                            if (nmbrs.size() > 0) {
                                for (int q = 0; q < nmbrs.size(); q++) {
                                    Log.d("sljdhowie", nmbrs.get(q));
                                    String recordName = finalID + "_" + AppUtils.currentDateTimeForName() + "_" + q;
                                    AppUtils.saveToSeparateFile(TrashApp.getInstance().getApplicationContext(), "@~" + makeJSONConfirmRedMess(nmbrs.get(q)), recordName);
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("name", recordName);
                                    jsonObject.put("event_uuid", "null");
                                    jsonObject.put("cnt", 0);
                                    jsonObject.put("last_sending_time", AppUtils.currentDateTime());
                                    AppUtils.saveSendingCntToFiles(TrashApp.getInstance().getApplicationContext(), jsonObject.toString(), recordName);
                                    // The badge is refreshed through the host activity cast to the
                                    // class that matches the role.
                                    if (uRole.equals("/driver")) {
                                        try {
                                            ((DriverActivity) getActivity()).setupBadgeReq();
                                        } catch (ClassCastException e) {
                                            new DriverActivity().setupBadgeReq();
                                        }
                                    } else {
                                        try {
                                            ((UserActivity) getActivity()).setupBadgeReq();
                                        } catch (ClassCastException e) {
                                            new UserActivity().setupBadgeReq();
                                        }
                                    }
                                }
                            }
                            // There are three cases. With no adapter yet, one is built and the
                            // queue call runs. An adapter that exists but is not attached to the
                            // list is reattached. Otherwise the adapter shows its refilled list.
                            if (adapter == null) {
                                myViews.clear();
                                adapter = new ChatAdapter(getContext(), R.layout.chat_cell, loadedChatMesseges);
                                list.setAdapter(adapter);
                                // The queue is asked to process pending records only when the
                                // adapter is first built on a load.
                                AppUtils.getLoopMessage(uRole);
                            }else if (list.getAdapter()==null){
                                list.setAdapter(adapter);
                            } else {

                                adapter.notifyDataSetChanged();
                            }

                        } else {
                            // A successful response with no messages shows an alert and leaves the
                            // list and adapter as they were.
                            AppUtils.displayErrorAlert("Сообщений нет", getContext());
                        }
                    } else if (js.has("error") && js.getString("error").equals("723") && countGettingTry < 3) {
                        Needle.onBackgroundThread().withTaskType("chat-processing").serially().execute(new UiRelatedTask<JSONObject>() {
                            @Override
                            protected JSONObject doWork() {
                                return AccauntData.logIn(TrashApp.getInstance().getApplicationContext()).getData();
                            }

                            @Override
                            protected void thenDoUiRelatedWork(JSONObject js) {
                                try {
                                    if (js.has("status") && js.getString("status").equals("Ok")) {
                                        getMessanges(nDogID, ordId, uRole);
                                        countGettingTry++;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // Any other status or error shows a generic load failure alert.
                        AppUtils.displayErrorAlert("Не удается загрузить сообщения", getContext());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        });
    }


    /**
     * Downloads one chat image into the imgChat directory on a background thread outside the
     * serial queue, then hands display to bitmapToImageView, which looks the file up by fName. A
     * failed download is only printed, so the lookup finds no file and the image view is shown
     * empty with its spinner hidden.
     */
    private void downloadImage(final ProgressBar pb, final ImageView imV, final String url, final String fName) {

        Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {
            @Override
            protected Integer doWork() {
                try {
                    FileDownloadHelper.downloadFile(url, AppUtils.getStorageDirectory(TrashApp.getInstance().getApplicationContext(), "imgChat"), "", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void thenDoUiRelatedWork(Integer res) {

                bitmapToImageView(pb, imV, fName);
            }
        });
    }

    // Loads the cached chat image named fName, scales it down and shows it in imView
    private void bitmapToImageView(final ProgressBar pb, final ImageView imView, final String fName) {
        Needle.onBackgroundThread().withTaskType("chat-processing").serially().execute(new UiRelatedTask<Bitmap>() {

            @Override
            protected Bitmap doWork() {
                // no matching file shows no image, not the one of an earlier row
                Bitmap scaledPhoto = null;
                try {
                    File mediaStorageDir = new File(AppUtils.getStorageDirectory(TrashApp.getInstance().getApplicationContext(), "imgChat"));
                    if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
                        Log.d("PhotoVtor", "failed to create directory");
                    }
                    String photoFileName = fName;
                    // Files are matched on the part of the name before the first dot, so fName
                    // "77" matches "77.jpg"; when several match the last one listed wins, and with
                    // no match the bare fName is tried.
                    File[] listFiles = mediaStorageDir.listFiles();
                    if (listFiles.length != 0) {
                        for (File file : listFiles) {
                            if (file.getName().split("\\.")[0].equals(fName)) {
                                photoFileName = file.getName();
                            }
                        }
                    }
                    File toFile = new File(mediaStorageDir.getPath() + File.separator + photoFileName);
                    if (toFile.isFile()) {

                        String sortImgPath = toFile.getAbsolutePath();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The full image is decoded to read its size,
                        // AppUtils.calculateInSampleSize turns that into a sample size, and the
                        // real decode then halves each side again; for example a sample size of 2
                        // on 4000x3000 gives 2000x1500 and then 1000x750.
                        options.inSampleSize = AppUtils.calculateInSampleSize(options, BitmapFactory.decodeFile(sortImgPath).getWidth(), BitmapFactory.decodeFile(sortImgPath).getHeight());
                        Bitmap bitmap = BitmapFactory.decodeFile(sortImgPath, options);
                        scaledPhoto = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
                        // The intermediate decode is recycled once the scaled copy exists.
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }
                return scaledPhoto;
            }

            @Override
            protected void thenDoUiRelatedWork(Bitmap bitmap) {
                try {

                    // Runs on the UI thread; the spinner is hidden even when the bitmap is null.
                    pb.setVisibility(View.GONE);
                    imView.setImageBitmap(bitmap);
                    imView.setVisibility(View.VISIBLE);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * ArrayAdapter over loadedChatMesseges that ignores convertView and instead keeps every
     * inflated row in the fragment's myViews map.
     */
    class ChatAdapter extends ArrayAdapter<ChatData> {

        private LayoutInflater layoutInflater;
        private int layout;
        private List<ChatData> chatListData;

        public ChatAdapter(Context context, int resource, List<ChatData> cData) {
            super(context, resource, cData);
            layoutInflater = LayoutInflater.from(context);
            this.layout = resource;
            this.chatListData = cData;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view;

            // The first call for a position inflates and fills the row; later calls return that
            // cached view unchanged, so a row only shows new data for its position after myViews
            // is cleared by building a new adapter.
            if (!myViews.containsKey(position)) {

                view = layoutInflater.inflate(this.layout, parent, false);
                final ViewHolder holder = new ViewHolder(view);
                myViews.put(position, view);
                String sender = "";
                if (chatListData.get(position).GetSender() != null) {
                    sender = chatListData.get(position).GetSender();
                }
                // GetTime must hold a date and a time separated by a space; the last three
                // characters of the time are cut, so "14:05:33" is shown as "14:05".
                String date = chatListData.get(position).GetTime().split(" ")[0];
                String tOCut = chatListData.get(position).GetTime().split(" ")[1];
                String time = tOCut.substring(0, tOCut.length() - 3);

                final JSONArray fileArray = chatListData.get(position).GetFiles();
                imgCnt = 0;
                if (fileArray != null) {
                    imgCnt = fileArray.length();
                }
                // A message with files gets a bubble height of 550 pixels, on the user side for
                // the user's own messages and on the other side for the rest.
                if (fileArray != null && fileArray.length() > 0) {
                    ImageView iView;
                    ProgressBar pb;
                    if (sender.equals("Вы")) {
                        pb = holder.pbu;
                        iView = holder.imView_user;
                        ViewGroup.LayoutParams params = holder.user.getLayoutParams();

                        params.height = 550;
                        holder.user.setLayoutParams(params);
                    } else {
                        iView = holder.imView_disp;
                        pb = holder.pbd;
                        ViewGroup.LayoutParams params = holder.disp.getLayoutParams();

                        params.height = 550;
                        holder.disp.setLayoutParams(params);
                    }
                    pb.setVisibility(View.VISIBLE);
                    // The cache directory is listed once per row and reused for each file of that
                    // message.
                    File mediaStorageDir = new File(AppUtils.getStorageDirectory(getContext(), "imgChat"));
                    File[] cachedFiles = mediaStorageDir.listFiles();
                    List<String> cachedNames = new ArrayList<>();
                    // Every file of a message targets the same image view, so when several images
                    // load, the one that finishes last is shown.
                    for (int i = 0; i < imgCnt; i++) {

                        try {
                            final String fNMBr = fileArray.getJSONObject(i).getString("nmbr");
                            final String iURl = "https://chat-service.example" + fileArray.getJSONObject(i).getString("url");
                            // Documents show the PDF icon right away and are never downloaded.
                            if (fileArray.getJSONObject(i).getString("type").equals("document")) {
                                pb.setVisibility(View.GONE);
                                iView.setVisibility(View.VISIBLE);
                                iView.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.pdf));
                            } else {
                                // Images whose number is not among the cached base names are
                                // downloaded; cached ones are loaded from disk, and an empty cache
                                // always leads to a download.
                                if (cachedFiles.length > 0) {
                                    for (File dF : cachedFiles) {
                                        String fName = dF.getName().split("\\.")[0];
                                        if (!cachedNames.contains(fName)) {
                                            cachedNames.add(fName);
                                        }
                                    }
                                    if (!cachedNames.contains(fNMBr)) {
                                        downloadImage(pb, iView, iURl, fNMBr);
                                    } else {
                                        for (File dF : cachedFiles) {
                                            final String fName = dF.getName().split("\\.")[0];
                                            if (fName.equals(fNMBr)) {

                                                bitmapToImageView(pb, iView, fNMBr);
                                            }
                                        }
                                    }
                                } else {

                                    downloadImage(pb, iView, iURl, fNMBr);
                                }
                            }
                        } catch (final JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // A pending attachment preview goes to whichever row is inflated next and is then
                // cleared, so one preview appears on one row only.
                if (photoBitmap != null) {
                    holder.imView_user.setVisibility(View.VISIBLE);
                    holder.imView_user.setImageBitmap(photoBitmap);
                    photoBitmap = null;

                }

                // The date part, expected as yyyy-MM-dd, is reformatted by DateUtils into a locale
                // date with the year; if parsing fails the raw date text stays.
                String time_info = chatListData.get(position).GetTime().split(" ")[0];
                String sendStatus = chatListData.get(position).GetSendStatus();


                SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date t = ft.parse(time_info);

                    Calendar cld = Calendar.getInstance();
                    cld.setTime(t);

                    time_info = DateUtils.formatDateTime(getContext(), cld.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);


                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Own messages use the user bubble with header "Вы"; the sent-status layout is
                // hidden for "not_sended", shown for any other non-empty status, and left as
                // inflated when the status is null or empty.
                if (sender.equals("Вы")) {
                    holder.userHeader.setText(sender);
                    holder.userText.setText(chatListData.get(position).GetTxt());
                    holder.user.setVisibility(View.VISIBLE);
                    holder.disp.setVisibility(View.GONE);
                    holder.chatDateTvUser.setText(time_info + " " + time);
                    if (sendStatus != null && !sendStatus.isEmpty()) {
                        if (sendStatus.equals("not_sended")) {
                            holder.statusSending.setVisibility(View.GONE);
                        } else {
                            holder.statusSending.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // Other senders' messages use the other bubble, headed "От " plus the sender's
                    // role, followed by the sender's name.
                    holder.dispHeaderRole.setText("От " + chatListData.get(position).GetFromRole());
                    holder.dispHeaderName.setText(chatListData.get(position).GetFromUser());
                    holder.dispText.setText(chatListData.get(position).GetTxt());
                    holder.user.setVisibility(View.GONE);
                    holder.disp.setVisibility(View.VISIBLE);
                    holder.chatDateTV.setText(time_info + " " + time);
                }
            } else {
                view = myViews.get(position);
                final ViewHolder holder = (ViewHolder) view.getTag();
            }

            return view;
        }

        // ViewHolder, cache all views so we don't need inflate it once again
        private class ViewHolder {
            final TextView dispHeaderRole;
            final TextView dispHeaderName;
            final TextView dispText;
            final TextView userHeader;
            final TextView userText;
            LinearLayout user;
            LinearLayout disp;
            ImageView imView_user;
            ImageView imView_disp;
            ProgressBar pbu;
            ProgressBar pbd;
            final TextView chatDateTV;
            final TextView chatDateTvUser;
            LinearLayout statusSending;

            /**
             * Looks up the views of both bubbles once per inflated row, since getView shows one
             * bubble and hides the other.
             */
            ViewHolder(View view) {
                dispHeaderRole = view.findViewById(R.id.dispatcher_header_role);
                dispHeaderName = view.findViewById(R.id.dispatcher_header_name);
                dispText = view.findViewById(R.id.dispatcher_text);
                userHeader = view.findViewById(R.id.user_header);
                userText = view.findViewById(R.id.user_text);
                user = view.findViewById(R.id.user_chat_linear_layout);
                disp = view.findViewById(R.id.dispatcher_chat_linear_layout);
                imView_user = view.findViewById(R.id.imView_user);
                imView_disp = view.findViewById(R.id.imView_disp);
                pbu = view.findViewById(R.id.chat_img_loading_user);
                pbd = view.findViewById(R.id.chat_img_loading_disp);
                chatDateTV = view.findViewById(R.id.chat_date_tv);
                chatDateTvUser = view.findViewById(R.id.chat_date_tv_user);
                statusSending = view.findViewById(R.id.send_status_layout);
            }
        }
        /**
         * Click handler that remembers a row position; on a click it asks AppUtils to process the
         * queue for the current role, but only when the saves directory holds at least one file
         * and the role is known.
         */
        private class OnClickList implements View.OnClickListener {
            private int position;

            private OnClickList(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View view) {
                File mediaStorageDir = new File(AppUtils.getSavesDirectory(getContext()));
                if (mediaStorageDir.listFiles().length != 0) {
                    if (uRole != null && !uRole.isEmpty()) {
                        AppUtils.getLoopMessage(uRole);
                    }
                }
            }
        }
    }

}
