package ru.CryptoPro.JCP.params;

import org.bouncycastle.asn1.ASN1Sequence;

import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.AlgorithmIdentifier;
import stubs.cryptopro.Gost;

/**
 * Stand-in for CryptoPro JCP's AlgIdSpec: a GOST key's algorithm identifier, whose parameters are
 * GostR3410-PublicKeyParameters (curve, digest and optional cipher parameter sets).
 */
public class AlgIdSpec implements AlgIdInterface {

    private final AlgorithmIdentifier algorithmIdentifier;

    public AlgIdSpec(AlgorithmIdentifier algorithmIdentifier) {
        this.algorithmIdentifier = algorithmIdentifier;
    }

    public static ParamsInterface getDefaultCryptParams() {
        return new CryptParamsSpec(new OID(Gost.PARAM_SET_Z));
    }

    @Override
    public Object getDecoded() {
        return algorithmIdentifier;
    }

    @Override
    public ParamsInterface getParams() {
        return parameterSet(0);
    }

    @Override
    public ParamsInterface getCryptParams() {
        ParamsInterface params = parameterSet(2);
        return params != null ? params : getDefaultCryptParams();
    }

    private ParamsInterface parameterSet(int index) {
        try {
            ASN1Sequence sequence = ASN1Sequence.getInstance(algorithmIdentifier.parameters.toAsn1());
            return sequence.size() > index
                    ? new CryptParamsSpec(new OID(sequence.getObjectAt(index).toString())) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
