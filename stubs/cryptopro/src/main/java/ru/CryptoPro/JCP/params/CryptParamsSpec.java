package ru.CryptoPro.JCP.params;

/**
 * Stand-in for CryptoPro JCP's parameter set spec: a GOST 28147-89 S-box set or a GOST R 34.10
 * curve, by OID.
 */
public class CryptParamsSpec implements ParamsInterface {

    public static final OID OID_Gost28147_89_Rosstandart_TC26_Z_ParamSet = new OID("1.2.643.7.1.2.5.1.1");

    private final OID oid;

    public CryptParamsSpec(OID oid) {
        this.oid = oid;
    }

    @Override
    public OID getOID() {
        return oid;
    }
}
