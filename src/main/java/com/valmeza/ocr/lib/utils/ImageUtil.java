/*
 * Encodes a Bitmap as base64 of its JPEG at quality 90, with no line breaks; the album page uses
 * this for OcrResult's image.
 */
package com.valmeza.ocr.lib.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class ImageUtil {

    // JPEG 的 base64，不换行
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
