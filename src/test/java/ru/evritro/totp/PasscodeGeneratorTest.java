/*
 * Checks PasscodeGenerator against the RFC 4226 test key and values for six and three digits, and
 * checks the step window and challenge used by verifyTimeoutCode.
 */
package ru.evritro.totp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class PasscodeGeneratorTest {
    private static final byte[] NO_CHALLENGE = new byte[0];

    private static PasscodeGenerator rfc4226Generator(int digits) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("12345678901234567890".getBytes("US-ASCII"), ""));
        return new PasscodeGenerator(mac, digits);
    }

    @Test
    public void matchesRfc4226TestValues() throws Exception {
        PasscodeGenerator six = rfc4226Generator(6);
        assertEquals("755224", six.generateResponseCode(0, NO_CHALLENGE));
        assertEquals("287082", six.generateResponseCode(1, NO_CHALLENGE));
        // 10^3 divides 10^6, so this is the last three digits of 287082, with the leading zero
        // kept by padding.
        assertEquals("082", rfc4226Generator(3).generateResponseCode(1, NO_CHALLENGE));
    }

    @Test
    public void acceptsOnlyCodesWithinOneStepAndSameChallenge() throws Exception {
        PasscodeGenerator gen = rfc4226Generator(6);
        // RFC 4226 Appendix D: steps 3..7 give 969429, 338314, 254676, 287922, 162583
        assertTrue(gen.verifyTimeoutCode("338314", 5, 1, 1, NO_CHALLENGE));
        assertTrue(gen.verifyTimeoutCode("254676", 5, 1, 1, NO_CHALLENGE));
        assertTrue(gen.verifyTimeoutCode("287922", 5, 1, 1, NO_CHALLENGE));
        // The window is steps 4 to 6, so steps 3 and 7 fall outside.
        assertFalse(gen.verifyTimeoutCode("969429", 5, 1, 1, NO_CHALLENGE));
        assertFalse(gen.verifyTimeoutCode("162583", 5, 1, 1, NO_CHALLENGE));
        // The challenge enters the hmac after the counter, so this code is expected to match no
        // step.
        assertFalse(gen.verifyTimeoutCode("254676", 5, 1, 1, "CM1".getBytes()));
    }
}
