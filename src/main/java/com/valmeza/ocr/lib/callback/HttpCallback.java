/*
 * Gets the HTTP status (-1 when unanswered) and reply body.
 */
package com.valmeza.ocr.lib.callback;

public interface HttpCallback {

    void onCompeleted(int code, String repStr);
}
