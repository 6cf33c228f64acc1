/*
 * Lets a customer download an invoice PDF, open it in an external viewer, and send proof of
 * payment as either a picked PDF or a photo. The fragment arguments give the invoice id, order
 * number, folder and file name, and onCreateView uses them to decide which of the download and
 * open buttons starts greyed out. The download runs on a Needle background thread, asks the server
 * for a link, saves the file and then swaps the two buttons' states. Payment proofs are not
 * uploaded here: onActivityResult writes a record string and a sending-counter JSON through
 * AppUtils under an order-number-plus-timestamp name, then calls
 * AppUtils.getLoopMessage("/customer"). The useOptimalCam flag, read in onResume, decides both how
 * pickImage takes the photo and which branch of onActivityResult reads the result.
 */
package com.jalnoMex.ui.activities.user;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.jalnoMex.R;
import com.jalnoMex.TrashApp;
import com.jalnoMex.ui.activities.CameraActivity;
import com.jalnoMex.utils.AppUtils;
import com.jalnoMex.utils.ChooserFilePath;
import com.jalnoMex.utils.ImageUtils;
import com.jalnoMex.utils.LogsSender;
import com.jalnoMex.utils.TinyDB;
import com.jalnoMex.utils.internet.FileDownloadHelper;
import com.jalnoMex.utils.internet.NetRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import needle.Needle;
import needle.UiRelatedTask;

import org.json.JSONException;
import org.json.JSONObject;

public class InvoicePay extends Fragment implements View.OnClickListener {
    /**
     * Request code for the PDF picker; onActivityResult matches it before reading the picked uri.
     */
    private int PICK_PDF_REQUEST = 9876;
    /**
     * Request code shared by both photo paths, CameraActivity and the system camera.
     */
    private int CHOOSER_INTENT_PICTURE_REQUEST = 5432;
    private TinyDB tinyDB;
    /**
     * Read on every resume with a default of true; onActivityResult branches on its current value,
     * so it also decides how a returned photo is located.
     */
    private boolean useOptimalCam;
    private String confimPDFPath;
    /**
     * The four string fields below come from the fragment arguments and stay null if the arguments
     * bundle is missing.
     */
    private String invID;
    private String filePath;
    private String fileName;
    private String oNmbr;
    private Button downloadInvoice;
    private Button openInvois;
    private Button confirmPayFile;
    private Button confirmPayPhoto;
    /**
     * Swapped in as button backgrounds to show which button is active.
     */
    private Drawable activ;
    private Drawable inActiv;
    /**
     * Content uri the system camera writes to; the system-camera result branch only handles a
     * photo while it is non-null.
     */
    private Uri mPickedPhotoForUri;
    /**
     * Timestamp base name without ".jpg"; the system-camera path rebuilds the file location from
     * it, while the CameraActivity path overwrites it from the result extras.
     */
    private String photoName;
    /**
     * Uri of the invoice file, built once in onCreateView; the viewer intent always uses it.
     */
    private Uri uriDf;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.invoice_pay, container, false);

        downloadInvoice = view.findViewById(R.id.downloadInvoice);
        openInvois = view.findViewById(R.id.openInvois);
        confirmPayFile = view.findViewById(R.id.confirmPayFile);
        confirmPayPhoto = view.findViewById(R.id.confirmPayPhoto);

        downloadInvoice.setOnClickListener(this);
        openInvois.setOnClickListener(this);
        confirmPayFile.setOnClickListener(this);
        confirmPayPhoto.setOnClickListener(this);

        activ = ContextCompat.getDrawable(getActivity(), R.drawable.roundedbutton);
        inActiv = ContextCompat.getDrawable(getActivity(), R.drawable.roundedbutton_inactive);

        // A missing arguments bundle throws NullPointerException here, which is only printed, so
        // both buttons stay active and the fields stay null.
        try {
            fileName = getArguments().getString("fileName");
            filePath = getArguments().getString("folder");
            invID = getArguments().getString("id");
            oNmbr = getArguments().getString("o_nmbr");

            // The authority must match a FileProvider declared by the app, or getUriForFile
            // throws.
            uriDf = FileProvider.getUriForFile(getContext(),
                            "com.jalnoMex.provider",
                    new File(filePath + File.separator + fileName));
            boolean fileExisted = new File(filePath + File.separator + fileName).exists();

            // Exactly one button is greyed out: an existing file disables download, a missing one
            // disables open. Both setClickable and the background change are needed because the
            // background alone does not block clicks.
            if (fileExisted) {
                downloadInvoice.setClickable(false);
                downloadInvoice.setBackground(inActiv);
            } else {
                openInvois.setClickable(false);
                openInvois.setBackground(inActiv);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Created before onResume runs, which reads useOptimalCam from it.
        tinyDB = new TinyDB(getContext());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        useOptimalCam = tinyDB.getBoolean("useOptimalCam", true);
    }


    /**
     * Starts a photo capture for the payment proof; the result always comes back to
     * onActivityResult under CHOOSER_INTENT_PICTURE_REQUEST. With useOptimalCam set,
     * CameraActivity is given the header text and reports the saved path itself; otherwise the
     * system camera writes to a file this fragment chooses.
     */
    private void pickImage(String headerText) {
        if(useOptimalCam) {
            Intent intent = new Intent(getContext(), CameraActivity.class);
            intent.putExtra("headerText", headerText);
            startActivityForResult(intent, CHOOSER_INTENT_PICTURE_REQUEST);
        } else {
            // Cleared first so that a uri left from an earlier capture can never be matched with a
            // new result.
            mPickedPhotoForUri = null;
            // Determine Uri of camera image to save.
            final List<Intent> cameraIntents = new ArrayList<>();
            final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The timestamp name is kept in photoName so that onActivityResult and
            // resaveBitmapFromFilePath can rebuild the same file in the same PhotoVtor folder.
            photoName = AppUtils.currentDateTimeForName();
            mPickedPhotoForUri = FileProvider.getUriForFile(getContext(),
                    getContext().getApplicationContext()
                            .getPackageName() + ".provider", getPhotoFileUri(photoName + ".jpg", getContext()));

            // With EXTRA_OUTPUT the camera stores the full image at the uri instead of returning a
            // small bitmap in the result.
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPickedPhotoForUri);
            // Asks for the opposite sensor orientation to the one the activity requests: a
            // portrait-locked activity asks for landscape, anything else for portrait.
            if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                captureIntent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else captureIntent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            cameraIntents.add(captureIntent);

            // The capture intent is launched directly, so no app chooser is shown.
            Intent chooserIntent = captureIntent;


            startActivityForResult(chooserIntent, CHOOSER_INTENT_PICTURE_REQUEST);
        }
    }

    /**
     * Both halves treat a PDF the same way; they differ only in how a photo result is found. Each
     * accepted proof produces a record string "path@name~json" and a counter JSON with cnt 0, both
     * saved under recordName. For example, order "123" and a picked "/d/act.pdf" give the name
     * "123_<timestamp>" and the record "/d/act.pdf@act~{...}".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (useOptimalCam) {
            if (resultCode == Activity.RESULT_OK) {
                // Both data and its uri are checked because a picker may return OK without a uri.
                if (requestCode == PICK_PDF_REQUEST && data != null && data.getData() != null) {
                    // ChooserFilePath maps the content uri to a filesystem path; the exists check
                    // below decides whether the proof is recorded at all.
                    confimPDFPath = ChooserFilePath.getPath(getContext(), data.getData());
                    Log.d("filePathPdf", confimPDFPath);
                    File file = new File(confimPDFPath);
                    if (file.exists()) {
                        Log.d("filePathPdf", "yes file created");
                        // The order number prefix ties the record to this invoice, and the
                        // timestamp keeps repeated proofs for the same order from sharing a name.
                        String recordName = oNmbr + "_" + AppUtils.currentDateTimeForName();
                        // The text after "@" is the file name cut at the first ".p", e.g.
                        // "act.pdf" gives "act".
                        AppUtils.saveToSeparateFile(TrashApp.getInstance().getApplicationContext(),
                                file.getPath() + "@" + file.getName().split("\\.p")[0] + "~" + makeJSON("0").toString(), recordName);
                        try {
                            JSONObject sendingCnt = new JSONObject();
                            sendingCnt.put("name", recordName);
                            // event_uuid is the string "null", not a JSON null.
                            sendingCnt.put("event_uuid", "null");
                            sendingCnt.put("cnt", 0);
                            sendingCnt.put("last_sending_time", AppUtils.currentDateTime());
                            AppUtils.saveSendingCntToFiles(TrashApp.getInstance().getApplicationContext(), sendingCnt.toString(),
                                    recordName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Called only after both the record and its counter have been written.
                        AppUtils.getLoopMessage("/customer");
                        // Shown right after the local save; no server reply is awaited in this
                        // method.
                        AppUtils.displayErrorAlert("Подтверждение платежа получено сервером", getContext());
                    } else {
                        AppUtils.displayErrorAlert("Не удалось получить доступ к файлу",
                                getContext());
                        Log.d("filePathPdf", "wtf");
                    }
                } else if (requestCode == CHOOSER_INTENT_PICTURE_REQUEST) {
                    photoName = data.getStringExtra("fileName");
                    // This local filePath shadows the field of the same name, so the invoice
                    // folder is left unchanged.
                    String filePath = data.getStringExtra("filePath");
                    String recordName = oNmbr + "_" + AppUtils.currentDateTimeForName();

                    AppUtils.saveToSeparateFile(TrashApp.getInstance().getApplicationContext(),
                            filePath + "@" + photoName + "~" + makeJSON("1").toString(), recordName);
                    try {
                        JSONObject sendingCnt = new JSONObject();
                        sendingCnt.put("name", recordName);
                        sendingCnt.put("event_uuid", "null");
                        sendingCnt.put("cnt", 0);
                        sendingCnt.put("last_sending_time", AppUtils.currentDateTime());
                        AppUtils.saveSendingCntToFiles(TrashApp.getInstance().getApplicationContext(), sendingCnt.toString(),
                                recordName);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    AppUtils.getLoopMessage("/customer");
                    AppUtils.displayErrorAlert("Подтверждение платежа получено сервером", getContext());
                }
            }
        } else {
            // System camera path; the PDF handling below repeats the branch above.
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == PICK_PDF_REQUEST && data != null && data.getData() != null) {
                    confimPDFPath = ChooserFilePath.getPath(getContext(), data.getData());
                    Log.d("filePathPdf", confimPDFPath);
                    File file = new File(confimPDFPath);
                    if (file.exists()) {
                        Log.d("filePathPdf", "yes file created");
                        String recordName = oNmbr + "_" + AppUtils.currentDateTimeForName();
                        AppUtils.saveToSeparateFile(TrashApp.getInstance().getApplicationContext(),
                                file.getPath() + "@" + file.getName().split("\\.p")[0] + "~" + makeJSON("0").toString(), recordName);
                        try {
                            JSONObject sendingCnt = new JSONObject();
                            sendingCnt.put("name", recordName);
                            sendingCnt.put("event_uuid", "null");
                            sendingCnt.put("cnt", 0);
                            sendingCnt.put("last_sending_time", AppUtils.currentDateTime());
                            AppUtils.saveSendingCntToFiles(TrashApp.getInstance().getApplicationContext(), sendingCnt.toString(),
                                    recordName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        AppUtils.getLoopMessage("/customer");
                        AppUtils.displayErrorAlert("Подтверждение платежа получено сервером", getContext());
                    } else {
                        AppUtils.displayErrorAlert("Не удалось получить доступ к файлу",
                                getContext());
                        Log.d("filePathPdf", "wtf");
                    }
                } else if (requestCode == CHOOSER_INTENT_PICTURE_REQUEST && mPickedPhotoForUri != null) {
                    // The system camera returns no path, so the file is rebuilt from photoName in
                    // the same folder pickImage used.
                    final File imageFile = getPhotoFileUri(photoName + ".jpg", TrashApp.getInstance().getApplicationContext());
                    String filePath;
                    filePath = imageFile.getPath();
                    // Rewrites the photo upright and recompressed before its path is recorded.
                    resaveBitmapFromFilePath(filePath);
                    String recordName = oNmbr + "_" + AppUtils.currentDateTimeForName();

                    AppUtils.saveToSeparateFile(TrashApp.getInstance().getApplicationContext(),
                            filePath + "@" + photoName + "~" + makeJSON("1").toString(), recordName);
                    try {
                        JSONObject sendingCnt = new JSONObject();
                        sendingCnt.put("name", recordName);
                        sendingCnt.put("event_uuid", "null");
                        sendingCnt.put("cnt", 0);
                        sendingCnt.put("last_sending_time", AppUtils.currentDateTime());
                        AppUtils.saveSendingCntToFiles(TrashApp.getInstance().getApplicationContext(), sendingCnt.toString(),
                                recordName);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    AppUtils.getLoopMessage("/customer");
                    AppUtils.displayErrorAlert("Подтверждение платежа получено сервером", getContext());
                }
            } else {
                // The parent handler is reached only for non-OK results, and only when
                // useOptimalCam is false.
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Reads the EXIF orientation of the photo named by photoName, rotates the decoded bitmap by
     * 90, 180 or 270 degrees to match, and writes it back over the same file as JPEG at quality
     * 50. Flipped and other unknown orientations fall to the default case and are rewritten
     * without rotation. Bitmap.compress writes no EXIF data, so viewers will not rotate the
     * now-upright pixels again. Failures are only logged and reported through LogsSender, leaving
     * the original file in place.
     */
    private void resaveBitmapFromFilePath(String filePath) {
        try {
            File file = getPhotoFileUri(photoName + ".jpg", getContext());
            ExifInterface ei = new ExifInterface(file.getAbsolutePath());
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            Log.d("rotation", String.valueOf(orientation));
            Bitmap rotatedBitmap = null;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotatedBitmap = ImageUtils.rotate(BitmapFactory.decodeFile(file.getAbsolutePath()), 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotatedBitmap = ImageUtils.rotate(BitmapFactory.decodeFile(file.getAbsolutePath()), 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotatedBitmap = ImageUtils.rotate(BitmapFactory.decodeFile(file.getAbsolutePath()), 270);
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    rotatedBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            }

            File photo = new File(file.getAbsolutePath());
            FileOutputStream out = new FileOutputStream(photo);
            // If decoding failed, rotatedBitmap is null here and the NullPointerException is
            // caught below.
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
            out.close();
            // Recycled right after writing to free the full-size pixel buffer.
            rotatedBitmap.recycle();

        } catch (NullPointerException | FileNotFoundException e) {
            Log.d("MYDEBUG", "File not found: " + e.getMessage());
            LogsSender.sendLogs();
        } catch (IOException e) {
            Log.d("MYDEBUG", "Error accessing file: " + e.getMessage());
            LogsSender.sendLogs();
        }
    }

    /**
     * Builds a PDF view intent for uriDf wrapped in a chooser; callers catch
     * ActivityNotFoundException when no viewer is installed.
     */
    private Intent getTntentForChooser(File file) {
        Intent intent2 = new Intent(Intent.ACTION_VIEW);
        intent2.setDataAndType(uriDf, "application/pdf");
        // The read grant lets the viewer app open the FileProvider uri, which it could not reach
        // otherwise.
        intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return Intent.createChooser(intent2, "Открыть файл");
    }

    private void downloadPdf(String id, final String fileToSave) {
        // Not cancelable, so the user cannot dismiss it while the download runs.
        final ProgressDialog pd = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        final String url = "https://chistograd.example/api/customer?controller=account&task=get_invoice_pdf&t_invoice=" + id;
        pd.setTitle("Скачивание");
        pd.setMessage("Идет скачивание счета");
        pd.setCancelable(false);
        pd.show();

        // doWork runs on a background thread; thenDoUiRelatedWork then runs on the UI thread with
        // its return value.
        Needle.onBackgroundThread().withTaskType("pay-processing").execute(new UiRelatedTask<String>() {
            @Override
            protected String doWork() {
                // Stays empty on any failure before the name is taken, and thenDoUiRelatedWork
                // treats empty as failure.
                String fileName = "";

                try {
                    // The server answers with JSON whose data object holds the real download link
                    // under "url".
                    String downloadLink = NetRequest.SendRequest(url, "", "").getData().getString("url");
                    // The saved name is everything after the last slash, e.g. a link ending in
                    // "/files/inv_12.pdf" gives "inv_12.pdf".
                    fileName = downloadLink.substring(downloadLink.lastIndexOf("/") + 1,
                            downloadLink.length());
                    FileDownloadHelper.downloadFile(downloadLink, fileToSave, "", "");
                } catch (IOException | JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
                return fileName;
            }

            @Override
            protected void thenDoUiRelatedWork(String fileName) {
                final String path = fileToSave + File.separator + fileName;
                final File file = new File(path);
                pd.dismiss();
                // The empty-name check matters because an empty name makes the path the folder
                // itself, which exists.
                if (file.exists() && !fileName.isEmpty()) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());

                    alertDialog.setTitle("Скачивание")
                            .setMessage("Скачивание счета успешно завершено.\nФайл сохранен в папке Загрузки ")
                            .setCancelable(true)
                            .setPositiveButton("Открыть", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        startActivity(getTntentForChooser(file));
                                    } catch (ActivityNotFoundException e) {
                                        Toast.makeText(getContext(), "Установите приложение для чтения pdf файлв", Toast.LENGTH_LONG).show();
                                    }
                                    dialog.cancel();
                                }
                            })
                            .setNeutralButton("Выход", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    alertDialog.create();
                    alertDialog.show();
                    // Mirrors the onCreateView state for an existing file: download off, open on.
                    downloadInvoice.setClickable(false);
                    downloadInvoice.setBackground(inActiv);
                    openInvois.setClickable(true);
                    openInvois.setBackground(activ);
                } else {
                    Toast.makeText(getContext(), "Не удалось получить доступ к файлу", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Download first needs storage permission; if it is missing, the request is launched and the
     * download resumes from the permission callback instead of here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.downloadInvoice:
                if (!isStoragePermissionGranted()) return;
                downloadPdf(invID, filePath);
                break;
            case R.id.openInvois:
                // Checked again at click time because the file may have been deleted since the
                // view was created.
                final File file = new File(filePath + File.separator + fileName);
                if (file.exists()) {
                    try {
                        startActivity(getTntentForChooser(file));

                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getContext(), "Установите приложение для чтения pdf файлв", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getContext(), "Не удалось получить доступ к файлу", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.confirmPayFile:
                String[] mimeTypes = new String[]{"application/pdf"};
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // The broad type together with EXTRA_MIME_TYPES limits the picker to PDFs;
                // CATEGORY_OPENABLE asks for uris that can be opened as streams.
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                startActivityForResult(intent, PICK_PDF_REQUEST);
                break;
            case R.id.confirmPayPhoto:
                pickImage("Подтверждение оплаты");
                break;
        }
    }

    /**
     * Despite the name, returns a File, not a uri: the given name inside the PhotoVtor folder
     * under the app-specific DCIM directory. A failed folder creation is only logged, and the File
     * is returned anyway.
     */
    public File getPhotoFileUri(String fileName, Context context) {
        final File mediaStorageDir = new File(
                context.getExternalFilesDir(Environment.DIRECTORY_DCIM), "PhotoVtor");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Log.d("PhotoVtor", "failed to create directory");
        }

        final File file =
                new File(mediaStorageDir.getPath() + File.separator + fileName);
        return file;
    }


    /**
     * Builds the request payload stored after "~" in each proof record, e.g. order "123" with "1"
     * gives
     * {"controller":"account","task":"attach_pay_affirm_file","o_nmbr":"123","delSendedFile":"1"}.
     * On an exception the partly filled object is still returned.
     */
    private JSONObject makeJSON(String delSendedFile) {
        final JSONObject subJson = new JSONObject();
        try {
            subJson.put("controller", "account");
            subJson.put("task", "attach_pay_affirm_file");
            subJson.put("o_nmbr", oNmbr);
            subJson.put("delSendedFile", delSendedFile);

        } catch (JSONException | NullPointerException e) {
            Log.e("JSONException", e.getMessage());
        }
        return subJson;
    }


    /**
     * Returns true when writing to storage is allowed. Otherwise it launches the permission
     * request and returns false, so the caller must stop and let the launcher callback continue.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("Permission", "Permission is granted");
                return true;
            } else {
                requestPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                Log.v("Permission", "Permission is revoked");
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("Permission", "Permission is granted");
            return true;
        }
    }

    /**
     * Registered in a field initializer, so registration happens while the fragment is
     * constructed, before it is started, as androidx requires. A grant starts the same download
     * the click would have started.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (isGranted) {
            downloadPdf(invID, filePath);
        } else {
            AppUtils.displayErrorAlert("Разрешение на сохранение файла не получено", getContext());
        }
    });
}
