package ru.evritro.totp;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import ru.evritro.totp.exceptions.GeneralVerifierException;
import ru.evritro.totp.exceptions.WrongPassVerifierException;
import ru.evritro.totp.exceptions.WrongPrefixVerifierException;

/**
 * Хранит ключ {@link #init(Key)} и используя его возвращает номер карты,
 * если баркод и TOTP код проходят проверку
 */
public final class BarcodeVerifier {
    /**
     * Некоторая случайная последовательность байт. Используется при формировании ключа карты
     * (deriveCardKey). Значение подставляется при сборке.
     */
    final static byte[] SALT = new byte[1024];

    public static final String DEFAULT_ALG = "HMACSHA256";
    public static final int DEFAULT_MAX_PASS_LENGTH = 3;
    public static final String DEFAULT_BARCODE_PREFIX = "CM";

    private Mac macMaster;
    private final String prefix;
    private final int passLength;
    private static final int CARD_KEY_LENGTH = 16;

    /**
     * Фабричный метод.
     *
     * @param mac        инициализируемый объект
     * @param prefix     an barcode prefix.
     * @param passLength a number of passcode digits, must be greater than 0 and not greater than 9
     * @return BarcodeVerifier
     * @throws IllegalArgumentException if {@code mac} is null or {@code passLength} is incorrect
     */
    public static BarcodeVerifier createInstance(Mac mac, String prefix, int passLength) {
        if (mac == null)
            throw new IllegalArgumentException("Argument 'mac' must not be null");
        // Accepted pass lengths run from 1 to DEFAULT_MAX_PASS_LENGTH * 3, which is 9.
        if (passLength <= 0 || passLength > DEFAULT_MAX_PASS_LENGTH * 3)
            throw new IllegalArgumentException(String.format("Argument 'passLength' must be between 0 and %d", DEFAULT_MAX_PASS_LENGTH * 3));
        // A null prefix becomes empty. Every barcode then passes the prefix check, and everything
        // before the passcode is taken as the card number.
        return new BarcodeVerifier(mac, (prefix == null ? "" : prefix), passLength);
    }

    /**
     * Фабричный метод с использованием предопределенных параметров:
     * <br> алгоритм hash хеширования = {@value #DEFAULT_ALG}
     * <br> префикс = {@value #DEFAULT_BARCODE_PREFIX}
     * <br> количество символов в коде проверки = {@value #DEFAULT_MAX_PASS_LENGTH}
     *
     * @return BarcodeVerifier
     * @throws GeneralVerifierException
     */
    public static BarcodeVerifier createInstance() throws GeneralVerifierException {
        try {
            return new BarcodeVerifier(Mac.getInstance(DEFAULT_ALG), DEFAULT_BARCODE_PREFIX, DEFAULT_MAX_PASS_LENGTH);
        } catch (NoSuchAlgorithmException e) {
            throw new GeneralVerifierException(e);
        }
    }

    /**
     * CRC-8 over buffer[pos, end), with initial value 0xFF and polynomial 0x31, shifting MSB
     * first. It only picks the salt offset, but the generating side must compute it bit for bit
     * the same, or the keys differ.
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


    /**
     * С помощью ключа и алгоритма hash хеширования инициализируем вспомогательный объект,
     * который используем для получения "ключа карты" (cardKey)  из данных карты (CardData)
     *
     * @param key для hmac криптографии
     * @throws InvalidKeyException
     */
    public void init(Key key) throws InvalidKeyException {
        // Call this before any verification. Until then macMaster.doFinal in deriveCardKey throws
        // IllegalStateException. All calls share this Mac, so one instance used from several
        // threads needs outside synchronization.
        macMaster.init(key);
    }

    /**
     * Выполняет проверку TOTP кода. Используются предопределяемые значения <code>interval</code>
     * = 30, <code>verifierTolerance</code> = 1
     *
     * @param barcode не null
     * @return string value of card number
     * @throws WrongPrefixVerifierException если не совпавший с заданным префикс
     * @throws WrongPassVerifierException   если TOTP код не совпал
     * @throws IllegalArgumentException     if <code>barcode</code> is null
     * @throws GeneralVerifierException
     * @see #DEFAULT_MAX_PASS_LENGTH
     * @see #createInstance(javax.crypto.Mac, String, int)
     * @see #init(java.security.Key)
     */
    public String verifyAndExtractCardNumber(String barcode) throws GeneralVerifierException {
        return verifyAndExtractCardNumber(barcode, 30);
    }

    /**
     * Выполняет проверку TOTP кода. Используется предопределяемое значение <code>verifierTolerance</code>
     * = 1
     *
     * @param barcode   не null
     * @param interval частота обновления TOTP кода
     * @return value of card number
     * @throws GeneralVerifierException
     * @see #DEFAULT_MAX_PASS_LENGTH
     * @see #createInstance(javax.crypto.Mac, String, int)
     * @see #init(java.security.Key)
     */
    public String verifyAndExtractCardNumber(String barcode, int interval) throws GeneralVerifierException {
        if (barcode == null)
            throw new IllegalArgumentException("Argument 'barcode' must not be null");
        if (interval <= 0)
            throw new IllegalArgumentException("Argument 'interval' must be greater then 0");

        // The message shows at most prefix.length() leading characters of the barcode.
        if (!barcode.startsWith(prefix))
            throw new WrongPrefixVerifierException(String.format("%s, expected value: %s", barcode.substring(0, Math.min(prefix.length(), barcode.length())), prefix));
        // This keeps the substrings below in range. A barcode of exactly prefix plus passcode
        // yields an empty card number.
        if (barcode.length() < prefix.length() + passLength)
            throw new WrongPassVerifierException(String.format("%s", barcode.substring(prefix.length())));

        // Example: with prefix "CM" and passLength 3, the barcode "CM123456789" gives pass "789",
        // number "123456" and card data "CM123456".
        String rx_pass = extractPass(barcode);
        String cardNumber = extractNumber(barcode);
        boolean realResult = false;
        try {
            Key cardKey = deriveCardKey(extractCardData(barcode));
            // getBytes() uses the platform default charset, so the generator must encode the same
            // way. The step below is epoch milliseconds divided by interval * 1000 in int
            // arithmetic: interval 30 turns 95000 ms into step 3, and intervals above 2147483
            // overflow.
            byte[] challenge = (prefix + cardNumber).getBytes();
            //Считаем шаг от "начала времен"
            long counter = System.currentTimeMillis() / (interval * 1000);

            //Чтобы не менять состояние основного Mac  экземпляра, созданим такой же и инициализируем ключом
            Mac work_mac = Mac.getInstance(macMaster.getAlgorithm());
            // The card key, not the master key, drives the passcode. The separate Mac leaves
            // macMaster holding the master key for later calls.
            work_mac.init(cardKey);
            realResult = new PasscodeGenerator(work_mac, passLength)
                    .verifyTimeoutCode(rx_pass, counter, 1, 1, challenge);

        } catch (GeneralSecurityException e) {
            // Only GeneralSecurityException is wrapped. An IllegalStateException from an
            // uninitialized master Mac passes through as is.
            throw new GeneralVerifierException(e);
        }
        if (!realResult)
            throw new WrongPassVerifierException(String.format("%s", rx_pass));

        return cardNumber;
    }


    /**
     * The card key depends on the master key, SALT and the whole card data, prefix included.
     */
    private Key deriveCardKey(String cardData) {
        //копируем данные карты в копию SALT со смещением, равным crc8 данных карты
        byte[] _tempSeed = SALT.clone();
        byte[] cardBytes = cardData.getBytes();
        // The CRC covers every byte but the last, giving an offset of 0 to 255. Card data longer
        // than 769 bytes then no longer fits in the 1024-byte copy, and arraycopy throws
        // IndexOutOfBoundsException.
        int offset = 0xff & crc8(cardBytes, 0, cardBytes.length - 1);
        System.arraycopy(cardBytes, 0, _tempSeed, offset, cardBytes.length);
        // The seed length equals the MAC output length, which is 32 bytes for HmacSHA256.
        byte[] _seed = macMaster.doFinal(_tempSeed);


        int i = 0;
        byte[] cardKey = new byte[CARD_KEY_LENGTH];
        while (i < cardKey.length) {

            // Byte i is paired with byte i + 16. With a seed of 32 or more bytes, the 0xA5
            // fallbacks never apply.
            byte f = (i < _seed.length ? _seed[i] : (byte) 0xA5);
            byte s = (i + cardKey.length < _seed.length ? _seed[i + cardKey.length] : (byte) 0xA5);

            // Each half is chosen by the low bit of the other byte. The ints are sign-extended,
            // but the cast to byte keeps only the low 8 bits.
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
        return new SecretKeySpec(cardKey,"");
    }

    private String extractCardData(String barcode) {
        return barcode.substring(0, barcode.length() - passLength);
    }

    private String extractNumber(String inData) {
        return inData.substring(prefix.length(), inData.length() - passLength);
    }

    private String extractPass(String inData) {
        return inData.substring(inData.length() - passLength, inData.length());
    }

    private BarcodeVerifier(Mac mac, String prefix, int passLength) {
        this.macMaster = mac;
        this.prefix = prefix;
        this.passLength = passLength;
    }
}
