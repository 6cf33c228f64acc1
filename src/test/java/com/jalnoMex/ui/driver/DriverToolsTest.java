/*
 * Checks the rest of the driver's menu: the map, the photo upload, the GPS test screen and the
 * push token. Each test starts from DriverDayTest.driverHome and reaches its screen through shadow
 * menu clicks. The photo test sets a last known GPS position, answers the camera intent itself by
 * writing a JPEG to the file the intent names, and reads the upload back from Store.events. The
 * GPS test drives testGPS through its own controller, so it can pause, stop and destroy the screen
 * and then check that no location listener remains.
 */
package com.jalnoMex.ui.driver;

import static com.jalnoMex.ui.driver.DriverDayTest.driverHome;
import static com.jalnoMex.ui.driver.DriverDayTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;

import com.jalnoMex.AppTestCase;
import com.jalnoMex.R;
import com.jalnoMex.constants.AddressAPI;
import com.jalnoMex.ui.activities.driver.DriverActivity;
import com.jalnoMex.ui.activities.driver.DriverMapsActivity;
import com.jalnoMex.ui.activities.driver.ImageFragment;
import com.jalnoMex.ui.activities.driver.testGPS;
import com.jalnoMex.utils.AppUtils;
import com.jalnoMex.utils.MainSendTokenRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import stub.Store;

/** Jobs 12 to 15: the driver's map, photo upload, GPS test screen and push token. */
public class DriverToolsTest extends AppTestCase {

    @Test
    public void mapOpensFromTheDriversMenu() {
        DriverActivity home = driverHome();
        shadowOf(home).clickMenuItem(R.id.menu_map);
        waitFor(() -> shown(home) instanceof DriverMapsActivity);
        // The map view is found only once the map fragment's view has been built.
        assertNotNull(home.findViewById(R.id.mapView));
    }

    @Test
    public void photoWithCoordinatesIsUploaded() throws Exception {
        DriverActivity home = driverHome();
        Location last = new Location(LocationManager.GPS_PROVIDER);
        last.setLatitude(55.75);
        last.setLongitude(37.61);
        // The photo screen is expected to show latitude 55.75 from this last known fix, since no
        // live fix is pushed in this test.
        shadowOf(home.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
        shadowOf(home).clickMenuItem(R.id.menu_photo);
        waitFor(() -> shown(home) instanceof ImageFragment);
        // Sending before any photo is taken fails with a message and leaves the photo screen, so
        // the test opens it again.
        click(home, R.id.send_file_button);
        assertEquals("Отправка не удалось", dialogMessage());
        waitFor(() -> !(shown(home) instanceof ImageFragment));
        shadowOf(home).clickMenuItem(R.id.menu_photo);
        waitFor(() -> shown(home) instanceof ImageFragment);

        click(home, R.id.fab);
        Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The capture intent names an output file in EXTRA_OUTPUT. The test writes a 64 by 48 JPEG
        // there, as a camera app would.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // the camera answers with a thumbnail as well as the photo
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888)));
        assertEquals("Широта: 55.75", text(home, R.id.latitudeGPS));

        click(home, R.id.send_file_button);
        assertEquals("Отправка успешно завершена", dialogMessage());
        // The upload is sent in the background. The first stored event must carry the latitude,
        // the file's name and non-empty bytes, and an event time.
        waitFor(() -> !Store.events.isEmpty());
        Store.Event upload = Store.events.values().iterator().next();
        assertEquals("55.75", upload.params.get("latitude"));
        assertEquals(photo.getName(), upload.fileName);
        assertTrue(upload.file.length > 0);
        assertNotNull(upload.params.get("d_t_event"));
    }

    @Test
    public void gpsTestOpensFromTheDriversMenuAndShowsEachSourcesCoordinatesTwice() {
        DriverActivity home = driverHome();
        shadowOf(home).clickMenuItem(R.id.menu_gps_test);
        // The menu item starts testGPS as a separate activity. Its intent is replayed into a
        // controller so the test can drive the screen's lifecycle.
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(testGPS.class.getName(), opened.getComponent().getClassName());
        ActivityController<testGPS> gps = Robolectric.buildActivity(testGPS.class, opened).setup();
        testGPS screen = gps.get();
        // the device's player refuses a call in a wrong state
        shadowOf((MediaPlayer) ReflectionHelpers.getField(screen, "mPlayer")).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Two rounds with different latitudes show that each new fix replaces the last in both
        // latitude views.
        for (double latitude : new double[]{55.75, 55.76}) {
            click(screen, R.id.btnGPSLoc);
            click(screen, R.id.GPSLoc);
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(latitude);
            location.setLongitude(37.61);
            // Each poll pushes the fix again, and the wait ends once both views show it. For
            // example, 55.75 must appear as the text 55.75 from String.valueOf.
            waitFor(() -> {
                shadowOf(screen.getSystemService(LocationManager.class)).simulateLocation(location);
                return text(screen, R.id.txtViewLatGPS).equals(String.valueOf(latitude)) && text(screen, R.id.LatGPS).equals(String.valueOf(latitude));
            });
            assertEquals("37.61", text(screen, R.id.LonGPS));
            // the fix's sound plays to its end
            pause(300);
        }
        // closed while it waits for a fix, the screen stops listening
        click(screen, R.id.btnGPSLoc);
        gps.pause().stop().destroy();
        // The 1.5 s pause lets any delayed teardown run before the listener list is checked.
        pause(1500);
        assertTrue(shadowOf(screen.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void pushTokenReachesTheServer() throws Exception {
        driverHome();
        // get blocks until the task finishes, so the server already holds the token. Its list then
        // has token-1 as the only push token of 50505.
        new MainSendTokenRequest().execute(AddressAPI.SendTokenDevice("token-1", AppUtils.getUserAgent())).get();
        assertEquals("[token-1]", Store.accounts.get("50505").pushTokens.toString());
    }
}
