package ru.CryptoPro.JCP.tools;

/**
 * Stand-in for CryptoPro JCP's array tools.
 */
public final class Array {

    private Array() {
    }

    public static String toHexString(byte[] data) {
        return HexString.toHexNoSpaces(data);
    }
}
