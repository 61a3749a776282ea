package com.yn.bbc.server.common.api.exception;

/**
 * A request that the business rules refuse; the message is shown to the caller.
 */
public class BusinessException extends RuntimeException {

    /**
     * Unchecked, so service code can throw it without declaring it.
     */
    public BusinessException(String message) {
        super(message);
    }
}
