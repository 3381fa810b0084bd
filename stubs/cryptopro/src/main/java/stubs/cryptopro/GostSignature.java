/*
 * Each initSign or initVerify looks up the BouncyCastle algorithm again and converts the key
 * through Gost. Updates, sign and verify are forwarded to that Signature, so one of the init
 * methods must come first.
 */
package stubs.cryptopro;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

/**
 * Part of the CryptoPro JCP stand-in: GOST R 34.11-2012/34.10-2012 signatures, computed by
 * BouncyCastle (the signature is s||r, 64 or 128 bytes).
 */
public class GostSignature extends SignatureSpi {

    private final String bcName;
    private Signature signature;

    protected GostSignature(String bcName) {
        this.bcName = bcName;
    }

    private Signature create() throws InvalidKeyException {
        try {
            return Signature.getInstance(bcName, Gost.BC);
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        signature = create();
        try {
            signature.initSign(Gost.bcPrivate(privateKey));
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        signature = create();
        try {
            signature.initVerify(Gost.bcPublic(publicKey));
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        signature.update(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        signature.update(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        return signature.sign();
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        return signature.verify(sigBytes);
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) {
        throw new java.security.InvalidParameterException("No parameters");
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) {
        return null;
    }

    /** GOST3411_2012_256withGOST3410_2012_256. */
    public static class Gost256 extends GostSignature {
        public Gost256() {
            super("GOST3411-2012-256WITHECGOST3410-2012-256");
        }
    }

    /** GOST3411_2012_512withGOST3410_2012_512. */
    public static class Gost512 extends GostSignature {
        public Gost512() {
            super("GOST3411-2012-512WITHECGOST3410-2012-512");
        }
    }
}
