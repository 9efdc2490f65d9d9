package ar.com.solbedor.partner.controllers.profile;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.e_2;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.api.PartnerManager;

/**
 * Shows the signed-in user's code as a QR image.
 */
public class QrActivity extends e_2 {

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

    c.c.c.g.a_2 multiFormatWriter = new c.c.c.g.a_2();

    String stringToEncode = PartnerManager.getInstance(getApplicationContext()).user.code;

    try {
      c.c.c.f.b_2 bitMatrix =
          multiFormatWriter.a(stringToEncode, c.c.c.a_2.QR_CODE, 800, 800);
      int w = bitMatrix.e();
      int h = bitMatrix.d();
      Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
      // Each cell becomes one pixel, black when the matrix reports true and white otherwise.
      // RGB_565 has no alpha, and two opaque colors need none.
      for (int i = 0; i < w; i++) {
        for (int j = 0; j < h; j++) {
          bmp.setPixel(i, j, bitMatrix.c(i, j) ? Color.BLACK : Color.WHITE);
        }
      }
      if (bmp != null) qrImage.setImageBitmap(bmp);
    } catch (c.c.c.e_2 e) {
      e.printStackTrace();
    }
  }
}
