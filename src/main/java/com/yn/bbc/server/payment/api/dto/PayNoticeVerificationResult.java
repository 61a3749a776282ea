package com.yn.bbc.server.payment.api.dto;

/**
 * The check of a gateway's payment notice; msg is the reply the gateway expects.
 */
public class PayNoticeVerificationResult {

    private Boolean succ;

    private String msg;

    /**
     * There are no setters, so a result cannot change after the check.
     */
    public PayNoticeVerificationResult(Boolean succ, String msg) {
        this.succ = succ;
        this.msg = msg;
    }

    public Boolean getSucc() {
        return succ;
    }

    public String getMsg() {
        return msg;
    }
}
