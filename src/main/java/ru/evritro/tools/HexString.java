package ru.evritro.tools;

/**
 * Преобразование массива байт в шестнадцатеричную строку и обратно
 */
public final class HexString {
    /**
     * Разбирает шестнадцатеричную строку, две цифры на байт.
     *
     * @param hex строка вида "404142", не null
     * @return байты в порядке следования в строке
     * @throws NumberFormatException если в строке есть не шестнадцатеричные символы
     */
    public static byte[] parseHexString(String hex) {
        // Two characters per byte, so a trailing odd character is ignored; an empty string gives
        // an empty array.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    /**
     * Формирует шестнадцатеричную строку, две цифры (строчные) на байт.
     *
     * @param bytes не null
     * @return строка длиной <code>2 * bytes.length</code>
     */
    public static String hexify(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        // %02x formats a byte as unsigned, so -1 gives "ff".
        for (byte b : bytes)
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
