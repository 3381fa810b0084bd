package ru.CryptoPro.CAdES.exception;

/**
 * Stand-in for CryptoPro CAdES's failure.
 */
public class CAdESException extends Exception {

    public CAdESException(String message) {
        super(message);
    }

    public CAdESException(String message, Throwable cause) {
        super(message, cause);
    }
}
