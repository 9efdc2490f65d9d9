/*
 * Tests CameraActivity, which takes the "destinoId" and "isGallery" extras and starts either an
 * image capture or a gallery pick for a result. Whatever picture comes back is returned to its
 * caller as JPEG: raw bytes in PartnerManager.imageData and Base64 text in the "dni" extra,
 * together with the destination id. A cancelled pick finishes with RESULT_CANCELED, no result
 * intent and no image. takePhoto lets other screens' tests answer the capture with a fixed bitmap
 * and pass the result back to the screen that opened the camera.
 */
package ar.com.solbedor.partner.controllers.pedido;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import ar.com.solbedor.partner.api.PartnerManager;

import host.Host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    @Before
    public void setUp() {
        Host.start();
    }

    static Bitmap photo() {
        // A small solid blue 40 by 30 bitmap gives the screen a known picture to encode.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        return bitmap;
    }

    /** The device's camera answers the camera screen that caller opened, and its result goes back to caller. */
    public static void takePhoto(Activity caller) {
        CameraActivity camera = (CameraActivity) Host.next(10000);
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture result carries the bitmap under "data", the extra a camera fills for an
        // ACTION_IMAGE_CAPTURE without an output file.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo()));
        assertTrue(camera.isFinishing());
        // Passes the camera screen's result code and intent to the caller along with the intent
        // that launched the camera screen, so the caller's result handling runs as it would on a
        // device.
        shadowOf(caller).receiveResult(camera.getIntent(), shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    }

    private static CameraActivity open(boolean gallery) {
        Intent intent = new Intent(Host.app(), CameraActivity.class).putExtra("destinoId", "d-4").putExtra("isGallery", gallery);
        return Host.launch(CameraActivity.class, intent);
    }

    /** The picture went back as JPEG bytes in PartnerManager.imageData and as Base64 in "dni", with the destination id. */
    private static void assertJpegResult(CameraActivity camera) {
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Intent result = shadowOf(camera).getResultIntent();
        byte[] jpeg = Base64.decode(result.getStringExtra("dni"), Base64.DEFAULT);
        // 0xFF followed by 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertArrayEquals(jpeg, PartnerManager.getInstance(Host.app()).imageData);
        assertEquals("d-4", result.getStringExtra("destinoId"));
        // Resets the PartnerManager singleton's image so that the next case starts empty; the
        // cancel case checks for null.
        PartnerManager.getInstance(Host.app()).imageData = null;
    }

    @Test
    public void cameraOrGalleryPictureGoesBackAsJpegAndBackingOutCancels() {
        CameraActivity camera = open(false);
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo()));
        assertJpegResult(camera);

        CameraActivity gallery = open(true);
        Intent pick = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // The gallery result is a content URI, so PNG bytes are registered under it for the screen
        // to read through the ContentResolver; the JPEG check then shows the screen re-encodes PNG
        // input.
        Uri picture = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo().compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(Host.app().getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        assertJpegResult(gallery);

        CameraActivity backedOut = open(false);
        // Backing out of the capture answers with RESULT_CANCELED and no data.
        shadowOf(backedOut).receiveResult(shadowOf(backedOut).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(backedOut.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(backedOut).getResultCode());
        assertNull(shadowOf(backedOut).getResultIntent());
        assertNull(PartnerManager.getInstance(Host.app()).imageData);
    }
}
