package ru.CryptoPro.JCP.Digest;

import org.bouncycastle.crypto.digests.GOST3411_2012_256Digest;

import stubs.cryptopro.BcDigest;

/**
 * Stand-in for CryptoPro JCP's GOST R 34.11-2012 (256 bits) digest.
 */
public class GostDigest2012_256 extends BcDigest {

    public GostDigest2012_256() {
        super("GOST3411_2012_256", new GOST3411_2012_256Digest());
    }
}
