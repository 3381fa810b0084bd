package stubs.cryptopro;

import java.security.MessageDigest;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.GOST3411Digest;

/**
 * Part of the CryptoPro JCP stand-in: a MessageDigest computed by a BouncyCastle digest.
 */
public class BcDigest extends MessageDigest {

    private final Digest digest;

    protected BcDigest(String name, Digest digest) {
        super(name);
        this.digest = digest;
    }

    @Override
    protected void engineUpdate(byte input) {
        digest.update(input);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        digest.update(input, offset, len);
    }

    @Override
    protected byte[] engineDigest() {
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    @Override
    protected void engineReset() {
        digest.reset();
    }

    @Override
    protected int engineGetDigestLength() {
        return digest.getDigestSize();
    }

    /** GOST R 34.11-94 with the CryptoPro parameters. */
    public static class Gost94 extends BcDigest {
        public Gost94() {
            super("GOST3411", new GOST3411Digest());
        }
    }
}
