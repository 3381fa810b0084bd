package ru.CryptoPro.JCP.spec;

import java.security.spec.AlgorithmParameterSpec;

import ru.CryptoPro.JCP.params.OID;

/**
 * Stand-in for CryptoPro JCP's GOST 28147-89 cipher parameters: IV and S-box parameter set.
 */
public class GostCipherSpec implements AlgorithmParameterSpec {

    private final byte[] iv;
    private final OID cryptParams;

    public GostCipherSpec(byte[] iv, OID cryptParams) {
        this.iv = iv;
        this.cryptParams = cryptParams;
    }

    public byte[] getIV() {
        return iv;
    }

    public OID getCryptParams() {
        return cryptParams;
    }
}
