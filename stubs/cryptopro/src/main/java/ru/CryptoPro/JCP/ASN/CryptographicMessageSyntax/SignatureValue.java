package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1OctetString;

/**
 * Stand-in for CryptoPro JCP's CMS SignatureValue, an OCTET STRING.
 */
public class SignatureValue extends Asn1OctetString {

    public SignatureValue() {
    }

    public SignatureValue(byte[] value) {
        super(value);
    }
}
