package ru.CryptoPro.JCP.tools;

import java.util.HexFormat;

/**
 * Stand-in for CryptoPro JCP's hex formatting.
 */
public final class HexString {

    private HexString() {
    }

    /** Upper-case hex digits, no separators. */
    public static String toHexNoSpaces(byte[] data) {
        return HexFormat.of().withUpperCase().formatHex(data);
    }
}
