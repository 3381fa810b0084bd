/*
 * Unchecked failure raised when a file cannot be imported or verified.
 */
package ru.welvatec.service.loader_light;

public class LoaderLightException extends RuntimeException {

    public LoaderLightException(String message) {
        super(message);
    }

}
