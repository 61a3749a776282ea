package com.yn.bbc.server.payment.api.service;

/**
 * Called at start by PaymentApplication and again by the tests, so it must be repeatable.
 */
public interface PayBridgeConfigService {

    /**
     * Stores the settings of every pay bridge, keeping the values already set.
     */
    void init();
}
