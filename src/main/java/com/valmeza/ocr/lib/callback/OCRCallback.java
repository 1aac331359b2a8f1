/*
 * Receives the final OcrResult of one OCR request, success or error.
 */
package com.valmeza.ocr.lib.callback;

import com.valmeza.ocr.lib.constants.OcrResult;

public interface OCRCallback {

    void onSuccess(OcrResult ocrResult);

    void onError(OcrResult ocrResult);
}
