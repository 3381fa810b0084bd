package com.objsys.asn1j.runtime;

/**
 * Stand-in for the ASN.1 runtime's encoding or decoding failure.
 */
public class Asn1Exception extends Exception {

    public Asn1Exception(String message) {
        super(message);
    }

    public Asn1Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
