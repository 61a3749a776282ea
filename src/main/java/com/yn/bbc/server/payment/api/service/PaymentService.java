/*
 * Stores a payment and returns it as a DTO.
 */
package com.yn.bbc.server.payment.api.service;

import com.yn.bbc.server.payment.api.dto.PaymentDTO;

public interface PaymentService {

    PaymentDTO save();
}
