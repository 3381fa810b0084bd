package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.AlgorithmIdentifier;

/**
 * Stand-in for CryptoPro JCP's CMS KeyEncryptionAlgorithmIdentifier.
 */
public class KeyEncryptionAlgorithmIdentifier extends AlgorithmIdentifier {

    public KeyEncryptionAlgorithmIdentifier() {
    }

    public KeyEncryptionAlgorithmIdentifier(int[] algorithm) {
        super(algorithm);
    }
}
