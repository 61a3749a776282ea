package com.yn.bbc.server.payment.entity;

import java.math.BigDecimal;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * A payer's own money in the shop: the balance, and the credit line left, and the BCrypt hash of
 * the pay password that spends them. The shop's other parts keep these rows; this module only
 * spends them.
 */
@Entity
public class Account {

    /**
     * This is the payer id itself and is not generated, so it must equal Payment.payerId.
     */
    @Id
    private Long payerId;

    /**
     * A payment larger than the balance or credit is refused, so paying never drives either below
     * zero when it starts at zero or above.
     */
    private BigDecimal balance;

    private BigDecimal credit;

    private String payPassword;

    public Long getPayerId() {
        return payerId;
    }

    public void setPayerId(Long payerId) {
        this.payerId = payerId;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public BigDecimal getCredit() {
        return credit;
    }

    public void setCredit(BigDecimal credit) {
        this.credit = credit;
    }

    public String getPayPassword() {
        return payPassword;
    }

    public void setPayPassword(String payPassword) {
        this.payPassword = payPassword;
    }
}
