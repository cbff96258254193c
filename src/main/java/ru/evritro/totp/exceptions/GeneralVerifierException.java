/*
 * Checked base exception for verifier failures: one catch clause handles all its subtypes, and
 * each constructor passes its arguments straight to the matching Exception constructor.
 */
package ru.evritro.totp.exceptions;

public class GeneralVerifierException extends Exception {
    public GeneralVerifierException() {
    }

    public GeneralVerifierException(final String message) {
        super(message);
    }

    public GeneralVerifierException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public GeneralVerifierException(final Throwable cause) {
        super(cause);
    }

    /**
     * Passing false here skips recording suppressed exceptions or capturing the stack trace.
     */
    public GeneralVerifierException(final String message, final Throwable cause,
                                    final boolean enableSuppression, final boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
