/*
 * Unchecked exception for conversion and configuration failures, optionally wrapping the
 * underlying cause.
 */
package ru.welvatec.service.wordtopdf;

public class WordToPdfException extends RuntimeException {

  public WordToPdfException(String message, Throwable cause) {
    super(message, cause);
  }

  public WordToPdfException(String message) {
    super(message);
  }

}
