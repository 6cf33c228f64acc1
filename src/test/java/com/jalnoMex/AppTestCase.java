package com.jalnoMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.jalnoMex.ui.activities.CameraActivity;
import com.jalnoMex.utils.AccauntData;
import com.jalnoMex.utils.TrashPreference;
import com.jalnoMex.utils.internet.NetRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stub.Backend;
import stub.Store;

/** Runs the app in Robolectric against the stand-in backend (stubs/server), from seeded data. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    @Before
    public void resetBackend() {
        Store.reset();
        // each test is a new start of the app: its singletons hold no earlier test's state
        NetRequest.Session = null;
        TrashPreference.instance().setContext(RuntimeEnvironment.getApplication());
        // each test has its own folders: FileProvider must not keep the roots of an earlier test
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // the device plays the app's sounds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
    }

    /**
     * Lets the app's background work of this test end within it: work that ends later would
     * write into the next test's files.
     */
    @After
    public void settle() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> tasks.getActiveCount() == 0);
        pause(300);
    }

    /**
     * Runs the main looper, its clock keeping pace with real time as on a device, until the
     * condition holds; background tasks run meanwhile.
     */
    public static void waitFor(BooleanSupplier condition) {
        long start = System.currentTimeMillis(), last = start;
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (condition.getAsBoolean()) {
                return;
            }
            if (now - start > 20000) {
                // what every thread was doing, to tell a hang from a slow answer
                Thread.getAllStackTraces().forEach((thread, stack) -> {
                    System.out.println("THREAD " + thread.getName() + " " + thread.getState());
                    for (StackTraceElement frame : stack) {
                        System.out.println("    at " + frame);
                    }
                });
                assertTrue("timed out", false);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets the app work for a while, for background work the test can't see the end of. */
    public static void pause(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    /**
     * The home of a restarted app, with the account kept from a log in, on a device that lets the
     * app locate and film; once it shows, the home has logged in again.
     */
    public static <T extends Activity> T home(Class<T> type, String login, String password) {
        Application app = RuntimeEnvironment.getApplication();
        NetRequest.Session = null;
        AccauntData.saveAuthInfo(app, login, password);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        T home = start(type, null);
        waitFor(() -> login.equals(sessionLogin()));
        return home;
    }

    /** The account whose session the app holds, as the server knows it; null for none. */
    public static String sessionLogin() {
        return Store.sessions.get(String.valueOf(NetRequest.Session));
    }

    /** Answers the app's camera screen, the activity started last, with a photo of that name. */
    public static void answerCamera(Activity activity, String name) throws IOException {
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        File photo = new File(activity.getCacheDir(), name + ".jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("fileName", name).putExtra("filePath", photo.getPath()));
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The activity that the given one started, started in its turn. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", next != null);
        try {
            return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The code the stand-in backend last sent to the account's phone. */
    public static String smsCode(String login) {
        return Store.calls.values().stream().filter(c -> c.login.equals(login)).findFirst().get().code;
    }

    /** The last dialog showing, once one shows (progress dialogs aside). */
    public static Dialog dialog() {
        Dialog[] shown = new Dialog[1];
        waitFor(() -> {
            shown[0] = null;
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
                    shown[0] = dialog;
                }
            }
            return shown[0] != null;
        });
        return shown[0];
    }

    public static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The message of the last dialog showing; closes it. */
    public static String dialogMessage() {
        Dialog dialog = dialog();
        String message = message(dialog);
        dialog.dismiss();
        return message;
    }

    /** Presses a button (DialogInterface.BUTTON_...) of the dialog, as a user does. */
    public static void answer(Dialog dialog, int which) {
        (dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)).performClick();
        waitFor(() -> !dialog.isShowing());
    }
}
