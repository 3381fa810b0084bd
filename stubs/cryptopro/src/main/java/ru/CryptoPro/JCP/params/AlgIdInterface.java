package ru.CryptoPro.JCP.params;

/**
 * Stand-in for CryptoPro JCP's algorithm identifier of a GOST key.
 */
public interface AlgIdInterface {

    /** The ASN.1 AlgorithmIdentifier. */
    Object getDecoded();

    /** The key's curve parameter set. */
    ParamsInterface getParams();

    /** The GOST 28147-89 parameter set for encryption with the key. */
    ParamsInterface getCryptParams();
}
