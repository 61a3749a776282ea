/*
 * Reads and writes payer accounts, keyed by payerId.
 */
package com.yn.bbc.server.payment.dao;

import com.yn.bbc.server.payment.entity.Account;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AccountRepository extends JpaRepository<Account, Long> {
}
