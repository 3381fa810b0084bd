package ru.CryptoPro.CAdES;

/**
 * Stand-in for CryptoPro CAdES's signature types.
 */
public final class CAdESType {

    public static final Integer CAdES_BES = 1;
    public static final Integer CAdES_T = 5;

    private CAdESType() {
    }
}
