/*
 * Holds the result of extracting content: the payload bytes plus algorithm, issuer and subject
 * strings, set once in the constructor and only read afterwards.
 */
package ru.welvatec.service.crypto_pro;

public class ExtractedCMSContent {

    private final byte[] data;
    private final String algorithm;
    private final String issuer;
    private final String subject;

    /**
     * Arguments are stored as passed, with no checks, so any of them may be null.
     */
    public ExtractedCMSContent(byte[] data, String algorithm, String issuer, String subject) {
        this.data = data;
        this.algorithm = algorithm;
        this.issuer = issuer;
        this.subject = subject;
    }

    public byte[] getData() {
        return data;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getSubject() {
        return subject;
    }
}
