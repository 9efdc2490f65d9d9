/*
 * Runs QrCodeScanner, hands its scanner view a QR result directly and checks that the activity
 * finishes with RESULT_OK and the scanned text in the "QRCODE" extra.
 */
package ar.com.solbedor.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QrCodeScannerTest {

    @Test
    public void returnsScannedTextUnderQrcode() {
        QrCodeScanner a = Robolectric.buildActivity(QrCodeScanner.class).setup().get();
        ViewGroup content = a.findViewById(android.R.id.content);
        // Relies on the scanner view being the first child of android.R.id.content; true means the
        // view accepted the result.
        assertTrue(((ZBarScannerView) content.getChildAt(0)).scan("p-1001", BarcodeFormat.QRCODE));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The text passed to scan must come back unchanged under the "QRCODE" key.
        assertEquals("p-1001", shadowOf(a).getResultIntent().getStringExtra("QRCODE"));
    }
}
