/*
 * Result codes as they travel in OcrResult.code; callers compare getValue strings, not the enum
 * constants.
 */
package com.valmeza.ocr.lib.constants;

public enum OCRErrorCode {
    SUCCESS("0000"),
    EXCEPTION("1001"),
    SERVER_ERROR("1002"),
    CANCEL("1003"),
    CAMERA_PERMISSION_EXCEPTION("1004");

    private final String value;

    OCRErrorCode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
