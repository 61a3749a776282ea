/*
 * Registered as the paymentService bean; its save method takes no arguments and returns null.
 */
package com.yn.bbc.server.payment.service;

import com.yn.bbc.server.payment.api.dto.PaymentDTO;
import com.yn.bbc.server.payment.api.service.PaymentService;

import org.springframework.stereotype.Service;

@Service("paymentService")
public class PaymentServiceImpl implements PaymentService {

	@Override
	public PaymentDTO save() {
		return null;
	}
}
