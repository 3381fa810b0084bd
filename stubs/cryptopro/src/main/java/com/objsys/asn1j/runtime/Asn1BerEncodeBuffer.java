package com.objsys.asn1j.runtime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;

/**
 * Stand-in for the ASN.1 runtime's encode buffer: collects the DER encodings of the values encoded
 * into it.
 */
public class Asn1BerEncodeBuffer {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    void append(ASN1Encodable value) throws Asn1Exception {
        try {
            bytes.write(value.toASN1Primitive().getEncoded(ASN1Encoding.DER));
        } catch (IOException e) {
            throw new Asn1Exception("Encoding failed: " + e.getMessage(), e);
        }
    }

    public byte[] getMsgCopy() {
        return bytes.toByteArray();
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(getMsgCopy());
    }

    public void reset() {
        bytes.reset();
    }
}
