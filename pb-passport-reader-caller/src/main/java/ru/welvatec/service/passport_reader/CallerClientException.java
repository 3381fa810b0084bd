/*
 * Unchecked exception the client raises when preparing or running the recognition child process
 * fails.
 */
package ru.welvatec.service.passport_reader;

public class CallerClientException extends RuntimeException {

    public CallerClientException(String message) {
        super(message);
    }

    public CallerClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
