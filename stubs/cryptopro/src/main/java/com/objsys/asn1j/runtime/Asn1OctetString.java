package com.objsys.asn1j.runtime;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;

/**
 * Stand-in for the ASN.1 runtime's OCTET STRING; its bytes are in {@code value}.
 */
public class Asn1OctetString extends Asn1Type {

    public byte[] value;

    public Asn1OctetString() {
    }

    public Asn1OctetString(byte[] value) {
        this.value = value;
    }

    @Override
    public ASN1Encodable toAsn1() {
        return new DEROctetString(value);
    }

    @Override
    public void fromAsn1(ASN1Encodable value) throws Asn1Exception {
        if (!(value instanceof ASN1OctetString)) {
            throw new Asn1Exception("OCTET STRING expected");
        }
        this.value = ((ASN1OctetString) value).getOctets();
    }
}
