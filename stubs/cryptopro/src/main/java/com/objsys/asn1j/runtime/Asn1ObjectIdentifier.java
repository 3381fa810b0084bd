package com.objsys.asn1j.runtime;

import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encodable;

/**
 * Stand-in for the ASN.1 runtime's OBJECT IDENTIFIER; its arcs are in {@code value}.
 */
public class Asn1ObjectIdentifier extends Asn1Type {

    public int[] value;

    public Asn1ObjectIdentifier() {
    }

    public Asn1ObjectIdentifier(int[] value) {
        this.value = value;
    }

    @Override
    public ASN1Encodable toAsn1() {
        StringBuilder oid = new StringBuilder();
        for (int arc : value) {
            oid.append(oid.length() == 0 ? "" : ".").append(arc);
        }
        return new org.bouncycastle.asn1.ASN1ObjectIdentifier(oid.toString());
    }

    @Override
    public void fromAsn1(ASN1Encodable value) throws Asn1Exception {
        if (!(value instanceof org.bouncycastle.asn1.ASN1ObjectIdentifier)) {
            throw new Asn1Exception("OBJECT IDENTIFIER expected");
        }
        this.value = Arrays.stream(((org.bouncycastle.asn1.ASN1ObjectIdentifier) value).getId().split("\\."))
                .mapToInt(Integer::parseInt).toArray();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Asn1ObjectIdentifier && Arrays.equals(value, ((Asn1ObjectIdentifier) other).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        return toAsn1().toString();
    }
}
