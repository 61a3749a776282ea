package com.yn.bbc.server.payment.manager.pay;

import com.yn.bbc.server.payment.api.dto.InstantPayResultDTO;
import com.yn.bbc.server.payment.entity.Payment;

/**
 * A bridge that pays at once with the pay code the buyer shows.
 */
public abstract class CodePayBridge extends PayBridge {

    /**
     * The outcome comes back from the call itself. succ and status say whether the money was
     * taken.
     */
    public abstract InstantPayResultDTO codePay(Payment payment, String code);
}
