package com.objsys.asn1j.runtime;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERNull;

/**
 * Stand-in for the ASN.1 runtime's NULL.
 */
public class Asn1Null extends Asn1Type {

    @Override
    public ASN1Encodable toAsn1() {
        return DERNull.INSTANCE;
    }

    @Override
    public void fromAsn1(ASN1Encodable value) throws Asn1Exception {
        if (!(value instanceof org.bouncycastle.asn1.ASN1Null)) {
            throw new Asn1Exception("NULL expected");
        }
    }
}
