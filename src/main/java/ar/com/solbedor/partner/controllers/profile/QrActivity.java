/*
 * Encodes the partner profile's referral string from the PartnerManager singleton as an 800 by 800
 * QR code and shows it as a bitmap; pressing back closes the screen.
 */
package ar.com.solbedor.partner.controllers.profile;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.api.PartnerManager;

public class QrActivity extends AppCompatActivity {

  ImageView qrImage;

  @Override
  public void onBackPressed() {
    this.finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_qr);
    qrImage = (ImageView) findViewById(R.id.qr_image);

    com.google.zxing.qrcode.QRCodeWriter qrWriter = new com.google.zxing.qrcode.QRCodeWriter();

    String stringToEncode = PartnerManager.getInstance(getApplicationContext()).partnerProfile.referral;

    try {
      com.google.zxing.common.BitMatrix bitMatrix =
          qrWriter.encode(stringToEncode, com.google.zxing.BarcodeFormat.QR_CODE, 800, 800);
      int w = bitMatrix.getWidth();
      int h = bitMatrix.getHeight();
      // RGB_565 is enough because every pixel is either black or white.
      Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
      // Copies each module of the matrix into one pixel, with set modules drawn black.
      for (int i = 0; i < w; i++) {
        for (int j = 0; j < h; j++) {
          bmp.setPixel(i, j, bitMatrix.get(i, j) ? Color.BLACK : Color.WHITE);
        }
      }
      if (bmp != null) qrImage.setImageBitmap(bmp);
    } catch (com.google.zxing.WriterException e) {
      e.printStackTrace();
    }
  }
}
