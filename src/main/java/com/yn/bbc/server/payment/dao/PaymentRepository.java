package com.yn.bbc.server.payment.dao;

import com.yn.bbc.server.payment.entity.Payment;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PaymentRepository extends JpaRepository<Payment, Long> {

    /**
     * The payment with this id, or null.
     */
    default Payment findOne(Long id) {
        // findById throws on a null id, so callers must pass a non-null one.
        return findById(id).orElse(null);
    }
}
