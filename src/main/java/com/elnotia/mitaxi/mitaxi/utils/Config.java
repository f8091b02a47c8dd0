package com.elnotia.mitaxi.mitaxi.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class Config {

    /**
     * Base URL of the service's REST server, ending in '/'. The system property mitaxi.url_rest
     * points it elsewhere; by default it is the server on this machine.
     */
    public static String URL_REST = System.getProperty("mitaxi.url_rest",
            "http://localhost:" + System.getProperty("mitaxi.port", "8080") + "/");

    /**
     * Decodes a base64 image; null when the text is not an image.
     */
    public static Bitmap StringToBitMap(String encodedString) {
        try {
            byte[] bytes = Base64.decode(encodedString, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            System.out.println("Config:StringToBitMap:" + e);
            return null;
        }
    }
}
