package com.valmeza.ocr.lib.constants;

/**
 * OCR 类型: 0-身份证正面, 1-身份证反面, 2-银行卡, 666-自定义OCR
 */
public class OcrType {

    /**
     * Only 0, 1, 2 and 666 pass; 3, for example, is rejected.
     */
    public static boolean checkOcrType(int ocrType) {
        return ocrType == 0 || ocrType == 1 || ocrType == 2 || ocrType == 666;
    }
}
