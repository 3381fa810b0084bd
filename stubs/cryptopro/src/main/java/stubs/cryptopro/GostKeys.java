/*
 * Each key these classes return wraps a BouncyCastle key from the shared provider instance in
 * Gost.BC and is named by Gost.keyName. The factory decodes X.509 or PKCS#8 bytes and names the
 * result as a signature key. The ephemeral generator must first be initialized with a parameter
 * object whose OID BouncyCastle knows as a GOST curve, and it names its pairs as exchange keys.
 * CPRandom only forwards to a single JDK SecureRandom.
 */
package stubs.cryptopro;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.bouncycastle.jce.spec.ECNamedCurveGenParameterSpec;

import ru.CryptoPro.JCP.Key.GostPublicKey;
import ru.CryptoPro.JCP.params.ParamsInterface;

/**
 * Part of the CryptoPro JCP stand-in: GOST R 34.10-2012 key factory (also reached by the key OIDs,
 * so certificates parsed by the JDK yield GostPublicKey), the ephemeral key pair generator
 * GOST3410DHELEPH and the random source CPRandom.
 */
public final class GostKeys {

    private GostKeys() {
    }

    /** KeyFactory for GOST R 34.10-2012 keys (X.509 and PKCS#8 encodings). */
    public static class Factory extends KeyFactorySpi {

        private static KeyFactory bc() throws InvalidKeySpecException {
            try {
                return KeyFactory.getInstance("ECGOST3410-2012", Gost.BC);
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new InvalidKeySpecException(e);
            }
        }

        @Override
        protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
            if (!(keySpec instanceof X509EncodedKeySpec)) {
                throw new InvalidKeySpecException("X509EncodedKeySpec expected");
            }
            PublicKey key = bc().generatePublic(keySpec);
            return new GostPublicKey(key, Gost.keyName(key, false));
        }

        @Override
        protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
            if (!(keySpec instanceof PKCS8EncodedKeySpec)) {
                throw new InvalidKeySpecException("PKCS8EncodedKeySpec expected");
            }
            PrivateKey key = bc().generatePrivate(keySpec);
            return new GostPrivateKey(key, Gost.keyName(key, false));
        }

        @Override
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
            if (keySpec.isAssignableFrom(X509EncodedKeySpec.class) && key instanceof PublicKey) {
                return keySpec.cast(new X509EncodedKeySpec(key.getEncoded()));
            }
            if (keySpec.isAssignableFrom(PKCS8EncodedKeySpec.class) && key instanceof PrivateKey) {
                return keySpec.cast(new PKCS8EncodedKeySpec(key.getEncoded()));
            }
            throw new InvalidKeySpecException("Unsupported key spec " + keySpec.getName());
        }

        @Override
        protected Key engineTranslateKey(Key key) throws InvalidKeyException {
            try {
                return key instanceof PublicKey ? engineGeneratePublic(new X509EncodedKeySpec(key.getEncoded()))
                        : engineGeneratePrivate(new PKCS8EncodedKeySpec(key.getEncoded()));
            } catch (InvalidKeySpecException e) {
                throw new InvalidKeyException(e.getMessage(), e);
            }
        }
    }

    /** Ephemeral GOST R 34.10-2012 exchange key pairs on the curve the parameters name. */
    public static class EphemeralPairGenerator extends KeyPairGeneratorSpi {

        private KeyPairGenerator generator;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof ParamsInterface)) {
                throw new InvalidAlgorithmParameterException("Curve parameter set expected");
            }
            String curve = ECGOST3410NamedCurves.getName(new ASN1ObjectIdentifier(((ParamsInterface) params).getOID().toString()));
            if (curve == null) {
                throw new InvalidAlgorithmParameterException("Unknown curve " + ((ParamsInterface) params).getOID());
            }
            try {
                generator = KeyPairGenerator.getInstance("ECGOST3410-2012", Gost.BC);
                generator.initialize(new ECNamedCurveGenParameterSpec(curve), random != null ? random : new SecureRandom());
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new java.security.InvalidParameterException("Initialize with the recipient's parameter set");
        }

        @Override
        public KeyPair generateKeyPair() {
            KeyPair pair = generator.generateKeyPair();
            String name = Gost.keyName(pair.getPublic(), true);
            return new KeyPair(new GostPublicKey(pair.getPublic(), name), new GostPrivateKey(pair.getPrivate(), name));
        }
    }

    /** CPRandom: the JDK's strong random source. */
    public static class Random extends SecureRandomSpi {

        private final SecureRandom random = new SecureRandom();

        @Override
        protected void engineSetSeed(byte[] seed) {
            random.setSeed(seed);
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            random.nextBytes(bytes);
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            return random.generateSeed(numBytes);
        }
    }
}
