package ru.CryptoPro.JCP.params;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Stand-in for CryptoPro JCP's parameter set: named by its OID.
 */
public interface ParamsInterface extends AlgorithmParameterSpec {

    OID getOID();
}
