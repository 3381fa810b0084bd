package ru.CryptoPro.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1Type;

/**
 * Stand-in for CryptoPro JCP's Name (an RDN sequence), kept as its DER/BER value.
 */
public class Name extends Asn1Type.Raw {

    public void set_rdnSequence(RDNSequence rdnSequence) {
        fromAsn1(rdnSequence.toAsn1());
    }
}
