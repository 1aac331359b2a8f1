/*
 * Target for parsing the reply: the setters fill code and bizContent, whose string then needs a
 * second parse to become an OcrResult.
 */
package com.valmeza.ocr.lib.constants;

/**
 * ESAND_CLOUD 识别应答，bizContent 为 OcrResult 的 JSON
 */
public class EsandCloudOcrResponse {

    private String code;
    private String bizContent;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getBizContent() {
        return bizContent;
    }

    public void setBizContent(String bizContent) {
        this.bizContent = bizContent;
    }
}
