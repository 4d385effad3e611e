/*
 * Full-screen image viewer. On creation it downloads the image at GlobalData.selected_image_url in
 * an AsyncTask and decodes it into the bitmap field. Back on the main thread it shows the bitmap
 * in a ZoomableImageView and hides the progress bar.
 */
package com.dalvolin.blueberry;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.dalvolin.blueberry.utilities.GlobalData;
import com.dalvolin.blueberry.views.ZoomableImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageViewActivity extends Activity {

    private ZoomableImageView image;
    private ProgressBar progressBar;
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);

        image = (ZoomableImageView) findViewById(R.id.image);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Reads the shared URL at creation time, so it must be assigned before this activity is
        // started.
        new LoadImageBitmap().execute(GlobalData.selected_image_url);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The bitmap field carries the result from doInBackground to onPostExecute; the Boolean result
     * is always false and never read.
     */
    private class LoadImageBitmap extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {


            try {
                URL url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream returns null for data it cannot decode, and any URL or network
                // error also leaves null, so the view is then cleared instead of showing an image.
                bitmap = BitmapFactory.decodeStream(input);
            } catch (Exception e) {
                bitmap = null;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            image.setImageBitmap(bitmap);
            // Hides the spinner whether the download worked or not.
            progressBar.setVisibility(View.GONE);
        }
    }

}
