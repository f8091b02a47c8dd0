/*
 * Takes the ImageView in the constructor, loads a bitmap from a URL on a background thread, and
 * sets it on that view back on the main thread.
 */
package com.elnotia.mitaxi.mitaxi.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the image at the given URL and shows it in the ImageView.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

    ImageView imageView;

    public DownloadImageTask(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // Only the first URL is used; any failure, such as a bad URL or data that cannot be
        // decoded, returns null.
        try (InputStream in = new URL(urls[0]).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            System.out.println("DownloadImageTask:" + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // On null the view keeps whatever image it already had.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
