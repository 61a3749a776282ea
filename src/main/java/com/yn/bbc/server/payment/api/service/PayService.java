package com.yn.bbc.server.payment.api.service;

import com.yn.bbc.server.payment.api.dto.CreatePaymentDTO;
import com.yn.bbc.server.payment.api.dto.InstantPayResultDTO;
import com.yn.bbc.server.payment.api.dto.PayWayDTO;
import com.yn.bbc.server.payment.api.dto.PaymentDTO;

import java.util.List;

/**
 * What the shop's other parts call to pay: the enabled pay ways of each channel, a new payment,
 * and paying it.
 */
public interface PayService {

    List<PayWayDTO> listEnabledPayWayInApp();

    List<PayWayDTO> listEnabledPayWayInWeChat();

    List<PayWayDTO> listEnabledPayWayInPc();

    List<PayWayDTO> listEnabledPayWayInWap();

    PaymentDTO createPayment(CreatePaymentDTO createPaymentDTO);

    String getHtmlInvoker(Long paymentId);

    InstantPayResultDTO payByCode(Long paymentId, String code);

    /**
     * Both take the payer's pay password, which the account bridges check against the BCrypt hash
     * in Account.
     */
    InstantPayResultDTO payByCredit(Long paymentId, String payPassword);

    InstantPayResultDTO payByBalance(Long paymentId, String payPassword);
}
