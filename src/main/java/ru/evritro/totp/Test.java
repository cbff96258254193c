/*
 * Rebuilds by hand the barcode a card generator would produce, then checks it with BarcodeVerifier
 * and prints each step. A master HMAC key derives a per-card key from the salt and the card data.
 * That key drives PasscodeGenerator for the current time step, and the code is appended to the
 * prefix plus card number. A verifier built with the same algorithm, key, prefix and code length
 * must then return the card number. Both sides must use the same interval, or their counters
 * differ.
 */
package ru.evritro.totp;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import ru.evritro.tools.HexString;
import ru.evritro.totp.exceptions.GeneralVerifierException;

/**
 * <p>
 * Воспроизведение кода генератора и парсера штрихкода.
 * </p>
 */
public class Test {
    public static void main(String[] args) throws GeneralSecurityException, InterruptedException {


        final String algorythm = "HMACSHA256";
        final String keyHex = "404142434445464748494a4b4c4d4e4f"; // 16 байт
        final String prefix = "CM";
        final int codeLength = 3;
        final String cardNumber = "9643770201020376174";
        final int interval = 600;
        final String cardData = prefix + cardNumber;


        Mac macMaster = Mac.getInstance(algorythm);
        macMaster.init(new SecretKeySpec(HexString.parseHexString(keyHex), ""));


        //Формируем  cardKey
        //Копируем cardData в копию SALT со смещением idx = crc8(cardData),
        //результат прогоняем через  Mac macMaster, из полученных байт смешиванием получаем cardKey

        byte[] _tempSeed  = BarcodeVerifier.SALT.clone();
        byte[] cardBytes = cardData.getBytes();
        // The offset is the CRC-8 of every card byte except the last, in 0..255, as in
        // deriveCardKey, so both sides place the data at the same spot; 21 bytes at offset 255
        // still end inside the 1024-byte salt.
        int offset = 0xff & crc8(cardBytes, 0, cardBytes.length - 1);
        System.arraycopy(cardBytes, 0, _tempSeed, offset, cardBytes.length);
        byte[] _seed = macMaster.doFinal(_tempSeed);

        System.out.printf("cardKeyMat: %s%n",  HexString.hexify(_seed));

        int i = 0;
        byte[] cardKey = new byte[16];
        // HMAC-SHA256 yields 32 bytes, so f and s come from seed[i] and seed[i+16] and the 0xA5
        // fallback is not reached here. Example: f=0x01, s=0x02 gives fx low byte 0x5D, sx 0x67,
        // key byte 0x3A.
        while (i < cardKey.length) {

            byte f = (i < _seed.length ? _seed[i] : (byte) 0xA5);
            byte s = (i + cardKey.length < _seed.length ? _seed[i + cardKey.length] : (byte) 0xA5);

            int fx;
            if ((s & 0x01) != 0)
                fx = f;
            else
                fx = ~f ^ 0xA3;

            int sx;
            if ((f & 0x01) == 0)
                sx = ~s;
            else
                sx = s ^ 0x65;

            cardKey[i] = (byte) (fx ^ sx);
            i++;
        }
        System.out.printf("cardKey: %s%n",  HexString.hexify(cardKey));


        Key cardKeySpec = new SecretKeySpec(cardKey, "");
        Mac mac = Mac.getInstance(macMaster.getAlgorithm());
        mac.init(cardKeySpec);

        PasscodeGenerator cspgen = new PasscodeGenerator(mac, codeLength);
        // Counts 600-second windows; the verifier divides by the same interval, so both reach the
        // same step.
        long currTimeStep = System.currentTimeMillis() / (interval * 1000);
        String code = cspgen.generateResponseCode(currTimeStep, cardData.getBytes());
        System.out.printf("interval: %d%n", interval);
        System.out.printf("cardData: %s%n", cardData);
        System.out.printf("code: %s%n", code);

        // The verifier splits this back: the last codeLength characters are the code, and the rest
        // after the prefix is the card number.
        String barcode = cardData + code;
        System.out.printf("barcode: %s%n", barcode);
        Mac macMaster1 = Mac.getInstance(algorythm);
        BarcodeVerifier cv = BarcodeVerifier.createInstance(macMaster1, prefix, codeLength);

        cv.init( new SecretKeySpec(HexString.parseHexString(keyHex), "") );


        for (int j = 0; j < 1; j++) {

            try {
                String result = cv.verifyAndExtractCardNumber(barcode, interval);
                System.out.printf("verifiedCardNumber: %s%n", result);

            } catch (GeneralVerifierException ex) {
                System.out.println(ex.toString());
            }
        }
    }

    /**
     * CRC-8 with polynomial 0x31 and start value 0xFF over buffer[pos..end), most significant bit
     * first, the same steps as the verifier's routine.
     */
    private static byte crc8(byte[] buffer, int pos, int end) {
        byte crc = (byte) 0xFF;
        for (int k = pos; k < end; k++) {
            crc ^= buffer[k];
            byte bit = 8;
            do {
                if ((crc & 0x80) != 0)
                    crc = (byte) ((crc << 1) ^ 0x31);
                else
                    crc <<= 1;
            } while (--bit != 0);
        }
        return crc;
    }
}
