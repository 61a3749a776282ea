/*
 * Carries what a caller supplies for a new payment: the amount, the bridge that collects it, the
 * payer, and the URLs and addresses tied to it. The fields match those of the Payment entity
 * except id and status, which PaymentDTO adds once the payment is stored.
 */
package com.yn.bbc.server.payment.api.dto;

import java.math.BigDecimal;

/**
 * What a caller gives to create a payment; payBridge is the bean name of the bridge that pays it.
 */
public class CreatePaymentDTO {

    /**
     * The caller's serial for the payment; the test helper makes it unique from System.nanoTime.
     */
    private String sn;

    /**
     * The amount to pay; AccountPayBridge compares the stored payment's money against the account
     * amount with compareTo, so scale does not matter (1.0 equals 1.00).
     */
    private BigDecimal money;

    /**
     * Must name a PayBridge bean, since bridge settings are looked up by bean name.
     */
    private String payBridge;

    private String description;

    private String relatedSubject;

    private String relatedUrl;

    private String notifyUrl;

    private String returnUrl;

    private String operatorIp;

    private String payerIp;

    /**
     * The key of the Account that the balance and credit bridges spend from; with no id, those
     * bridges answer that the account does not exist.
     */
    private Long payerId;

    private String openid;

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public BigDecimal getMoney() {
        return money;
    }

    public void setMoney(BigDecimal money) {
        this.money = money;
    }

    public String getPayBridge() {
        return payBridge;
    }

    public void setPayBridge(String payBridge) {
        this.payBridge = payBridge;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRelatedSubject() {
        return relatedSubject;
    }

    public void setRelatedSubject(String relatedSubject) {
        this.relatedSubject = relatedSubject;
    }

    public String getRelatedUrl() {
        return relatedUrl;
    }

    public void setRelatedUrl(String relatedUrl) {
        this.relatedUrl = relatedUrl;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public String getReturnUrl() {
        return returnUrl;
    }

    public void setReturnUrl(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    public String getOperatorIp() {
        return operatorIp;
    }

    public void setOperatorIp(String operatorIp) {
        this.operatorIp = operatorIp;
    }

    public String getPayerIp() {
        return payerIp;
    }

    public void setPayerIp(String payerIp) {
        this.payerIp = payerIp;
    }

    public Long getPayerId() {
        return payerId;
    }

    public void setPayerId(Long payerId) {
        this.payerId = payerId;
    }

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }
}
