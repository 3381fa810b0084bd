/*
 * Keys move through these classes by two paths. KeyAgreement keeps the private key and UKM from
 * init, computes the VKO secret in doPhase, and returns it as a GostSecretKey that keeps that UKM
 * under the default parameter set. Cipher in WRAP or UNWRAP mode needs exactly such a key and
 * refuses one without a UKM. Wrapping gives 36 bytes from the wrap engine, which are stored as a
 * 32-byte encrypted key plus a 4-byte MAC in the DER structure and joined back in that order to
 * unwrap. Session keys from KeyGenerator carry no UKM and are used for ENCRYPT and DECRYPT, where
 * CFB output is as long as its input. Encrypting without an IV draws a random 8-byte one, and
 * decrypting requires one.
 */
package stubs.cryptopro;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.CipherSpi;
import javax.crypto.KeyAgreementSpi;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.crypto.agreement.ECVKOAgreement;
import org.bouncycastle.crypto.digests.GOST3411_2012_256Digest;
import org.bouncycastle.crypto.engines.CryptoProWrapEngine;
import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.crypto.modes.GCFBBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithSBox;
import org.bouncycastle.crypto.params.ParametersWithUKM;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;

import ru.CryptoPro.JCP.ASN.Gost28147_89_EncryptionSyntax.Gost28147_89_EncryptedKey;
import ru.CryptoPro.JCP.params.ParamsInterface;
import ru.CryptoPro.JCP.spec.GostCipherSpec;

/**
 * Part of the CryptoPro JCP stand-in: GOST 28147-89 keys, the VKO GOST R 34.10-2012 key agreement
 * (RFC 7836, with UKM) that yields a key-encryption key, the cipher in CFB mode with CryptoPro key
 * meshing (RFC 4357) and the CryptoPro key wrap (RFC 4357, 32-byte key plus 4-byte MAC), all by
 * BouncyCastle's engines.
 */
public final class Gost28147 {

    private Gost28147() {
    }

    /** VKO GOST R 34.10-2012: the 256-bit key-encryption key of a private and a public key with the UKM. */
    public static byte[] vko(PrivateKey privateKey, PublicKey publicKey, byte[] ukm)
            throws java.security.GeneralSecurityException {
        ECVKOAgreement agreement = new ECVKOAgreement(new GOST3411_2012_256Digest());
        agreement.init(new ParametersWithUKM(ECUtil.generatePrivateKeyParameter(Gost.bcPrivate(privateKey)), ukm));
        return agreement.calculateAgreement(ECUtil.generatePublicKeyParameter(Gost.bcPublic(publicKey)));
    }

    /** The CryptoPro key wrap (32-byte key plus 4-byte MAC) under a key-encryption key and its UKM. */
    public static CryptoProWrapEngine wrapEngine(boolean wrap, byte[] kek, String paramSet, byte[] ukm) {
        CryptoProWrapEngine engine = new CryptoProWrapEngine();
        engine.init(wrap, new ParametersWithUKM(new ParametersWithSBox(new KeyParameter(kek), Gost.sbox(paramSet)), ukm));
        return engine;
    }

    /** GOST 28147-89 in CFB mode with CryptoPro key meshing. */
    public static GCFBBlockCipher cfb(boolean encrypt, byte[] key, String paramSet, byte[] iv) {
        GCFBBlockCipher cipher = new GCFBBlockCipher(new GOST28147Engine());
        cipher.init(encrypt, new ParametersWithIV(new ParametersWithSBox(new KeyParameter(key), Gost.sbox(paramSet)), iv));
        return cipher;
    }

    /** A 256-bit GOST 28147-89 key; a key-encryption key also carries the UKM it was agreed with. */
    public static class GostSecretKey implements SecretKey {

        private final byte[] key;
        private final byte[] ukm;
        private final String paramSet;

        GostSecretKey(byte[] key, byte[] ukm, String paramSet) {
            this.key = key;
            this.ukm = ukm;
            this.paramSet = paramSet;
        }

        @Override
        public String getAlgorithm() {
            return "GOST28147";
        }

        @Override
        public String getFormat() {
            return "RAW";
        }

        @Override
        public byte[] getEncoded() {
            return key.clone();
        }
    }

    /** Random session keys for a parameter set (the default one when none is given). */
    public static class KeyGenerator extends KeyGeneratorSpi {

        private SecureRandom random = new SecureRandom();
        private String paramSet = Gost.PARAM_SET_Z;

        @Override
        protected void engineInit(SecureRandom random) {
            this.random = random != null ? random : this.random;
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof ParamsInterface)) {
                throw new InvalidAlgorithmParameterException("GOST 28147-89 parameter set expected");
            }
            paramSet = ((ParamsInterface) params).getOID().toString();
            engineInit(random);
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            engineInit(random);
        }

        @Override
        protected SecretKey engineGenerateKey() {
            byte[] key = new byte[32];
            random.nextBytes(key);
            return new GostSecretKey(key, null, paramSet);
        }
    }

    /** VKO GOST R 34.10-2012: KEK = GOST R 34.11-2012-256 of UKM·d·Q (RFC 7836). */
    public static class KeyAgreement extends KeyAgreementSpi {

        private PrivateKey privateKey;
        private byte[] ukm;
        private byte[] secret;

        @Override
        protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
            throw new InvalidKeyException("UKM (IvParameterSpec) expected");
        }

        @Override
        protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException,
                InvalidAlgorithmParameterException {
            if (!(params instanceof IvParameterSpec)) {
                throw new InvalidAlgorithmParameterException("UKM (IvParameterSpec) expected");
            }
            if (!(key instanceof PrivateKey)) {
                throw new InvalidKeyException("Private key expected");
            }
            privateKey = (PrivateKey) key;
            ukm = ((IvParameterSpec) params).getIV();
        }

        @Override
        protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException {
            try {
                secret = vko(privateKey, (PublicKey) key, ukm);
                return null;
            } catch (java.security.GeneralSecurityException | RuntimeException e) {
                throw new InvalidKeyException("Key agreement failed: " + e.getMessage(), e);
            }
        }

        @Override
        protected byte[] engineGenerateSecret() {
            return secret.clone();
        }

        @Override
        protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws ShortBufferException {
            if (sharedSecret.length - offset < secret.length) {
                throw new ShortBufferException();
            }
            System.arraycopy(secret, 0, sharedSecret, offset, secret.length);
            return secret.length;
        }

        @Override
        protected SecretKey engineGenerateSecret(String algorithm) {
            return new GostSecretKey(secret.clone(), ukm, Gost.PARAM_SET_Z);
        }
    }

    /** GOST 28147-89 in CFB mode with key meshing, and the CryptoPro key wrap. */
    public static class Cipher extends CipherSpi {

        private final SecureRandom random = new SecureRandom();
        private int mode;
        private GostSecretKey key;
        private byte[] iv;
        private GCFBBlockCipher cipher;

        @Override
        protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            if (!"CFB".equalsIgnoreCase(mode)) {
                throw new NoSuchAlgorithmException("Only CFB mode");
            }
        }

        @Override
        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            if (!"NoPadding".equalsIgnoreCase(padding)) {
                throw new NoSuchPaddingException("Only NoPadding");
            }
        }

        @Override
        protected int engineGetBlockSize() {
            return 8;
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return inputLen;
        }

        @Override
        protected byte[] engineGetIV() {
            return iv == null ? null : iv.clone();
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return null;
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            try {
                engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
            } catch (InvalidAlgorithmParameterException e) {
                throw new InvalidKeyException(e.getMessage(), e);
            }
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException {
            engineInit(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            if (!(key instanceof GostSecretKey)) {
                throw new InvalidKeyException("GOST 28147-89 key expected");
            }
            this.mode = opmode;
            this.key = (GostSecretKey) key;
            String paramSet = this.key.paramSet;
            if (params instanceof GostCipherSpec) {
                iv = ((GostCipherSpec) params).getIV();
                paramSet = ((GostCipherSpec) params).getCryptParams().toString();
            } else if (params instanceof IvParameterSpec) {
                iv = ((IvParameterSpec) params).getIV();
            } else if (opmode == javax.crypto.Cipher.ENCRYPT_MODE) {
                iv = new byte[8];
                (random != null ? random : this.random).nextBytes(iv);
            } else if (opmode == javax.crypto.Cipher.DECRYPT_MODE) {
                throw new InvalidAlgorithmParameterException("IV expected");
            }
            if (opmode == javax.crypto.Cipher.ENCRYPT_MODE || opmode == javax.crypto.Cipher.DECRYPT_MODE) {
                cipher = cfb(opmode == javax.crypto.Cipher.ENCRYPT_MODE, this.key.key, paramSet, iv);
            }
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
            byte[] out = new byte[inputLen];
            cipher.processBytes(input, inputOffset, inputLen, out, 0);
            return out;
        }

        @Override
        protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
            return cipher.processBytes(input, inputOffset, inputLen, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) {
            return engineUpdate(input, inputOffset, inputLen);
        }

        @Override
        protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
            return engineUpdate(input, inputOffset, inputLen, output, outputOffset);
        }

        private CryptoProWrapEngine wrapEngine(boolean wrap) throws InvalidKeyException {
            if (key.ukm == null) {
                throw new InvalidKeyException("Key-encryption key without UKM");
            }
            return Gost28147.wrapEngine(wrap, key.key, key.paramSet, key.ukm);
        }

        /** The wrapped key as DER Gost28147-89-EncryptedKey. */
        @Override
        protected byte[] engineWrap(Key sessionKey) throws InvalidKeyException {
            if (mode != javax.crypto.Cipher.WRAP_MODE) {
                throw new IllegalStateException("Not initialized for wrapping");
            }
            byte[] wrapped = wrapEngine(true).wrap(sessionKey.getEncoded(), 0, 32);
            try {
                Asn1BerEncodeBuffer buffer = new Asn1BerEncodeBuffer();
                new Gost28147_89_EncryptedKey(Arrays.copyOf(wrapped, 32), Arrays.copyOfRange(wrapped, 32, 36)).encode(buffer);
                return buffer.getMsgCopy();
            } catch (com.objsys.asn1j.runtime.Asn1Exception e) {
                throw new InvalidKeyException(e.getMessage(), e);
            }
        }

        @Override
        protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int type) throws InvalidKeyException {
            if (mode != javax.crypto.Cipher.UNWRAP_MODE) {
                throw new IllegalStateException("Not initialized for unwrapping");
            }
            try {
                Gost28147_89_EncryptedKey encrypted = new Gost28147_89_EncryptedKey();
                encrypted.decode(new Asn1BerDecodeBuffer(wrappedKey));
                byte[] both = Arrays.copyOf(encrypted.encryptedKey.value, 36);
                System.arraycopy(encrypted.macKey.value, 0, both, 32, 4);
                return new GostSecretKey(wrapEngine(false).unwrap(both, 0, both.length), null, key.paramSet);
            } catch (Exception e) {
                throw new InvalidKeyException("Key unwrap failed: " + e.getMessage(), e);
            }
        }

    }
}
