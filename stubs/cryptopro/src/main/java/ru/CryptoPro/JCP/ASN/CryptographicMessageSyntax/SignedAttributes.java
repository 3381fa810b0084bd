package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Attribute;
import stubs.cryptopro.SetOf;

/**
 * Stand-in for CryptoPro JCP's CMS SignedAttributes, a SET OF Attribute; encoded alone it carries
 * the universal SET tag, as CMS signs it.
 */
public class SignedAttributes extends SetOf<Attribute> {

    public SignedAttributes() {
        super(Attribute.class, 0);
    }
}
