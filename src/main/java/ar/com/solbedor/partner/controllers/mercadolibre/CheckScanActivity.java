/*
 * Checks shipping labels one at a time. The full-screen ZBar scanner reads a barcode, and its text
 * goes to PartnerManager.checkMercadoLibre. The reply plays a sound and shows a top alert, then
 * the preview resumes for the next label. The activity registers itself as the result handler in
 * onResume and stops the camera in onPause. The two MediaPlayer sounds live from onCreate to
 * onDestroy.
 */
package ar.com.solbedor.partner.controllers.mercadolibre;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.Toast;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.api.PartnerManager;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class CheckScanActivity extends Activity implements ZBarScannerView.ResultHandler {

    /**
     * Created in onCreate and shared by every callback, which call resumeCameraPreview on it so
     * another result can be reported.
     */
    private ZBarScannerView scanner;
    MediaPlayer okSound;
    MediaPlayer errorSound;

    @Override
    public void handleResult(Result result) {
        try{
            // The decoded barcode text is sent unchanged as the label id.
            String id = result.getContents();
            // An empty result sends nothing and only resumes the scanner.
            if(!id.equals(""))
                PartnerManager.getInstance(this).checkMercadoLibre(id, new PartnerManager.MessageCallback() {
                    @Override
                    public void onMessage(String message) {
                        // the sounds are released once the screen is destroyed
                        if (!isDestroyed()) okSound.start();
                        PartnerManager.getInstance(CheckScanActivity.this).showTopSuccessAlert(CheckScanActivity.this, message);
                        // resume scanning for the next label
                        scanner.resumeCameraPreview(CheckScanActivity.this);
                    }
                }, new PartnerManager.ErrorCallback() {
                    @Override
                    public void onError(String error) {
                        if (!isDestroyed()) errorSound.start();
                        PartnerManager.getInstance(CheckScanActivity.this).showTopAlert(CheckScanActivity.this, error);
                        // scanner.resumeCameraPreview is called on both success and error, so the next label is
                        // handled whatever the server answered.
                        scanner.resumeCameraPreview(CheckScanActivity.this);
                    }
                });
            else
                scanner.resumeCameraPreview(this);
        }
        catch (Exception e){
            // Reached when sending the label throws, for example inside getInstance or
            // checkMercadoLibre. The preview still resumes, so a failed send does not stop
            // scanning.
            Toast.makeText(this, "Error al enviar la etiqueta", Toast.LENGTH_LONG).show();
            scanner.resumeCameraPreview(this);
        }
    }
    @Override
    public void onCreate(Bundle bundle){

        super.onCreate(bundle);

        scanner = new ZBarScannerView(this);
        setContentView(scanner);
        // Each player is created once and reused for every scan, so start() replays the same clip.
        okSound = MediaPlayer.create(this, R.raw.ok);
        errorSound = MediaPlayer.create(this, R.raw.no);

    }

    @Override
    public void onPause(){
        super.onPause();
        scanner.stopCamera();
    }

    @Override
    public void onResume(){
        super.onResume();
        // The handler is set again on each resume, before the camera starts, so results keep
        // reaching handleResult after the screen comes back.
        scanner.setResultHandler(this);
        scanner.startCamera();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        okSound.release();
        errorSound.release();
    }
}
