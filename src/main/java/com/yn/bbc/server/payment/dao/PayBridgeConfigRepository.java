/*
 * Stores bridge settings; findByBridgeName gives the single row for a bean name, or null.
 */
package com.yn.bbc.server.payment.dao;

import com.yn.bbc.server.payment.entity.PayBridgeConfig;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PayBridgeConfigRepository extends JpaRepository<PayBridgeConfig, Long> {

    PayBridgeConfig findByBridgeName(String bridgeName);
}
