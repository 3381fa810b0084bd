/*
 * Unchecked exception that carries a message and, optionally, an underlying cause, so callers need
 * not declare it.
 */
package ru.welvatec.service.crypto_pro;

public class CryptoProException extends RuntimeException {
    public CryptoProException(String message) {
        super(message);
    }

    public CryptoProException(String message, Throwable cause) {
        super(message, cause);
    }

}
