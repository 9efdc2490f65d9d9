/*
 * Drives adding an image to a past order across several screens. Setup taps the history row,
 * accepts the dialog and launches FirmaActivity from the intent the app asked for. It then
 * launches CameraActivity from FirmaActivity's next started activity, and CameraActivity asks the
 * gallery with ACTION_PICK. answer returns the gallery result to CameraActivity and then forwards
 * CameraActivity's own result to FirmaActivity, so the two steps must run in that order.
 * firmaService finds the upload service among the started services, and the upload test runs that
 * service by hand and reads the backend's entregas.
 */
package ar.com.solbedor.partner.controllers.history;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.widget.ListView;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.api.PartnerManager;
import ar.com.solbedor.partner.controllers.main.DrawerJobsTest;
import ar.com.solbedor.partner.controllers.main.MainActivity;
import ar.com.solbedor.partner.controllers.pedido.AceptacionActivity;
import ar.com.solbedor.partner.controllers.pedido.CameraActivity;
import ar.com.solbedor.partner.controllers.pedido.FirmaActivity;
import ar.com.solbedor.partner.services.FirmaService;

import host.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** Adding an image to a past order: the row, FirmaActivity in history mode, CameraActivity's gallery pick, the upload. */
@RunWith(RobolectricTestRunner.class)
public class OrderAdapterTest {
    private JSONObject state;
    private MainActivity main;
    private FirmaActivity firma;
    /**
     * Kept because receiveResult must be given the exact intent that was started.
     */
    private Intent toCamera;
    private CameraActivity camera;
    private Intent toGallery;

    @Before
    public void pickFromAPastOrder() {
        state = Host.start().state();
        main = DrawerJobsTest.main("juan@example.com", "clave123");
        DrawerJobsTest.pick(main, R.id.nav_historial);
        // The seeded state has one past order, so the list must show exactly one row before it is
        // tapped.
        assertTrue(Host.waitFor(() -> ((ListView) main.findViewById(R.id.order_list)).getChildCount() == 1, 10000));
        ((ListView) main.findViewById(R.id.order_list)).getChildAt(0).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quiere agregar una imagen a este pedido?", DrawerJobsTest.message(ask));
        DrawerJobsTest.click(ask, BUTTON_POSITIVE);
        // asked drains the started activities and returns FirmaActivity's intent, which the launch
        // reuses.
        firma = Host.launch(FirmaActivity.class, DrawerJobsTest.asked(FirmaActivity.class));
        toCamera = shadowOf(firma).getNextStartedActivity();
        camera = Host.launch(CameraActivity.class, toCamera);
        toGallery = shadowOf(camera).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, toGallery.getAction());
    }

    /** The gallery answers CameraActivity, and CameraActivity answers FirmaActivity. */
    private void answer(int result, Intent data) {
        shadowOf(camera).receiveResult(toGallery, result, data);
        // FirmaActivity receives the result code and intent that CameraActivity set after it got
        // the gallery answer.
        shadowOf(firma).receiveResult(toCamera, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        // FirmaActivity finishes after either a picked image or a cancel.
        assertTrue(firma.isFinishing());
    }

    private Intent firmaService() {
        // Pops started services until one targets FirmaService and discards the others on the way,
        // so a second call only sees services started later. It returns null once the queue is
        // empty.
        for (Intent i; (i = shadowOf(Host.app()).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && FirmaService.class.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void uploadsThePickedImageForThatOrder() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encodes an 8x8 PNG in memory, so the content resolver has real image bytes to hand back.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri image = Uri.parse("content://media/external/images/media/7");
        // Registers the bytes under the picked URI, so the app can read the image when it opens
        // that URI.
        shadowOf(main.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));
        answer(RESULT_OK, new Intent().setData(image));
        // The test starts FirmaService itself by building it from the captured intent and calling
        // startCommand with flags 0 and start id 1.
        Robolectric.buildService(FirmaService.class, firmaService()).create().startCommand(0, 1);
        // The backend only adds an entregas array once an upload reaches it.
        assertTrue(Host.waitFor(() -> state.optJSONArray("entregas") != null, 10000));
        JSONObject upload = state.getJSONArray("entregas").getJSONObject(0);
        assertEquals("PICTURE", upload.getString("tipo"));
        assertEquals("o-4002", upload.getString("pedido"));
        assertEquals("d-7", upload.getString("destino"));

        // the past order is no longer taken for the active one: the next offer still opens
        Location fix = new Location("gps");
        fix.setLatitude(-34.60);
        fix.setLongitude(-58.38);
        // A location update is what leads the app to ask for the offer screen; the next line shows
        // it still does after the upload.
        PartnerManager.getInstance(main).updateLocation(fix);
        assertTrue(DrawerJobsTest.asked(AceptacionActivity.class) != null);
    }

    @Test
    public void backingOutOfTheGalleryUploadsNothing() {
        answer(RESULT_CANCELED, null);
        // A cancelled pick starts no upload service.
        assertNull(firmaService());
        // The active order keeps an empty id, so the past order was not taken as the active one.
        assertEquals("", PartnerManager.getInstance(main).activeOrder.id);
    }
}
