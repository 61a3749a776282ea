/*
 * The bean "creditPayBridge", which runs AccountPayBridge.pay against the account's credit field,
 * so a successful payment lowers the credit left.
 */
package com.yn.bbc.server.payment.manager.pay.internal;

import com.yn.bbc.server.payment.api.dto.InstantPayResultDTO;
import com.yn.bbc.server.payment.entity.Account;
import com.yn.bbc.server.payment.entity.Payment;

import org.springframework.stereotype.Component;

/**
 * 信用支付: pays from the payer's credit line
 */
@Component("creditPayBridge")
public class CreditPayBridge extends AccountPayBridge {

    @Override
    public String getPayWay() {
        return "信用支付";
    }

    /**
     * A failure returns "500" with the credit message when credit is below the payment's money;
     * nothing is saved in that case.
     */
    public InstantPayResultDTO creditPay(Payment payment, String payPassword) {
        return pay(payment, payPassword, Account::getCredit, Account::setCredit, "信用额度不足");
    }
}
