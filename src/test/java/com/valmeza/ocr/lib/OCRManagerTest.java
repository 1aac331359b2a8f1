/*
 * Robolectric tests of OCRManager.processOcr, from argument checks through the album page to both
 * recognition services. Before each test, OcrServiceStub.start opens a local HTTP server on a free
 * port, and OCRManager's ALI_CLOUD url and HTTPUtil's ESAND_CLOUD url are pointed at it. pick()
 * then plays the system picker, feeding a JPEG or a cancel into OCRPickPictureActivity, and waits
 * on a Result latch for the callback. The server answers each image with the token and the image's
 * width and height, and assertRead checks that these reach OcrResult.data.
 */
package com.valmeza.ocr.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.valmeza.ocr.lib.activity.OCRPickPictureActivity;
import com.valmeza.ocr.lib.callback.OCRCallback;
import com.valmeza.ocr.lib.constants.OCRErrorCode;
import com.valmeza.ocr.lib.constants.OcrResult;
import com.valmeza.ocr.lib.constants.ServiceType;
import com.valmeza.ocr.lib.exception.OCREeception;
import com.valmeza.ocr.lib.utils.HTTPUtil;
import com.valmeza.ocr.lib.utils.MyLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ocrservice.OcrServiceStub;

@RunWith(RobolectricTestRunner.class)
public class OCRManagerTest {

    /**
     * One-shot latch: the first callback counts it down and result() returns. A second callback
     * would overwrite its field without being waited for.
     */
    static class Result extends CountDownLatch implements OCRCallback {
        /**
         * volatile because callbacks can arrive on HTTPUtil's pool threads while the test thread
         * reads.
         */
        volatile OcrResult success;
        volatile OcrResult error;

        Result() {
            super(1);
        }

        public void onSuccess(OcrResult ocrResult) {
            success = ocrResult;
            countDown();
        }

        public void onError(OcrResult ocrResult) {
            error = ocrResult;
            countDown();
        }

        Result result() throws InterruptedException {
            // Fails the test when no callback comes within 20 seconds, for example when a request
            // hangs.
            assertTrue("no callback", await(20, TimeUnit.SECONDS));
            return this;
        }
    }

    /**
     * Encoded with the same format and quality as ImageUtil.bitmapToBase64, giving decodable bytes
     * of the given size.
     */
    static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    static Bitmap decode(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer service;
    private String base;

    @Before
    public void startService() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from the server's address.
        service = OcrServiceStub.start(0);
        base = "http://127.0.0.1:" + service.getAddress().getPort();
        // Both urls are set again for each test because the port changes every time.
        OCRManager.setUrl(base + OcrServiceStub.ALI_CLOUD_PATH);
        HTTPUtil.setEsandCloudUrl(base + OcrServiceStub.ESAND_CLOUD_PATH);
    }

    @After
    public void stopService() {
        // stop(0) closes the server at once, without waiting for open exchanges.
        service.stop(0);
    }

    // opens the album page that processOcr started and answers its picker with a JPEG, or cancels it
    private Result pick(OCRManager manager, int ocrType, String token, byte[] jpeg) throws Exception {
        Result result = new Result();
        // from=1 is expected to start OCRPickPictureActivity; its intent is taken from the
        // application's queue of started activities.
        manager.processOcr(ocrType, token, 1, result);
        Activity activity = Robolectric.buildActivity(OCRPickPictureActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The page must have launched the picker in onCreate, that is, during setup().
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picker.getData());
        Uri uri = Uri.parse("content://media/external/images/media/1");
        // Registered even for a cancel; the empty stream is then never read, because the result
        // code is checked first.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg == null ? new byte[0] : jpeg));
        // RESULT_CANCELED with a URI still ends in CANCEL, since the activity checks the code
        // before the data.
        shadowOf(activity).receiveResult(picker, jpeg == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent().setData(uri));
        return result.result();
    }

    @Test
    public void requestChecksEndInOnErrorWithException() throws Exception {
        // A null context fails with OCREeception from the constructor rather than through a
        // callback.
        try {
            new OCRManager(null);
            fail("null context accepted");
        } catch (OCREeception e) {
            assertEquals("参数异常，context 字段为空", e.getMessage());
        }
        OCRManager manager = new OCRManager(app);
        // Each bad request must fail before processOcr returns, because assertError reads
        // result.error without waiting, and no activity may start. Type 3 is outside 0, 1, 2 and
        // 666. An empty token is refused for type 0. Type 666 with a null token gets past the
        // token check and fails only on from=2.
        assertError(manager, 3, "t", 0, "不支持类型，ocrType=3");
        assertError(manager, 0, "", 0, "token is null");
        assertError(manager, 666, null, 2, "from=2 it must be 0 or 1");

        // With no callback to tell, the test expects no activity and only this message in the log
        // buffer.
        manager.processOcr(0, "t", 0, null);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("传入的 ocrCallBack 为空", MyLog.getLogBuffer().trim());
    }

    private void assertError(OCRManager manager, int ocrType, String token, int from, String msg) {
        Result result = new Result();
        manager.processOcr(ocrType, token, from, result);
        // Read without result(): these errors must already have arrived.
        assertEquals(OCRErrorCode.EXCEPTION.getValue(), result.error.getCode());
        assertEquals(msg, result.error.getMsg());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void albumPictureComesBackAsBase64Jpeg() throws Exception {
        // Type 666 with a null token is accepted, and the picked 64×48 JPEG must come back at its
        // own size.
        Result result = pick(new OCRManager(app), 666, null, jpeg(64, 48));
        assertEquals(OCRErrorCode.SUCCESS.getValue(), result.success.getCode());
        Bitmap image = decode(result.success.getImage());
        assertEquals(64, image.getWidth());
        assertEquals(48, image.getHeight());
    }

    @Test
    public void eachRequestStartsALogTaggedWithItsToken() throws Exception {
        OCRManager manager = new OCRManager(app, ServiceType.ESAND_CLOUD);
        // The first request is cancelled only to leave log lines that the second request must
        // clear.
        pick(manager, 0, "first-token", null);
        assertEquals(OCRErrorCode.CANCEL.getValue(), pick(manager, 1, "second-token", null).error.getCode());

        String cancelled = "[second-token] code: " + OCRErrorCode.CANCEL.getValue() + "  errorMsg: 用户取消";
        // The buffer holds only the second request. Its start line, logged while no business id is
        // set, has no prefix, and the cancel line carries "[second-token]"; fields are separated
        // by two spaces.
        assertEquals("[processOcr] ocrType: 1  token: second-token\n" + cancelled + "\n", MyLog.getLogBuffer());
        List<ShadowLog.LogItem> logcat = ShadowLog.getLogsForTag("OCRLib");
        // The same prefixed line is also the latest entry under the OCRLib logcat tag.
        assertEquals(cancelled, logcat.get(logcat.size() - 1).msg);
    }

    private void assertRead(Result result) {
        // data keeps the parsed JSON object; the token and image size the server saw must match
        // what was sent.
        JSONObject data = (JSONObject) result.success.getData();
        assertEquals("card-token", data.getString("token"));
        assertEquals(80, data.getIntValue("width"));
        assertEquals(50, data.getIntValue("height"));
        assertEquals(80, decode(result.success.getImage()).getWidth());
    }

    @Test
    public void aliCloudReadsTheImage() throws Exception {
        // The one-argument constructor takes the ALI_CLOUD path, the form post that the server
        // answers only when an APPCODE header is present.
        assertRead(pick(new OCRManager(app), 2, "card-token", jpeg(80, 50)));
    }

    @Test
    public void esandCloudReadsTheImage() throws Exception {
        // ESAND_CLOUD sends JSON whose bizContent string holds the fields, and the answer's
        // bizContent must be parsed again to reach data.
        assertRead(pick(new OCRManager(app, ServiceType.ESAND_CLOUD), 0, "card-token", jpeg(80, 50)));
    }

    @Test
    public void errorAnswersAndNoAnswerEndInServerError() throws Exception {
        // the ALI_CLOUD address refuses a request without its APPCODE
        HTTPUtil.setEsandCloudUrl(base + OcrServiceStub.ALI_CLOUD_PATH);
        // The ALI_CLOUD path answers 401 with its own JSON, which must still become SERVER_ERROR.
        assertEquals(OCRErrorCode.SERVER_ERROR.getValue(), pick(new OCRManager(app, ServiceType.ESAND_CLOUD), 1, "t", jpeg(8, 8)).error.getCode());

        // With the server stopped, the connection is refused. HTTPUtil turns that into an
        // EXCEPTION-coded body, which both service paths are expected to report as SERVER_ERROR.
        service.stop(0);
        assertEquals(OCRErrorCode.SERVER_ERROR.getValue(), pick(new OCRManager(app), 2, "t", jpeg(8, 8)).error.getCode());
        assertEquals(OCRErrorCode.SERVER_ERROR.getValue(), pick(new OCRManager(app, ServiceType.ESAND_CLOUD), 2, "t", jpeg(8, 8)).error.getCode());
    }
}
