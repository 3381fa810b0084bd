package stubs.cryptopro;

import java.security.PrivateKey;

/**
 * Part of the CryptoPro JCP stand-in: a GOST R 34.10-2012 private key under its JCP name, held by
 * a BouncyCastle key.
 */
public class GostPrivateKey implements PrivateKey {

    private final PrivateKey bcKey;
    private final String algorithm;

    public GostPrivateKey(PrivateKey bcKey, String algorithm) {
        this.bcKey = bcKey;
        this.algorithm = algorithm;
    }

    PrivateKey bcKey() {
        return bcKey;
    }

    @Override
    public String getAlgorithm() {
        return algorithm;
    }

    @Override
    public String getFormat() {
        return bcKey.getFormat();
    }

    @Override
    public byte[] getEncoded() {
        return bcKey.getEncoded();
    }
}
