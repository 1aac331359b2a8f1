/*
 * Sends OCR requests over HttpURLConnection in two ways. The form post runs on the shared network
 * pool and reports through HttpCallback. The JSON post blocks the calling thread and returns the
 * reply body. Both go through send to write a UTF-8 body and through read to collect the reply. An
 * IOException becomes a JSON string with the EXCEPTION code from noAnswer, so callers still get
 * text to parse. esandCloudUrl is static state that must be set before the JSON post is used.
 */
package com.valmeza.ocr.lib.utils;

import com.alibaba.fastjson.JSONObject;
import com.valmeza.ocr.lib.callback.HttpCallback;
import com.valmeza.ocr.lib.constants.OCRErrorCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HTTPUtil {

    // ESAND_CLOUD 识别地址，集成方替换为自己的地址
    private static String esandCloudUrl = "https://YOUR_ESAND_CLOUD_HOST/ocr";

    public static void setEsandCloudUrl(String url) {
        esandCloudUrl = url;
    }

    /**
     * 在 networkIO 上以表单 POST 参数(带 APPCODE 认证头)，回调状态码和应答
     */
    public static void post(final String url, final String appCode, final Map<String, String> params, final HttpCallback callback) {
        AppExecutors.getInstance().networkIO().execute(new Runnable() {
            @Override
            public void run() {
                // Stays -1 when the request fails before any response code arrives.
                int status = -1;
                String repStr;
                try {
                    StringBuilder form = new StringBuilder();
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        // '&' goes only between entries. For example, entries token="a b" and
                        // type="0" give "token=a+b&type=0", in the map's iteration order. An empty
                        // map sends an empty body.
                        form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                                .append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    }
                    HttpURLConnection conn = send(url, "application/x-www-form-urlencoded", "APPCODE " + appCode, form.toString());
                    status = conn.getResponseCode();
                    repStr = read(conn);
                } catch (IOException e) {
                    repStr = noAnswer(e);
                }
                // Called on the pool thread, not the main thread, for both a reply and a failure.
                callback.onCompeleted(status, repStr);
            }
        });
    }

    /**
     * POST JSON 到 ESAND_CLOUD，返回应答
     */
    public static String post(String json) {
        try {
            // Blocks the caller until the reply is read or a 15 s connect / 30 s read timeout
            // fails, so it belongs off the main thread.
            return read(send(esandCloudUrl, "application/json", null, json));
        } catch (IOException e) {
            return noAnswer(e);
        }
    }

    private static HttpURLConnection send(String url, String contentType, String authorization, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        // setDoOutput(true) turns the default GET into a POST.
        conn.setDoOutput(true);
        // For example, "application/json; charset=UTF-8".
        conn.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
        if (authorization != null) {
            conn.setRequestProperty("Authorization", authorization);
        }
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        return conn;
    }

    // 应答内容；状态码不是 2xx 时为错误内容
    private static String read(HttpURLConnection conn) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A non-2xx reply is read from getErrorStream; for example, 401 gives 401/100 == 4.
        // getErrorStream can return null, and the loop's null check then yields an empty string.
        try (InputStream in = conn.getResponseCode() / 100 == 2 ? conn.getInputStream() : conn.getErrorStream()) {
            byte[] buffer = new byte[8192];
            for (int n; in != null && (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toString("UTF-8");
    }

    // 没有应答: EXCEPTION 结果码和原因
    private static String noAnswer(IOException e) {
        // Goes through MyLog, so the failure also lands in the current request's log buffer.
        MyLog.error("http: " + e);
        JSONObject result = new JSONObject();
        // Uses the same code and msg keys as OcrResult, so a failure parses like an answer.
        result.put("code", OCRErrorCode.EXCEPTION.getValue());
        result.put("msg", e.toString());
        return result.toJSONString();
    }
}
