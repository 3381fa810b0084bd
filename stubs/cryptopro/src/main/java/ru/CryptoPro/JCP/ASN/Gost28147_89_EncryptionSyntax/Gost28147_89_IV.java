package ru.CryptoPro.JCP.ASN.Gost28147_89_EncryptionSyntax;

import com.objsys.asn1j.runtime.Asn1OctetString;

/**
 * Stand-in for CryptoPro JCP's Gost28147-89-IV, an OCTET STRING of 8 bytes.
 */
public class Gost28147_89_IV extends Asn1OctetString {

    public Gost28147_89_IV() {
    }

    public Gost28147_89_IV(byte[] value) {
        super(value);
    }
}
