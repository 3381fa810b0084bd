package com.objsys.asn1j.runtime;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * Stand-in for the ASN.1 runtime's decode buffer: reads BER/DER values one after another from a
 * byte array.
 */
public class Asn1BerDecodeBuffer {

    private final byte[] data;
    private ASN1InputStream input;

    public Asn1BerDecodeBuffer(byte[] data) {
        this.data = data;
        reset();
    }

    ASN1Primitive next() throws Asn1Exception, IOException {
        ASN1Primitive value;
        try {
            value = input.readObject();
        } catch (RuntimeException e) {
            throw new Asn1Exception("Malformed ASN.1 data: " + e.getMessage(), e);
        }
        if (value == null) {
            throw new Asn1Exception("End of ASN.1 data");
        }
        return value;
    }

    public void reset() {
        input = new ASN1InputStream(data);
    }
}
