package ru.welvatec.service.passport_reader;

/**
 * Unchecked failure of Caller that carries the exit code its process ends with.
 */
public class CallerException extends RuntimeException {

    /**
     * Stored as given; a null exit code is kept as null.
     */
    private final Integer exitCode;

    public CallerException(Integer exitCode, String message) {
        super(message);
        this.exitCode = exitCode;
    }

    public Integer getExitCode() {
        return exitCode;
    }
}
