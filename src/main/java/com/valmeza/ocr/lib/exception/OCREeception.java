/*
 * Checked exception; OCRManager's constructor throws it for a null context.
 */
package com.valmeza.ocr.lib.exception;

public class OCREeception extends Exception {

    public OCREeception(String message) {
        super(message);
    }
}
