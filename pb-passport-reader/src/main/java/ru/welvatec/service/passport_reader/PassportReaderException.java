/*
 * Unchecked exception the service uses to report failures, with or without an underlying cause.
 */
package ru.welvatec.service.passport_reader;

public class PassportReaderException extends RuntimeException {

    public PassportReaderException(String message) {
        super(message);
    }

    public PassportReaderException(String message, Throwable cause) {
        super(message, cause);
    }
}
