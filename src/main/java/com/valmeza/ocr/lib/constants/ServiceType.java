/*
 * Selects which recognition address and request format an OCRManager uses.
 */
package com.valmeza.ocr.lib.constants;

public enum ServiceType {
    ALI_CLOUD,
    ESAND_CLOUD
}
