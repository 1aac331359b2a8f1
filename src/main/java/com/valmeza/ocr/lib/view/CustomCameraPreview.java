/*
 * SurfaceView that shows the camera preview and takes pictures. created() marks the camera as
 * wanted and opens it, but the preview starts only once both the camera and the surface exist,
 * whichever comes last. surfaceDestroyed stops and releases the camera. A later surfaceCreated
 * reopens it, because wanted stays true. focus and takePhoto do nothing while the camera is
 * closed.
 */
package com.valmeza.ocr.lib.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.valmeza.ocr.lib.utils.MyLog;

import java.io.IOException;

/**
 * 后置摄像头预览
 */
public class CustomCameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private Camera camera;
    private boolean surfaceReady;
    // created() 已调用: surface 重新创建时再打开相机
    private boolean wanted;

    public CustomCameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /**
     * 打开相机并在 surface 上预览(surface 还没有时，等它创建后开始)
     */
    public void created() {
        wanted = true;
        if (camera == null) {
            // Camera.open() gives the first back-facing camera, or null on a device without one;
            // later calls then do nothing.
            camera = Camera.open();
        }
        startPreview();
    }

    private void startPreview() {
        if (camera == null || !surfaceReady) {
            return;
        }
        try {
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        } catch (IOException e) {
            MyLog.error("camera preview: " + e.getMessage());
        }
    }

    public void focus() {
        if (camera != null) {
            camera.autoFocus(null);
        }
    }

    public void takePhoto(Camera.PictureCallback callback) {
        if (camera != null) {
            camera.takePicture(null, null, callback);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (wanted) {
            created();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
