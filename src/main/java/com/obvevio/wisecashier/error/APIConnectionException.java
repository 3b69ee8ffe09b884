package com.obvevio.wisecashier.error;

/**
 * Thrown when a request to the WiseCashier API cannot be made.
 */
public class APIConnectionException extends Exception {
    public APIConnectionException(String message) {
        super(message);
    }
}
