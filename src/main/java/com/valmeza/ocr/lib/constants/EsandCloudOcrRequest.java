/*
 * Wraps a business-parameter JSON string as a request body; fastjson serialises it through
 * getBizContent as {"bizContent": "..."}.
 */
package com.valmeza.ocr.lib.constants;

import com.alibaba.fastjson.JSON;

/**
 * ESAND_CLOUD 识别请求，bizContent 为业务参数的 JSON
 */
public class EsandCloudOcrRequest {

    private String bizContent;

    public EsandCloudOcrRequest(String bizContent) {
        this.bizContent = bizContent;
    }

    public String getBizContent() {
        return bizContent;
    }

    public String toJson() {
        return JSON.toJSONString(this);
    }
}
