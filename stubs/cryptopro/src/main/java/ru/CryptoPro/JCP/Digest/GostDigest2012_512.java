package ru.CryptoPro.JCP.Digest;

import org.bouncycastle.crypto.digests.GOST3411_2012_512Digest;

import stubs.cryptopro.BcDigest;

/**
 * Stand-in for CryptoPro JCP's GOST R 34.11-2012 (512 bits) digest.
 */
public class GostDigest2012_512 extends BcDigest {

    public GostDigest2012_512() {
        super("GOST3411_2012_512", new GOST3411_2012_512Digest());
    }
}
