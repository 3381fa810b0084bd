package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import stubs.cryptopro.SetOf;

/**
 * Stand-in for CryptoPro JCP's CMS CertificateSet, a SET OF CertificateChoices.
 */
public class CertificateSet extends SetOf<CertificateChoices> {

    public CertificateSet() {
        super(CertificateChoices.class, 0);
    }

    public CertificateSet(int size) {
        super(CertificateChoices.class, size);
    }
}
