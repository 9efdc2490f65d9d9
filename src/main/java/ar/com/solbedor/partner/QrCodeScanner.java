package ar.com.solbedor.partner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class QrCodeScanner extends AppCompatActivity implements ZBarScannerView.ResultHandler  {
    private ZBarScannerView scanner;

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
        scanner = new ZBarScannerView(this);
        setContentView(scanner);
    }

    @Override
    public void onPause() {
        super.onPause();
        scanner.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The result handler is set before startCamera() so that a result arriving afterwards has a target.
        scanner.setResultHandler(this);
        scanner.startCamera();
    }

    @Override
    public void handleResult(me.dm7.barcodescanner.zbar.Result rawResult) {
        Log.v("result", rawResult.getContents());
        Log.v("result", rawResult.getBarcodeFormat().getName());

        // Sends rawResult.getContents() back to the starting activity under the "QRCODE" extra, with
        // RESULT_OK.
        Intent data = new Intent();
        data.putExtra("QRCODE", rawResult.getContents());
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
