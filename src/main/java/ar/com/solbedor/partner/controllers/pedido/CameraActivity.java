/*
 * Has no layout of its own: onCreate launches the camera or the gallery picker at once, and
 * onActivityResult turns what comes back into one JPEG byte array. That array is stored on the
 * shared PartnerManager instance and also returned Base64-encoded to the caller. Any failure to
 * get a bitmap ends the same way as a cancel. destinoId passes through unchanged so the caller can
 * match the image to its destination.
 */
package ar.com.solbedor.partner.controllers.pedido;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import ar.com.solbedor.partner.api.PartnerManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Takes a photo with the camera, or picks one from the gallery when "isGallery" is set. The image
 * goes back as JPEG bytes in PartnerManager.imageData and as Base64 in the "dni" extra, together
 * with the incoming "destinoId". Backing out returns RESULT_CANCELED without data.
 */
public class CameraActivity extends AppCompatActivity {
    /**
     * Tells onActivityResult which source answered; any code other than REQUEST_CAMERA is treated
     * as a gallery pick.
     */
    static final int REQUEST_CAMERA = 1;
    static final int REQUEST_GALLERY = 2;
    String destinoId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the saved-state check so a recreated activity still has the id when the
        // result arrives; a missing extra makes it null rather than "".
        destinoId = getIntent().getStringExtra("destinoId");

        // Recreated while the camera or gallery is open: the request is already running.
        if (savedInstanceState != null) {
            return;
        }

        if (getIntent().getBooleanExtra("isGallery", false)) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, REQUEST_GALLERY);
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(intent, REQUEST_CAMERA);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bitmap = null;
        // A cancelled or empty result leaves bitmap null and falls through to the RESULT_CANCELED
        // branch.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == REQUEST_CAMERA) {
                // Without EXTRA_OUTPUT the camera returns a thumbnail in "data".
                bitmap = data.getParcelableExtra("data");
            } else {
                try {
                    // data.getData() is the content URI of the picked image; a failure to open or
                    // decode it is only logged and leaves bitmap null.
                    InputStream stream = getContentResolver().openInputStream(data.getData());
                    bitmap = BitmapFactory.decodeStream(stream);
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (bitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG quality. The same buffer feeds both the shared field and
        // the extra, each through its own toByteArray copy.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        PartnerManager.getInstance(this).imageData = out.toByteArray();

        Intent result = new Intent();
        // Base64.DEFAULT wraps the output in lines, so the receiver must decode it with a decoder
        // that accepts line breaks.
        result.putExtra("dni", Base64.encodeToString(out.toByteArray(), Base64.DEFAULT));
        result.putExtra("destinoId", destinoId);
        setResult(RESULT_OK, result);
        finish();
    }
}
