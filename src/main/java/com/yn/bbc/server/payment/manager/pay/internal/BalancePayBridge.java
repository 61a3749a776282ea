/*
 * The bean "balancePayBridge", which pays from the payer's balance through AccountPayBridge.pay,
 * passing the balance getter and setter and the message for too little balance.
 */
package com.yn.bbc.server.payment.manager.pay.internal;

import com.yn.bbc.server.payment.api.dto.InstantPayResultDTO;
import com.yn.bbc.server.payment.entity.Account;
import com.yn.bbc.server.payment.entity.Payment;

import org.springframework.stereotype.Component;

/**
 * 余额支付
 */
@Component("balancePayBridge")
public class BalancePayBridge extends AccountPayBridge {

    @Override
    public String getPayWay() {
        return "余额支付";
    }

    /**
     * Gives the same checks and result codes as pay: "500" on failure, "200" once the balance is
     * reduced.
     */
    public InstantPayResultDTO balancePay(Payment payment, String payPassword) {
        return pay(payment, payPassword, Account::getBalance, Account::setBalance, "余额不足");
    }
}
