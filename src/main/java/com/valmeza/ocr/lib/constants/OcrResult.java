/*
 * Result given to OCRCallback. code holds a result code such as an OCRErrorCode value, msg holds
 * the reason, image holds the base64 JPEG when one was picked or taken, and data holds the
 * recognised content. The no-argument constructor and setters let it be built from parsed JSON,
 * where data stays as the parser's object (the tests read it as a JSONObject). The other
 * constructors leave data null.
 */
package com.valmeza.ocr.lib.constants;

public class OcrResult {

    private String code;
    private String msg;
    private String image;
    // 服务识别出的内容，保持服务返回的样子
    private Object data;

    public OcrResult() {
    }

    public OcrResult(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public OcrResult(String code, String msg, String image) {
        this(code, msg);
        this.image = image;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
