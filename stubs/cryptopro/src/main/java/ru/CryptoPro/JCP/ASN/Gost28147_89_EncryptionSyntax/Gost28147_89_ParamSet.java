package ru.CryptoPro.JCP.ASN.Gost28147_89_EncryptionSyntax;

import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;

/**
 * Stand-in for CryptoPro JCP's Gost28147-89-ParamSet, the OID of an S-box parameter set.
 */
public class Gost28147_89_ParamSet extends Asn1ObjectIdentifier {

    public Gost28147_89_ParamSet() {
    }

    public Gost28147_89_ParamSet(int[] value) {
        super(value);
    }
}
