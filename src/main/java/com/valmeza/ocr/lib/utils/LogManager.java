/*
 * Holds the on/off switch and the business id that MyLog prefixes to lines. While disabled,
 * getBusinessId returns null, so lines stay unprefixed even after setBusinessId.
 */
package com.valmeza.ocr.lib.utils;

import android.content.Context;

/**
 * 日志管理: 开启后，MyLog 的每行日志带上当前请求的业务 id
 */
public class LogManager {

    private static boolean enabled;
    private static String businessId;

    public static void init(Context context, boolean enabled) {
        LogManager.enabled = enabled;
    }

    public static void setBusinessId(String businessId) {
        LogManager.businessId = businessId;
    }

    static String getBusinessId() {
        return enabled ? businessId : null;
    }
}
