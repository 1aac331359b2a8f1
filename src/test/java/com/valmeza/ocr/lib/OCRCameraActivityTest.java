/*
 * Robolectric tests of OCRCameraActivity as started by OCRManager.processOcr, run in landscape
 * with JpegCamera as the camera shadow. One test drives a capture: it fires the surface callbacks
 * by hand, focuses with a tap on the preview and shoots with the take button. The returned base64
 * JPEG must then match the crop views' size. The other test checks that the close button, the back
 * key and a refused camera permission each end in onError, and that each card type shows its own
 * frame image.
 */
package com.valmeza.ocr.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.widget.ImageView;

import com.valmeza.ocr.lib.activity.OCRCameraActivity;
import com.valmeza.ocr.lib.constants.OCRErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land", shadows = OCRCameraActivityTest.JpegCamera.class)
public class OCRCameraActivityTest {

    // Robolectric's camera takes an empty picture: this one takes a JPEG the size of the screen
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Static so the assertions can see the camera state at the moment of the shot; the values
         * are not reset between tests.
         */
        static boolean previewing;
        static boolean focused;
        @RealObject
        private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The test requires the preview to be running and autofocus to have been requested
            // before takePicture is called.
            previewing = isPreviewing();
            focused = hasRequestedAutoFocus();
            // Handed straight to the jpeg callback, so the shot is delivered within the take
            // click.
            jpeg.onPictureTaken(OCRManagerTest.jpeg(470, 320), camera);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced by each open(), so it always belongs to the latest page.
     */
    private OCRManagerTest.Result result;

    private OCRCameraActivity open(int ocrType) throws Exception {
        result = new OCRManagerTest.Result();
        // from=0 is expected to start the camera page; its intent is taken from the application's
        // queue of started activities.
        new OCRManager(app).processOcr(ocrType, "token", 0, result);
        return Robolectric.buildActivity(OCRCameraActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void takePhotoHandsBackTheFrameAsBase64Jpeg() throws Exception {
        // Granted before opening, so the activity does not have to ask for the permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        OCRCameraActivity activity = open(666);
        // The activity is expected to lock itself to landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        ShadowSurfaceView preview = Shadow.extract(activity.findViewById(R.id.ocr_camera_surface));
        // Robolectric creates no real surface, so surfaceCreated is called by hand to let
        // CustomCameraPreview start its preview.
        for (SurfaceHolder.Callback callback : preview.getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getFakeSurfaceHolder());
        }
        // A tap on the preview is expected to request autofocus, which JpegCamera records.
        activity.findViewById(R.id.ocr_camera_surface).performClick();
        activity.findViewById(R.id.camera_take).performClick();

        // result() waits up to 20 seconds for the callback before the fields are read.
        Bitmap image = OCRManagerTest.decode(result.result().success.getImage());
        assertEquals(OCRErrorCode.SUCCESS.getValue(), result.success.getCode());
        assertTrue(JpegCamera.previewing && JpegCamera.focused);
        // The saved image is expected to be as wide as camera_crop_container and as tall as
        // camera_crop, not the 470×320 shot.
        assertEquals(activity.findViewById(R.id.camera_crop_container).getWidth(), image.getWidth());
        assertEquals(activity.findViewById(R.id.camera_crop).getHeight(), image.getHeight());
    }

    @Test
    public void closeBackAndRefusedCameraEndInOnError() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        OCRCameraActivity activity = open(0);
        // Types 0, 1 and 2 are expected to show ocr_camera_front, ocr_camera_back and ocr_bank
        // respectively.
        assertFrame(activity, R.mipmap.ocr_camera_front);
        // Close is expected to report CANCEL with the same message as the album page and to finish
        // the activity.
        activity.findViewById(R.id.camera_close).performClick();
        assertEquals(OCRErrorCode.CANCEL.getValue(), result.error.getCode());
        assertEquals("用户取消", result.error.getMsg());
        assertTrue(activity.isFinishing());

        activity = open(1);
        assertFrame(activity, R.mipmap.ocr_camera_back);
        // The back key is expected to cancel the same way as the close button.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(OCRErrorCode.CANCEL.getValue(), result.error.getCode());

        // With the permission denied, the activity must ask for CAMERA at start-up.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        activity = open(2);
        assertFrame(activity, R.mipmap.ocr_bank);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Answered with request code 1 and the activity's own permissions array. A denial is
        // expected to report CAMERA_PERMISSION_EXCEPTION, show a toast naming the permission, and
        // finish.
        activity.onRequestPermissionsResult(1, OCRCameraActivity.permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(OCRErrorCode.CAMERA_PERMISSION_EXCEPTION.getValue(), result.error.getCode());
        assertEquals(Manifest.permission.CAMERA + "权限被拒绝了，请手动添加", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    private void assertFrame(OCRCameraActivity activity, int frame) {
        // Compares the resource id that Robolectric recorded for the crop ImageView's drawable.
        assertEquals(frame, shadowOf(((ImageView) activity.findViewById(R.id.camera_crop)).getDrawable()).getCreatedFromResId());
    }
}
