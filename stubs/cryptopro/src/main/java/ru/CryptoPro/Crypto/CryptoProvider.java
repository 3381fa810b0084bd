package ru.CryptoPro.Crypto;

import java.security.Provider;

/**
 * Stand-in for CryptoPro JCP's cipher provider "Crypto": GOST 28147-89 keys, cipher (CFB, key
 * wrap) and the VKO GOST R 34.10-2012 key agreement.
 */
public class CryptoProvider extends Provider {

    public CryptoProvider() {
        super("Crypto", "1.0", "GOST 28147-89 provider (stand-in on BouncyCastle)");
        put("KeyGenerator.GOST28147", "stubs.cryptopro.Gost28147$KeyGenerator");
        put("Cipher.GOST28147", "stubs.cryptopro.Gost28147$Cipher");
        put("Cipher.GOST28147/CFB/NoPadding", "stubs.cryptopro.Gost28147$Cipher");
        put("KeyAgreement.GOST3410_2012_256", "stubs.cryptopro.Gost28147$KeyAgreement");
        for (String name : new String[]{"GOST3410DH_2012_256", "GOST3410_2012_512", "GOST3410DH_2012_512"}) {
            put("Alg.Alias.KeyAgreement." + name, "GOST3410_2012_256");
        }
    }
}
