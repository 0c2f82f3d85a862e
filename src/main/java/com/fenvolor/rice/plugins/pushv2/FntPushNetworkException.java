/*
 * Checked exception that passes its message and underlying cause straight to Exception.
 */
package com.fenvolor.rice.plugins.pushv2;

// Network failure that exhausted every attempt of postWithRetry; reported to Crashlytics.
public class FntPushNetworkException extends Exception {

    public FntPushNetworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
