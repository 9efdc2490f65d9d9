/*
 * Fetches one image over HTTP off the main thread and, back on the UI thread, puts it into the
 * view passed to the constructor. The null that doInBackground returns on any failure is the
 * signal onPostExecute checks before touching the view.
 */
package ar.com.solbedor.partner.controllers.main;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the drawer's profile picture and sets it on the given view. A failed download leaves
 * the view as it is.
 */
public class ProfileImageTask extends AsyncTask<String, Void, Bitmap> {
    private ImageView imageView;

    public ProfileImageTask(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try {
            // Only urls[0] is used. An empty argument list throws here, and the catch below turns
            // that into null like any other failure.
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            try {
                InputStream input = connection.getInputStream();
                return BitmapFactory.decodeStream(input);
            } finally {
                // Runs after decoding has finished or failed, so the stream is fully consumed
                // before the connection closes.
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
