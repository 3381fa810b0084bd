package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.AlgorithmIdentifier;

/**
 * Stand-in for CryptoPro JCP's CMS DigestAlgorithmIdentifier.
 */
public class DigestAlgorithmIdentifier extends AlgorithmIdentifier {

    public DigestAlgorithmIdentifier() {
    }

    public DigestAlgorithmIdentifier(int[] algorithm) {
        super(algorithm);
    }
}
