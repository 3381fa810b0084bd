package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1OctetString;

/**
 * Stand-in for CryptoPro JCP's CMS EncryptedContent, an OCTET STRING.
 */
public class EncryptedContent extends Asn1OctetString {

    public EncryptedContent() {
    }

    public EncryptedContent(byte[] value) {
        super(value);
    }
}
