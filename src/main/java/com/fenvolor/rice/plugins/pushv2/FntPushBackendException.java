/*
 * Checked exception that passes its message to Exception and keeps the backend's status code.
 */
package com.fenvolor.rice.plugins.pushv2;

// Backend answer outside 2xx to an attempt of postWithRetry; reported to Crashlytics without retry.
public class FntPushBackendException extends Exception {

    private final int responseCode;

    public FntPushBackendException(String message, int responseCode) {
        super(message);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
