/*
 * Starts an OCR capture and, except for type 666, sends the captured image for recognition. Every
 * outcome is reported through an OCRCallback. processOcr checks the type, token and source and
 * reads the host app's label and package name. It then opens OCRCameraActivity (from 0) or
 * OCRPickPictureActivity (from 1) with a wrapping callback. When capture succeeds, processOcrExt
 * posts the base64 image, the token and the app details to the service chosen by serviceType, and
 * turns the reply into onSuccess or onError. The static URL is shared by all instances and is read
 * only on the ALI_CLOUD path.
 */
package com.valmeza.ocr.lib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valmeza.ocr.lib.activity.OCRCameraActivity;
import com.valmeza.ocr.lib.activity.OCRPickPictureActivity;
import com.valmeza.ocr.lib.callback.HttpCallback;
import com.valmeza.ocr.lib.callback.OCRCallback;
import com.valmeza.ocr.lib.constants.EsandCloudOcrRequest;
import com.valmeza.ocr.lib.constants.EsandCloudOcrResponse;
import com.valmeza.ocr.lib.constants.OCRErrorCode;
import com.valmeza.ocr.lib.constants.OcrResult;
import com.valmeza.ocr.lib.constants.OcrType;
import com.valmeza.ocr.lib.constants.ServiceType;
import com.valmeza.ocr.lib.exception.OCREeception;
import com.valmeza.ocr.lib.utils.AppExecutors;
import com.valmeza.ocr.lib.utils.HTTPUtil;
import com.valmeza.ocr.lib.utils.LogManager;
import com.valmeza.ocr.lib.utils.MyLog;

import java.util.HashMap;

public class OCRManager {

    private Context context;
    /**
     * Sent as a string with every ALI_CLOUD request; it is turned back into a String with the
     * platform default charset.
     */
    private static final byte[] APPCODE = "YOUR_APPCODE".getBytes();
    // ocr 识别地址
    private static String URL = "https://hiddenapis.market.alicloudapi.com/ocr/verification";
    /**
     * Defaults to ALI_CLOUD and only the two-argument constructor changes it. A value other than
     * ALI_CLOUD or ESAND_CLOUD makes processOcrExt do nothing, so the caller's callback is never
     * invoked.
     */
    private ServiceType serviceType = ServiceType.ALI_CLOUD;

    /**
     * 设置 ALI_CLOUD 识别地址
     */
    public static void setUrl(String url) {
        // URL is static, so this changes the address for every OCRManager. It also affects
        // requests already started but not yet posted, because processOcrExt reads URL when it
        // runs.
        URL = url;
    }


    /**
     * Keeps the application context so the manager does not hold an Activity; unlike the other
     * constructor, this one does not initialise LogManager.
     */
    public OCRManager(Context context) throws OCREeception {
        if (context == null) {
            throw new OCREeception("参数异常，context 字段为空");
        }
        this.context = context.getApplicationContext();
        MyLog.init(context);
    }

    /**
     * Stores the context as given, without the null check or application-context conversion of the
     * other constructor, and turns LogManager on.
     */
    public OCRManager(Context context, ServiceType serviceType) {
        this.context = context;
        this.serviceType = serviceType;
        MyLog.init(context);
        LogManager.init(context, true);
    }


    /**
     * 处理 OCR 核心
     *
     * @param ocrType       0-身份证正面, 1-身份证反面, 2-银行卡, 666-自定义OCR
     * @param token         标识一次请求.
     * @param from          0-从照相机拍照, 1-从相册拍照
     * @param ocrCallBack   回调接口
     */
    public void processOcr(final int ocrType, final String token, int from, final OCRCallback ocrCallBack) {

        // Clears buffered log output so the log for this call starts empty.
        MyLog.resetLogBuffer();

        final String INVALID_OCR_TYPES = "不支持类型，ocrType=";

        // Without a callback no result can be reported, so the call is only logged and dropped.
        if (ocrCallBack == null) {
            MyLog.error("传入的 ocrCallBack 为空");
            return;
        }

        MyLog.info("[processOcr] ocrType: " + ocrType + "  token: " + token);
        // Each failed check from here on reports EXCEPTION through onError and returns before any
        // screen opens.
        if (!OcrType.checkOcrType(ocrType)) {
            MyLog.error(INVALID_OCR_TYPES + ocrType);
            ocrCallBack.onError(new OcrResult(OCRErrorCode.EXCEPTION.getValue(), INVALID_OCR_TYPES + ocrType));
            return;
        }

        // 666 为自定义OCR，不需要 token
        if (ocrType != 666 && (token == null || "".equals(token))) {
            ocrCallBack.onError(new OcrResult(OCRErrorCode.EXCEPTION.getValue(), "token is null"));
            return;
        } else {
            // Reached for any non-empty token and also for type 666 whatever the token is, so for
            // 666 a null or empty token can become the business id.
            LogManager.setBusinessId(token);
        }

        if (from != 1 && from != 0) {
            ocrCallBack.onError(new OcrResult(OCRErrorCode.EXCEPTION.getValue(), "from=" + from + " it must be 0 or 1"));
            return;
        }

        // If the package lookup fails, both values stay empty strings and the flow continues; they
        // are still sent with the request.
        String packageId = "";
        String appName = "";
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            appName = context.getResources().getString(labelRes);
            packageId = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            MyLog.error(e.getMessage());
        }

        // Copied into finals so the anonymous callbacks below can capture them.
        final String finalAppName = appName;
        final String finalPackageId = packageId;
        if (from == 0) {
            // The camera screen gets ocrType to choose its frame overlay; the picker screen does
            // not receive it.
            OCRCameraActivity.navToCameraActivity(this.context, ocrType, new OCRCallback() {

                @Override
                public void onSuccess(OcrResult ocrResult) {
                    MyLog.info("扫描图片完成, code: " + ocrResult.getCode());
                    if (ocrType == 666) {
                        // 自定义OCR，就不做识别
                        ocrCallBack.onSuccess(ocrResult);
                    } else {
                        // Recognition runs only after capture succeeded; capture errors, including
                        // a user cancel, go straight to the caller in onError below.
                        processOcrExt(ocrResult, token, finalAppName, finalPackageId, ocrCallBack);
                    }
                }

                @Override
                public void onError(OcrResult ocrResult) {
                    MyLog.error("code: " + ocrResult.getCode() + " /errorMsg: " + ocrResult.getMsg());
                    ocrCallBack.onError(ocrResult);
                }
            });
        } else if (from == 1) {
            OCRPickPictureActivity.navToActivity(this.context, new OCRCallback() {

                @Override
                public void onSuccess(OcrResult ocrResult) {
                    if (ocrType == 666) {
                        // 自定义OCR，就不做识别
                        ocrCallBack.onSuccess(ocrResult);
                    } else {
                        processOcrExt(ocrResult, token, finalAppName, finalPackageId, ocrCallBack);
                    }
                }

                @Override
                public void onError(OcrResult ocrResult) {
                    MyLog.error("code: " + ocrResult.getCode() + "  errorMsg: " + ocrResult.getMsg());
                    ocrCallBack.onError(ocrResult);
                }
            });
        }
    }

    /**
     * 上传base64 编码字符串进行识别
     *
     * @param ocrResult     原始结果，包含base64 字符编码
     * @param token         标识一次请求.
     * @param appName       业务应用名称
     * @param packageId     应用包名
     * @param ocrCallBack   回调接口
     */
    private void processOcrExt(final OcrResult ocrResult, final String token, String appName, String packageId, final OCRCallback ocrCallBack) {
        // The same four fields are sent on both paths: as request parameters for ALI_CLOUD, and as
        // one JSON string wrapped in EsandCloudOcrRequest for ESAND_CLOUD.
        final String image = ocrResult.getImage();
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("token", token);
        paramsMap.put("appName", appName);
        paramsMap.put("packageId", packageId);
        paramsMap.put("file", image);
        if (serviceType == ServiceType.ALI_CLOUD) {

            // No executor is used on this path; the thread of onCompeleted is whatever HTTPUtil
            // uses.
            HTTPUtil.post(URL, new String(APPCODE), paramsMap, new HttpCallback() {

                @Override
                public void onCompeleted(int code, String repStr) {
                    MyLog.info("status:" + code + " \nrepStr: " + repStr);

                    // The reply body maps directly onto OcrResult. The captured image is put back
                    // on it so the result carries it on both branches.
                    OcrResult ocrResult = JSON.parseObject(repStr, OcrResult.class);
                    ocrResult.setImage(image);
                    // Only code "0000" counts as success. Any other code becomes SERVER_ERROR with
                    // the server message serialised as JSON, so a message abc arrives wrapped in
                    // quotes as "abc".
                    if ("0000".equals(ocrResult.getCode())) {
                        ocrCallBack.onSuccess(ocrResult);
                    } else {
                        ocrCallBack.onError(new OcrResult(OCRErrorCode.SERVER_ERROR.getValue(), JSONObject.toJSONString(ocrResult.getMsg()), image));
                    }
                }
            });
        } else if (serviceType == ServiceType.ESAND_CLOUD) {
            String bizContent = JSONObject.toJSONString(paramsMap);
            final EsandCloudOcrRequest ocrRequest = new EsandCloudOcrRequest(bizContent);

            // The blocking post runs on the networkIO executor, so both callbacks on this path are
            // invoked on that thread, not the main thread.
            AppExecutors.getInstance().networkIO().execute(new Runnable() {
                @Override
                public void run() {
                    String repStr = HTTPUtil.post(ocrRequest.toJson());
                    EsandCloudOcrResponse result = JSON.parseObject(repStr, EsandCloudOcrResponse.class);
                    MyLog.info("code: " + result.getCode() + " /repStr: " + repStr);

                    // Success needs two "0000" codes: the outer envelope's and the one inside
                    // bizContent. If either code differs, or bizContent is missing or blank, the
                    // result is SERVER_ERROR carrying the whole raw response.
                    if ("0000".equals(result.getCode())) {
                        String responseContent = result.getBizContent();
                        if (responseContent != null && responseContent.trim().length() > 0) {
                            OcrResult ocrResult = JSON.parseObject(responseContent, OcrResult.class);
                            ocrResult.setImage(image);
                            if ("0000".equals(ocrResult.getCode())) {
                                ocrCallBack.onSuccess(ocrResult);
                            } else {
                                ocrCallBack.onError(new OcrResult(OCRErrorCode.SERVER_ERROR.getValue(), repStr));
                            }
                        } else {
                            ocrCallBack.onError(new OcrResult(OCRErrorCode.SERVER_ERROR.getValue(), repStr));
                        }
                    } else {
                        ocrCallBack.onError(new OcrResult(OCRErrorCode.SERVER_ERROR.getValue(), repStr));
                    }
                }
            });
        }
    }
}
