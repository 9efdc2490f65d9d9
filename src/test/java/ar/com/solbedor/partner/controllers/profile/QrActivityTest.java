/*
 * Logs a partner in on the test host, opens QrActivity and checks that the image it shows is a QR
 * code decoding to the partner's code. The bitmap is read back pixel by pixel and decoded with
 * ZXing, so the test checks that the image scans rather than comparing pixels.
 */
package ar.com.solbedor.partner.controllers.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import ar.com.solbedor.partner.R;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QrActivityTest {

    @Test
    public void showsPartnerCodeAsQr() throws Exception {
        Host.start();
        assertNull(Host.login("juan@example.com", "clave123"));
        QrActivity a = Host.launch(QrActivity.class, new Intent(Host.app(), QrActivity.class));
        Bitmap bmp = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.qr_image)).getDrawable()).getBitmap();
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        // HybridBinarizer turns the ARGB pixels into black and white for QRCodeReader, and decode
        // throws when it finds no code, which fails the test.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
        assertEquals("JUAN42", new QRCodeReader().decode(image).getText());
    }
}
