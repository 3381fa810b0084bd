package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.AlgorithmIdentifier;

/**
 * Stand-in for CryptoPro JCP's CMS SignatureAlgorithmIdentifier.
 */
public class SignatureAlgorithmIdentifier extends AlgorithmIdentifier {

    public SignatureAlgorithmIdentifier() {
    }

    public SignatureAlgorithmIdentifier(int[] algorithm) {
        super(algorithm);
    }
}
