/*
 * Shows a landscape camera preview with a card-shaped frame, takes a photo, crops it to the frame
 * and returns it as base64 through a callback. navToCameraActivity stores the caller's context and
 * callback in static fields before starting the screen, so results go to the most recent caller.
 * onCreate sizes the buttons and frame from the display metrics. It then starts the preview
 * directly, or only after the camera permission is granted. Capture, cancel (close button or back
 * key) and permission denial each report through the callback, and onDestroy clears both statics.
 */
package com.valmeza.ocr.lib.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valmeza.ocr.lib.R;
import com.valmeza.ocr.lib.callback.OCRCallback;
import com.valmeza.ocr.lib.constants.OCRErrorCode;
import com.valmeza.ocr.lib.constants.OcrResult;
import com.valmeza.ocr.lib.utils.ImageUtil;
import com.valmeza.ocr.lib.utils.MyLog;
import com.valmeza.ocr.lib.view.CustomCameraPreview;

/**
 * OCR 相机拍摄页面
 *
 */
public class OCRCameraActivity extends Activity implements View.OnClickListener {

    /**
     * Request code that onRequestPermissionsResult matches.
     */
    private static final int MY_PERMISSIONS_REQUEST = 1;

    /**
     * Static so the screen, which is started by Intent, can reach the caller's callback; each call
     * to navToCameraActivity replaces it.
     */
    private static OCRCallback mOCRCallback;
    public static Context mcontext;

    public static void navToCameraActivity(Context context, int type, OCRCallback ocrCallback) {
        mcontext = context;
        mOCRCallback = ocrCallback;
        Intent intent = new Intent(context, OCRCameraActivity.class);
        // NEW_TASK is needed because the context may be an application context, and starting an
        // Activity from a non-Activity context requires this flag.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // In onCreate, types 0, 1 and 2 each pick an overlay image, 666 uses none, and any other
        // value stops setup early.
        intent.putExtra("type", type);
        context.startActivity(intent);
    }



    private ImageView cropView;
    private View containerView;
    private View optionView;
    private CustomCameraPreview customCameraPreview;
    private ImageView imgTakePhoto;
    private ImageView imgClose; // 取消按钮

    private int type;

    /**
     * Sized to the full landscape screen and centred; applied to the preview only after the
     * overlay has been chosen.
     */
    RelativeLayout.LayoutParams layoutParams;

    public static String[] permissions = new String[]{
            Manifest.permission.CAMERA};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getIntExtra("type",0);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_ocr_camera);
        containerView = findViewById(R.id.camera_crop_container);
        cropView = findViewById(R.id.camera_crop);
        optionView = findViewById(R.id.camera_option);
        customCameraPreview = findViewById(R.id.ocr_camera_surface);
        imgClose = findViewById(R.id.camera_close);
        imgTakePhoto = findViewById(R.id.camera_take);

        DisplayMetrics dis = this.getResources().getDisplayMetrics();
        int width = dis.widthPixels;
        int height = dis.heightPixels;

        float w;
        float h;

        // w and h always hold the longer and the shorter side, so the layout is computed as
        // landscape even if the metrics still read portrait when onCreate runs.
        if(width > height){
            w = width;
            h = height;
        }else {
            h = width;
            w = height;
        }
        // The button side is the smaller of a quarter of the width and a sixth of the height; on
        // 1920x1080 that is min(480, 180) = 180 px.
        int optionW = (int) Math.min(width/4f,height/6f);

        RelativeLayout.LayoutParams takePhotoParams = new RelativeLayout.LayoutParams(optionW,optionW);


        imgTakePhoto.setLayoutParams(takePhotoParams);
        // Centres the shutter on the short side: (1080 - 180) / 2 = 450.
        imgTakePhoto.setY((h-optionW)/2);


        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(optionW,optionW);
        // Padding of a third on each side draws the close icon in the middle third of its 180 px
        // box.
        imgClose.setPadding(optionW/3,optionW/3,optionW/3,optionW/3);
        imgClose.setLayoutParams(closeParams);
        // Placed one and a third button heights below the shutter in the same column: 450 + 240 =
        // 690.
        imgClose.setY(imgTakePhoto.getY()+ 4*optionW/3);
        imgClose.setX(imgTakePhoto.getX());

        layoutParams = new RelativeLayout.LayoutParams((int)w,(int)h);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        float f = 0.75f;
        // The frame is 75% of the short side with a 75:47 width to height ratio. For h = 1080 that
        // gives 810 high and (int)(810 * 75 / 47) = 1292 wide.
        float cropHeight = (int) (h*f);
        float cropWidth = (int) (cropHeight*75f/47f);
        // The container spans the full height at the frame's width; takePhoto reads the
        // container's left and right edges and the crop view's top and bottom.
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams((int)cropWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams cropParams = new LinearLayout.LayoutParams((int)cropWidth,(int)cropHeight);
        containerView.setLayoutParams(containerParams);
        cropView.setLayoutParams(cropParams);


        switch (type){
            case 2:
                cropView.setImageResource(R.mipmap.ocr_bank);
                break;
            case 0:
                cropView.setImageResource(R.mipmap.ocr_camera_front);
                break;
            case 1:
                cropView.setImageResource(R.mipmap.ocr_camera_back);
                break;
            case 666:
                MyLog.debug("自定义OCR");
                break;
            default:
                // An unknown type leaves onCreate here, so the preview is not sized, no click
                // listener is set and no permission is requested.
                return;
        }

        customCameraPreview.setLayoutParams(layoutParams);

        customCameraPreview.setOnClickListener(this);
        imgClose.setOnClickListener(this);
        imgTakePhoto.setOnClickListener(this);


        // The preview starts only once the permission is held; otherwise
        // onRequestPermissionsResult starts it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_REQUEST);
        } else {
            customCameraPreview.created();
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.ocr_camera_surface){
            // Tapping the preview only refocuses the camera.
            customCameraPreview.focus();
        }else if(v.getId() == R.id.camera_close){
            OcrResult ocrResult = new OcrResult(OCRErrorCode.CANCEL.getValue(), "用户取消");
            // Cancel is reported as CANCEL before the screen closes.
            mOCRCallback.onError(ocrResult);
            finish();
        }else if(v.getId() == R.id.camera_take){
            takePhoto();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back reports a cancel and then falls through to the default handling, which closes the
        // screen; other keys pass through unchanged.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            OcrResult ocrResult = new OcrResult(OCRErrorCode.CANCEL.getValue(), "用户取消");
            mOCRCallback.onError(ocrResult);
        }

        return super.onKeyDown(keyCode, event);
    }

    private void takePhoto(){
        // All three controls are disabled so that a second shot, a cancel or a refocus cannot
        // start while the picture is processed. They are never enabled again because the screen
        // finishes afterwards.
        imgTakePhoto.setEnabled(false);
        customCameraPreview.setEnabled(false);
        imgClose.setEnabled(false);
        customCameraPreview.takePhoto(new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(final byte[] data, final Camera camera) {
                // Decoding, cropping and base64 encoding run on a new thread, off the UI thread,
                // so the callback is also invoked from that thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // 将二进制数据转换为 bitmap
                        Bitmap bitmap = null;
                        // Null data or a failed decode leaves bitmap null, which leads to the
                        // EXCEPTION result below.
                        if (data != null) {
                            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                            // 预览模式, 停止重新绘制
                            camera.stopPreview();
                        }

                        if (bitmap != null) {
                            // 切割
                            // 预览图的参数
                            int sw = customCameraPreview.getWidth();
                            int sh = customCameraPreview.getHeight();
                            // 切割图片参数
                            int cl = containerView.getLeft();
                            int ct = cropView.getTop();
                            int cr = containerView.getRight();
                            int cb = cropView.getBottom();

                            // Edges are turned into fractions of the preview size so they can be
                            // applied to the photo, whose pixel size differs. Example: with a
                            // preview 1920 wide at left 0 and a container from 314 to 1606, left
                            // is 0.164 and right is 0.836. On a 4000-pixel photo the crop then
                            // starts at x = 654 and is 2691 wide.
                            float left = (cl-customCameraPreview.getLeft()) / (float)sw;
                            // The negated test catches NaN as well as negative values, and both
                            // become 0.
                            if(!(left >=0)){
                                left = 0;
                            }
                            float top = ct / (float)sh;
                            float right = cr / (float)sw;
                            float bottom = cb / (float)sh;
                            float width = right - left;
                            float height = bottom - top;
                            // 处理图片
                            Bitmap cropBitmap = Bitmap.createBitmap(bitmap, (int) (bitmap.getWidth() * left),
                                    (int) (bitmap.getHeight() * top), (int) (bitmap.getWidth() * width),
                                    (int) (bitmap.getHeight() * height));


                            String image = ImageUtil.bitmapToBase64(cropBitmap);
                            OcrResult ocrResult = new OcrResult(OCRErrorCode.SUCCESS.getValue(), "拍照成功");
                            ocrResult.setImage(image);


                            // The callback receives only the base64 string, so both bitmaps can be
                            // recycled right after it returns.
                            mOCRCallback.onSuccess(ocrResult);


                            // gc
                            if (null != bitmap && !bitmap.isRecycled()) {
                                bitmap.recycle();
                                bitmap = null;
                            }

                            // gc
                            if (null != cropBitmap && !cropBitmap.isRecycled()) {
                                cropBitmap.recycle();
                                cropBitmap = null;
                            }
                        } else {
                            mOCRCallback.onError(new OcrResult(OCRErrorCode.EXCEPTION.getValue(), "拍照失败"));
                        }
                        // Runs on both the success and the failure branch, from the worker thread.
                        finish();
                    }
                }
                ).start();

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST:
                // permissions and grantResults are paired by index; only the CAMERA entry is acted
                // on.
                for(int i=0;i<grantResults.length;i++){
                    int result = grantResults[i];
                    String permission = permissions[i];
                    // Any result other than DENIED counts as granted.
                    if (result != PackageManager.PERMISSION_DENIED) {
                        // 相机权限已授予，启动预览
                        if(permission.equals(Manifest.permission.CAMERA)){
                            customCameraPreview.created();
                            customCameraPreview.setOnClickListener(this);
                            imgClose.setOnClickListener(this);
                            imgTakePhoto.setOnClickListener(this);
                        }
                    } else {
                        // 相机权限被拒绝，返回错误并关闭页面
                        if(permission.equals(Manifest.permission.CAMERA)){
                            MyLog.info("PERMISSION:" + permission);
                            Toast.makeText(this, permission+"权限被拒绝了，请手动添加", Toast.LENGTH_SHORT).show();
                            OcrResult ocrResult = new OcrResult(OCRErrorCode.CAMERA_PERMISSION_EXCEPTION.getValue(), "相机权限被拒绝了，请手动添加");
                            mOCRCallback.onError(ocrResult);
                            finish();
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Dropping the statics releases the caller's context and callback once the screen is gone.
        if(mOCRCallback != null){
            mOCRCallback = null;
        }
        if(mcontext != null){
            mcontext = null;
        }
        super.onDestroy();
    }
}
