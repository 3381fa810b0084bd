package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1Type;

import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encodable;

import ru.CryptoPro.JCP.ASN.Gost28147_89_EncryptionSyntax.Gost28147_89_Parameters;
import ru.CryptoPro.JCP.ASN.Gost28147_89_EncryptionSyntax._Gost28147_89_EncryptionSyntaxValues;
import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.AlgorithmIdentifier;

/**
 * Stand-in for CryptoPro JCP's CMS ContentEncryptionAlgorithmIdentifier; GOST 28147-89 parameters
 * decode as Gost28147_89_Parameters.
 */
public class ContentEncryptionAlgorithmIdentifier extends AlgorithmIdentifier {

    public ContentEncryptionAlgorithmIdentifier() {
    }

    public ContentEncryptionAlgorithmIdentifier(int[] algorithm, Asn1Type parameters) {
        super(algorithm, parameters);
    }

    @Override
    protected Asn1Type decodeParameters(ASN1Encodable value) throws Asn1Exception {
        if (Arrays.equals(algorithm.value, _Gost28147_89_EncryptionSyntaxValues.id_Gost28147_89)) {
            Gost28147_89_Parameters parameters = new Gost28147_89_Parameters();
            parameters.fromAsn1(value);
            return parameters;
        }
        return super.decodeParameters(value);
    }
}
