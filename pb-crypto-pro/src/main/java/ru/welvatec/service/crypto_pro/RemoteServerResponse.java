package ru.welvatec.service.crypto_pro;

/**
 * What a remote server answered: status code, status message and body.
 */
public class RemoteServerResponse {

    private final Integer code;
    private final String message;
    private final byte[] body;

    /**
     * The array is stored as given, and getBody returns that same array, so a change made on
     * either side is seen by the other.
     */
    public RemoteServerResponse(Integer code, String message, byte[] body) {
        this.code = code;
        this.message = message;
        this.body = body;
    }

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public byte[] getBody() {
        return body;
    }
}
