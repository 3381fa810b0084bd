package ru.CryptoPro.JCP.ASN.Gost28147_89_EncryptionSyntax;

/**
 * Stand-in for CryptoPro JCP's GOST 28147-89 OID values.
 */
public final class _Gost28147_89_EncryptionSyntaxValues {

    /** GOST 28147-89 content encryption (RFC 4357). */
    public static final int[] id_Gost28147_89 = {1, 2, 643, 2, 2, 21};

    private _Gost28147_89_EncryptionSyntaxValues() {
    }
}
