/*
 * Final, message-only subtype that callers can catch apart from its parent.
 */
package ru.evritro.totp.exceptions;

public final class WrongPrefixVerifierException extends GeneralVerifierException {
    public WrongPrefixVerifierException(final String message) {
        super(message);
    }
}
