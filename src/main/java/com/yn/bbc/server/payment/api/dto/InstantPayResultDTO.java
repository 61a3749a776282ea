package com.yn.bbc.server.payment.api.dto;

/**
 * The outcome of a payment made at once: status "200" when paid, otherwise a failure code.
 */
public class InstantPayResultDTO {

    private String status;

    private String msg;

    private Boolean succ;

    /**
     * status and succ go together: "200" with true and "500" with false, as AccountPayBridge
     * builds them. msg is empty on success.
     */
    public InstantPayResultDTO(String status, String msg, Boolean succ) {
        this.status = status;
        this.msg = msg;
        this.succ = succ;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Boolean getSucc() {
        return succ;
    }

    public void setSucc(Boolean succ) {
        this.succ = succ;
    }
}
