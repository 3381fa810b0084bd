package ru.CryptoPro.JCP.Key;

import java.security.PublicKey;

import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.SubjectPublicKeyInfo;
import ru.CryptoPro.JCP.params.AlgIdInterface;
import ru.CryptoPro.JCP.params.AlgIdSpec;

/**
 * Stand-in for CryptoPro JCP's GOST R 34.10-2012 public key, held by a BouncyCastle key; getSpec
 * gives its algorithm identifier (key and cipher parameter sets).
 */
public class GostPublicKey implements PublicKey {

    private final PublicKey bcKey;
    private final String algorithm;

    public GostPublicKey(PublicKey bcKey, String algorithm) {
        this.bcKey = bcKey;
        this.algorithm = algorithm;
    }

    public PublicKey bcKey() {
        return bcKey;
    }

    public AlgIdInterface getSpec() {
        try {
            SubjectPublicKeyInfo info = new SubjectPublicKeyInfo();
            info.decode(new com.objsys.asn1j.runtime.Asn1BerDecodeBuffer(getEncoded()));
            return new AlgIdSpec(info.algorithm);
        } catch (Exception e) {
            throw new IllegalStateException("Malformed public key: " + e.getMessage(), e);
        }
    }

    @Override
    public String getAlgorithm() {
        return algorithm;
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    @Override
    public byte[] getEncoded() {
        return bcKey.getEncoded();
    }
}
