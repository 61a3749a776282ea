/*
 * A stored payment. Its fields match CreatePaymentDTO, and it adds a generated id and a status.
 * The status starts as ready when the object is built, so a new payment needs no status set.
 * payBridge names the bridge bean that collects the money. For the balance and credit bridges,
 * payerId picks the Account and money is the amount taken from it.
 */
package com.yn.bbc.server.payment.entity;

import com.yn.bbc.server.payment.api.dto.PaymentStatusEnum;

import java.math.BigDecimal;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A payment of an order or a charge; a new one is ready to pay.
 */
@Entity
public class Payment {

    /**
     * Null until the row is first saved; the database assigns it then.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String sn;

    /**
     * AccountPayBridge subtracts this from the chosen account amount, after checking the amount is
     * at least this large.
     */
    private BigDecimal money;

    /**
     * Stored as the constant's name, so renaming a constant leaves existing rows unreadable as
     * that status.
     */
    @Enumerated(EnumType.STRING)
    private PaymentStatusEnum status = PaymentStatusEnum.ready;

    /**
     * The bean name of the bridge; the settings row with the same bridgeName belongs to it.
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
     * Optional for gateway bridges; the account bridges treat a null value as a missing account.
     */
    private Long payerId;

    private String openid;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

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

    public PaymentStatusEnum getStatus() {
        return status;
    }

    public void setStatus(PaymentStatusEnum status) {
        this.status = status;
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
