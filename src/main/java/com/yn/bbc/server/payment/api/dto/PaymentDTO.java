/*
 * A created payment as callers see it: the create fields plus the generated id and the current
 * status.
 */
package com.yn.bbc.server.payment.api.dto;

/**
 * A stored payment.
 */
public class PaymentDTO extends CreatePaymentDTO {

    private Long id;

    private PaymentStatusEnum status;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public PaymentStatusEnum getStatus() {
        return status;
    }

    public void setStatus(PaymentStatusEnum status) {
        this.status = status;
    }
}
