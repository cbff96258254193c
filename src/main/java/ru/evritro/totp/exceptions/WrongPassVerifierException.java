/*
 * Final, message-only subtype, catchable alone or through GeneralVerifierException.
 */
package ru.evritro.totp.exceptions;

public final class WrongPassVerifierException extends GeneralVerifierException {
    public WrongPassVerifierException(final String message) {
        super(message);
    }
}
