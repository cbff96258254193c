/*
 * Runs the example program once, reads the card key it prints, and checks BarcodeVerifier against
 * three-digit codes made here from that key for the current 30-second step. The tests expect the
 * card number after the two-letter prefix back, or an exception for a wrong code, prefix, length
 * or argument.
 */
package ru.evritro.totp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.evritro.tools.HexString;
import ru.evritro.totp.exceptions.WrongPassVerifierException;
import ru.evritro.totp.exceptions.WrongPrefixVerifierException;

public class BarcodeVerifierTest {
    private static final String KEY_HEX = "404142434445464748494a4b4c4d4e4f";
    private static final String CARD_DATA = "CM9643770201020376174";

    private static String exampleOutput;
    private static byte[] cardKey;

    @BeforeClass
    public static void runExample() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush in UTF-8 lets everything main prints reach the buffer; finally restores the
        // real stream even if main throws.
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try {
            ru.evritro.totp.Test.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        exampleOutput = captured.toString("UTF-8");
        // Takes the text after the first "cardKey: " up to the next line break and parses it as
        // hex; without that label, index 1 is out of bounds and setup fails for the whole class.
        cardKey = HexString.parseHexString(exampleOutput.split("cardKey: ")[1].split("\\R")[0]);
    }

    /** The card's code for a 30-second step, made with the card key that the example prints. */
    private static String codeAt(long step) throws Exception {
        Mac mac = Mac.getInstance(BarcodeVerifier.DEFAULT_ALG);
        mac.init(new SecretKeySpec(cardKey, ""));
        return new PasscodeGenerator(mac, 3).generateResponseCode(step, CARD_DATA.getBytes());
    }

    private static BarcodeVerifier exampleVerifier() throws Exception {
        BarcodeVerifier verifier = BarcodeVerifier.createInstance();
        verifier.init(new SecretKeySpec(HexString.parseHexString(KEY_HEX), ""));
        return verifier;
    }

    @Test
    public void exampleVerifiesTheBarcodeItMade() {
        // trim drops the trailing line break, so the last printed line must be the verified card
        // number.
        assertTrue(exampleOutput, exampleOutput.trim().endsWith("verifiedCardNumber: 9643770201020376174"));
    }

    @Test
    public void returnsCardNumberForCurrentCode() throws Exception {
        String code = codeAt(System.currentTimeMillis() / 30000);
        assertEquals("9643770201020376174", exampleVerifier().verifyAndExtractCardNumber(CARD_DATA + code));
    }

    @Test
    public void refusesWrongCodePrefixAndArguments() throws Exception {
        long step = System.currentTimeMillis() / 30000;
        Set<String> windowCodes = new HashSet<>();
        for (long s = step - 1; s <= step + 2; s++) // the verifier's step may be one later
            windowCodes.add(codeAt(s));
        String wrong = "000";
        // The set holds at most four codes, so at most four increments happen: if it holds "000"
        // and "001", wrong ends as "002".
        for (int n = 1; windowCodes.contains(wrong); n++)
            wrong = String.format("%03d", n);
        String wrongCode = wrong;

        BarcodeVerifier verifier = exampleVerifier();
        assertThrows(WrongPassVerifierException.class, () -> verifier.verifyAndExtractCardNumber(CARD_DATA + wrongCode));
        assertThrows(WrongPrefixVerifierException.class, () -> verifier.verifyAndExtractCardNumber("XX9643770201020376174123"));
        // Prefix matches but too few characters follow, which is expected as a wrong pass rather
        // than a wrong prefix.
        assertThrows(WrongPassVerifierException.class, () -> verifier.verifyAndExtractCardNumber("CM12"));
        assertThrows(IllegalArgumentException.class, () -> verifier.verifyAndExtractCardNumber(null));
        assertThrows(IllegalArgumentException.class, () -> verifier.verifyAndExtractCardNumber(CARD_DATA + "123", 0));
        Mac mac = Mac.getInstance(BarcodeVerifier.DEFAULT_ALG);
        // This mac is never initialised; the calls only check that a null mac and lengths 0 and 10
        // are rejected.
        assertThrows(IllegalArgumentException.class, () -> BarcodeVerifier.createInstance(null, "CM", 3));
        assertThrows(IllegalArgumentException.class, () -> BarcodeVerifier.createInstance(mac, "CM", 0));
        assertThrows(IllegalArgumentException.class, () -> BarcodeVerifier.createInstance(mac, "CM", 10));
    }
}
