package ar.com.solbedor.partner.controllers.mercadolibre;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.Toast;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.api.PartnerManager;

import g.a.a.b.b_2;
import g.a.a.b.c_2;

/**
 * Each scanned label text is sent as a chat message, with a sound and a top alert for the server's
 * reply. Sounds are created in onCreate, before onResume registers this activity as the result
 * handler.
 */
public class CheckScanActivity extends Activity implements c_2.b_2 {

    private c_2 scanner;
    MediaPlayer okSound;
    MediaPlayer errorSound;

    @Override
    public void a(b_2 result) {
        try{
            String id = result.b();
            // An empty result sends nothing. Unlike every other path, it does not call scanner.l.
            if(!id.equals(""))
                PartnerManager.getInstance(this).sendChatMessage(id, new PartnerManager.MessageCallback() {
                    @Override
                    public void onMessage(String e) {
                        okSound.start();
                        PartnerManager.getInstance(CheckScanActivity.this).showTopSuccessAlert(CheckScanActivity.this, e);
                        // resume scanning for the next label
                        scanner.l(CheckScanActivity.this);
                    }
                }, new PartnerManager.ErrorCallback() {
                    @Override
                    public void onError(String e) {
                        errorSound.start();
                        PartnerManager.getInstance(CheckScanActivity.this).showTopAlert(CheckScanActivity.this, e);
                        // scanner.l is called on both success and error, so the next label is
                        // handled whatever the server answered.
                        scanner.l(CheckScanActivity.this);
                    }
                });
        }
        catch (Exception e){
            Toast.makeText(this, "Error al enviar la etiqueta", Toast.LENGTH_LONG).show();
            scanner.l(this);
        }
    }
    @Override
    public void onCreate(Bundle bundle){

        super.onCreate(bundle);

        scanner = new c_2(this);
        setContentView(scanner);
        okSound = MediaPlayer.create(this, R.raw.ok);
        errorSound = MediaPlayer.create(this, R.raw.no);

    }

    @Override
    public void onPause(){
        super.onPause();
        scanner.h();
    }

    @Override
    public void onResume(){
        super.onResume();
        scanner.setResultHandler(this);
        scanner.f();
    }
}
