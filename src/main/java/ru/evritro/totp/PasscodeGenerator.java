package ru.evritro.totp;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;

/**
 * Формирует и проверяет одноразовые коды HOTP (RFC 4226). Для TOTP счетчиком
 * служит номер шага времени.
 */
public final class PasscodeGenerator {
    private final Mac mac;
    private final int passCodeLength;
    private final int modulus;

    /**
     * @param mac            объект, инициализированный ключом карты
     * @param passCodeLength a number of passcode digits, from 1 to 9
     */
    public PasscodeGenerator(Mac mac, int passCodeLength) {
        this.mac = mac;
        this.passCodeLength = passCodeLength;
        // Lengths 1 to 9 keep 10^passCodeLength within int; 10^9 is 1000000000.
        this.modulus = (int) Math.pow(10, passCodeLength);
    }

    /**
     * Формирует код: hmac от счетчика (8 байт, big-endian) и <code>challenge</code>,
     * динамическое усечение до 31 бита, остаток от деления на 10^passCodeLength,
     * дополненный нулями слева. С пустым <code>challenge</code> это HOTP RFC 4226.
     *
     * @param state     счетчик (шаг времени)
     * @param challenge байты, добавляемые к счетчику, не null
     * @return код из passCodeLength цифр
     * @throws GeneralSecurityException
     */
    public String generateResponseCode(long state, byte[] challenge) throws GeneralSecurityException {
        // The counter goes in first, then the challenge; doFinal also resets the Mac, so the next
        // call starts from the key alone.
        mac.update(ByteBuffer.allocate(8).putLong(state).array());
        byte[] hash = mac.doFinal(challenge);
        // The low four bits give an offset of 0..15; with a 20-byte hash the four bytes read end
        // at index 18 at most.
        int offset = hash[hash.length - 1] & 0x0F;
        // Clearing the sign bit keeps the value, and so the remainder, non-negative.
        int truncated = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7FFFFFFF;
        // Zero padding keeps the length fixed: 287082 with three digits gives "082".
        return String.format("%0" + passCodeLength + "d", truncated % modulus);
    }

    /**
     * Проверяет код для шагов от <code>currentInterval - pastIntervals</code>
     * до <code>currentInterval + futureIntervals</code> включительно.
     *
     * @param code            проверяемый код
     * @param currentInterval текущий шаг времени
     * @param pastIntervals   допустимое число шагов назад
     * @param futureIntervals допустимое число шагов вперед
     * @param challenge       байты, добавляемые к счетчику, не null
     * @return true, если код совпал с кодом одного из шагов
     * @throws GeneralSecurityException
     */
    public boolean verifyTimeoutCode(String code, long currentInterval, int pastIntervals, int futureIntervals,
                                     byte[] challenge) throws GeneralSecurityException {
        for (long step = currentInterval - pastIntervals; step <= currentInterval + futureIntervals; step++) {
            if (generateResponseCode(step, challenge).equals(code))
                return true;
        }
        return false;
    }
}
