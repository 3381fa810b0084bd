package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import stubs.cryptopro.SetOf;

/**
 * Stand-in for CryptoPro JCP's CMS DigestAlgorithmIdentifiers, a SET OF DigestAlgorithmIdentifier.
 */
public class DigestAlgorithmIdentifiers extends SetOf<DigestAlgorithmIdentifier> {

    public DigestAlgorithmIdentifiers() {
        super(DigestAlgorithmIdentifier.class, 0);
    }

    public DigestAlgorithmIdentifiers(int size) {
        super(DigestAlgorithmIdentifier.class, size);
    }
}
