/*
 * Writes every line to logcat under the tag "OCRLib" and appends it to a shared buffer that
 * getLogBuffer returns. A line gets a "[id] " prefix when LogManager supplies a business id.
 * resetLogBuffer empties the buffer and clears the id, which starts a new request's log.
 */
package com.valmeza.ocr.lib.utils;

import android.content.Context;
import android.util.Log;

/**
 * 日志: 写到 logcat 的同一个 tag 下，并记下本次请求的日志
 */
public class MyLog {

    private static final String TAG = "OCRLib";
    /**
     * StringBuffer is synchronized, so lines from pool threads such as HTTPUtil's append whole.
     */
    private static final StringBuffer logBuffer = new StringBuffer();

    public static void init(Context context) {
        resetLogBuffer();
    }

    /**
     * 开始新的一次请求日志，上次请求的业务 id 不再带上
     */
    public static void resetLogBuffer() {
        logBuffer.setLength(0);
        LogManager.setBusinessId(null);
    }

    public static String getLogBuffer() {
        return logBuffer.toString();
    }

    public static void info(String msg) {
        Log.i(TAG, line(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, line(msg));
    }

    public static void debug(String msg) {
        Log.d(TAG, line(msg));
    }

    private static String line(String msg) {
        String businessId = LogManager.getBusinessId();
        String line = businessId == null ? msg : "[" + businessId + "] " + msg;
        logBuffer.append(line).append('\n');
        return line;
    }
}
