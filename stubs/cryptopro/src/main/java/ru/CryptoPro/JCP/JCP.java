package ru.CryptoPro.JCP;

import java.security.Provider;

/**
 * Stand-in for CryptoPro JCP's main provider "JCP": key stores HDImageStore and CertStore, GOST
 * signatures, digests, key factory (also under the GOST key OIDs), ephemeral key pairs and CPRandom.
 */
public class JCP extends Provider {

    /**
     * This stub registers only the names below, while the real JCP provider also offers further
     * key store types and GOST key pair generators.
     */
    public JCP() {
        super("JCP", "1.0", "GOST provider (stand-in on BouncyCastle)");
        put("KeyStore.HDImageStore", "stubs.cryptopro.HDImageStore");
        put("KeyStore.CertStore", "stubs.cryptopro.CertStore");
        put("Signature.GOST3411_2012_256withGOST3410_2012_256", "stubs.cryptopro.GostSignature$Gost256");
        put("Signature.GOST3411_2012_512withGOST3410_2012_512", "stubs.cryptopro.GostSignature$Gost512");
        put("MessageDigest.GOST3411", "stubs.cryptopro.BcDigest$Gost94");
        put("MessageDigest.GOST3411_2012_256", "ru.CryptoPro.JCP.Digest.GostDigest2012_256");
        put("MessageDigest.GOST3411_2012_512", "ru.CryptoPro.JCP.Digest.GostDigest2012_512");
        for (String bits : new String[]{"256", "512"}) {
            String oid = "1.2.643.7.1.1.1." + ("256".equals(bits) ? 1 : 2);
            put("KeyFactory.GOST3410_2012_" + bits, "stubs.cryptopro.GostKeys$Factory");
            put("Alg.Alias.KeyFactory.GOST3410DH_2012_" + bits, "GOST3410_2012_" + bits);
            put("Alg.Alias.KeyFactory." + oid, "GOST3410_2012_" + bits);
            put("Alg.Alias.KeyFactory.OID." + oid, "GOST3410_2012_" + bits);
        }
        put("KeyPairGenerator.GOST3410DHELEPH", "stubs.cryptopro.GostKeys$EphemeralPairGenerator");
        put("SecureRandom.CPRandom", "stubs.cryptopro.GostKeys$Random");
    }
}
