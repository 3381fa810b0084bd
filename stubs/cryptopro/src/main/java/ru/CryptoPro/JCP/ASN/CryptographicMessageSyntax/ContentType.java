package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;

/**
 * Stand-in for CryptoPro JCP's CMS ContentType, an OBJECT IDENTIFIER.
 */
public class ContentType extends Asn1ObjectIdentifier {

    public ContentType() {
    }

    public ContentType(int[] value) {
        super(value);
    }
}
