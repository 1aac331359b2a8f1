/*
 * Lets the user pick one image from the device's media store and hands it to an OCRCallback as a
 * base64 JPEG. navToActivity stores the callback in a static field and starts this page in a new
 * task. onCreate at once opens the system picker, and each call of onActivityResult reports one
 * onError or onSuccess and then finishes. The callback must be set through navToActivity before
 * the page is created, and a later call replaces it for any page still open.
 */
package com.valmeza.ocr.lib.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;

import com.valmeza.ocr.lib.callback.OCRCallback;
import com.valmeza.ocr.lib.constants.OCRErrorCode;
import com.valmeza.ocr.lib.constants.OcrResult;
import com.valmeza.ocr.lib.utils.ImageUtil;

import java.io.InputStream;

/**
 * 从相册选择图片页面
 */
public class OCRPickPictureActivity extends Activity {

    private static final int PICK_PICTURE_REQUEST = 2;

    private static OCRCallback mOCRCallback;

    public static void navToActivity(Context context, OCRCallback OCRCallback) {
        mOCRCallback = OCRCallback;
        Intent intent = new Intent(context, OCRPickPictureActivity.class);
        // The flag lets a non-Activity context, such as the Application, start this page.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PICK_PICTURE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, a missing result Intent, or a result without a URI all count as the
        // user cancelling. requestCode is not checked.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            mOCRCallback.onError(new OcrResult(OCRErrorCode.CANCEL.getValue(), "用户取消"));
        } else {
            Bitmap bitmap = null;
            String msg = "读取图片失败";
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                msg += ": " + e.getMessage();
            }
            // bitmap stays null when opening the stream throws and also when BitmapFactory cannot
            // decode the bytes, so both cases report EXCEPTION. Only the thrown case adds its
            // message.
            if (bitmap == null) {
                mOCRCallback.onError(new OcrResult(OCRErrorCode.EXCEPTION.getValue(), msg));
            } else {
                mOCRCallback.onSuccess(new OcrResult(OCRErrorCode.SUCCESS.getValue(), "选择图片成功", ImageUtil.bitmapToBase64(bitmap)));
                // Recycled only after bitmapToBase64 has already turned the pixels into the
                // result's image string.
                bitmap.recycle();
            }
        }
        // Runs on every path, so the page never stays open after it reports.
        finish();
    }
}
