/*
 * The states a payment moves through; new payments start at ready.
 */
package com.yn.bbc.server.payment.api.dto;

public enum PaymentStatusEnum {
    ready, progress, succ, failed
}
