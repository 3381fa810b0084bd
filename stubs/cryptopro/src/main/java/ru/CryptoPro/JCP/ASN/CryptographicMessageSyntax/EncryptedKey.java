package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1OctetString;

/**
 * Stand-in for CryptoPro JCP's CMS EncryptedKey, an OCTET STRING.
 */
public class EncryptedKey extends Asn1OctetString {

    public EncryptedKey() {
    }

    public EncryptedKey(byte[] value) {
        super(value);
    }
}
