package ar.com.solbedor.partner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import g.a.a.b.c_2;

public class QrCodeScanner extends AppCompatActivity implements c_2.b_2  {
    private c_2 scanner;

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
        scanner = new c_2(this);
        setContentView(scanner);
    }

    @Override
    public void onPause() {
        super.onPause();
        scanner.h();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The result handler is set before f() so that a result arriving afterwards has a target.
        scanner.setResultHandler(this);
        scanner.f();
    }

    @Override
    public void a(g.a.a.b.b_2 rawResult) {
        Log.v("result", rawResult.b());
        Log.v("result", rawResult.a().c());

        // Sends rawResult.b() back to the starting activity under the "QRCODE" extra, with
        // RESULT_OK.
        Intent data = new Intent();
        data.putExtra("QRCODE", rawResult.b());
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
