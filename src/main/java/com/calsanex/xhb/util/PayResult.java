/*
 * Parses an Alipay synchronous result string and keeps only its resultStatus value. That value
 * stays null when the input is empty or has no resultStatus part.
 */
package com.calsanex.xhb.util;

import android.text.TextUtils;

/**
 * 支付宝的同步返回结果：resultStatus={9000};memo={...};result={...}
 */
public class PayResult {
    private String resultStatus;

    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        for (String resultParam : rawResult.split(";")) {
            if (resultParam.startsWith("resultStatus")) {
                // Example: in "resultStatus={9000}" the cut runs from index 14, just after "={",
                // up to the last "}", giving "9000".
                resultStatus = resultParam.substring(resultParam.indexOf("={") + 2, resultParam.lastIndexOf("}"));
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
