package stubs.cryptopro;

import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.ECKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import ru.CryptoPro.JCP.Key.GostPublicKey;

/**
 * Part of the CryptoPro JCP stand-in: BouncyCastle, used as a private provider instance (never
 * installed globally, so the GOST key OIDs stay with the stand-in's KeyFactory), and the
 * conversions between the stand-in's keys and BouncyCastle's.
 */
public final class Gost {

    public static final Provider BC = new BouncyCastleProvider();

    /** GOST 28147-89 parameter set id-tc26-gost-28147-param-Z, the default. */
    public static final String PARAM_SET_Z = "1.2.643.7.1.2.5.1.1";

    private static final Map<String, String> SBOXES = Map.of(
            "1.2.643.2.2.31.1", "E-A", "1.2.643.2.2.31.2", "E-B", "1.2.643.2.2.31.3", "E-C",
            "1.2.643.2.2.31.4", "E-D", "1.2.643.2.2.31.0", "E-TEST", PARAM_SET_Z, "Param-Z");

    private Gost() {
    }

    /** The S-box of a GOST 28147-89 parameter set. */
    public static byte[] sbox(String paramSetOid) {
        String name = SBOXES.get(paramSetOid);
        if (name == null) {
            throw new IllegalArgumentException("Unknown GOST 28147-89 parameter set " + paramSetOid);
        }
        return GOST28147Engine.getSBox(name);
    }

    /** The JCP name of a GOST R 34.10-2012 key: GOST3410_2012_256/512, or GOST3410DH_… for exchange. */
    public static String keyName(Key bcKey, boolean exchange) {
        int bits = ((ECKey) bcKey).getParams().getCurve().getField().getFieldSize() > 256 ? 512 : 256;
        return (exchange ? "GOST3410DH_2012_" : "GOST3410_2012_") + bits;
    }

    public static PublicKey bcPublic(PublicKey key) throws java.security.GeneralSecurityException {
        return key instanceof GostPublicKey ? ((GostPublicKey) key).bcKey()
                : KeyFactory.getInstance("ECGOST3410-2012", BC).generatePublic(new X509EncodedKeySpec(key.getEncoded()));
    }

    public static PrivateKey bcPrivate(PrivateKey key) throws java.security.GeneralSecurityException {
        return key instanceof GostPrivateKey ? ((GostPrivateKey) key).bcKey()
                : KeyFactory.getInstance("ECGOST3410-2012", BC).generatePrivate(new PKCS8EncodedKeySpec(key.getEncoded()));
    }
}
