package ru.CryptoPro.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;
import com.objsys.asn1j.runtime.Asn1Type;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

import stubs.cryptopro.SetOf;

/**
 * Stand-in for CryptoPro JCP's AlgorithmIdentifier: algorithm OID and optional parameters.
 */
public class AlgorithmIdentifier extends Asn1Type {

    public Asn1ObjectIdentifier algorithm;
    public Asn1Type parameters;

    public AlgorithmIdentifier() {
    }

    public AlgorithmIdentifier(int[] algorithm) {
        this.algorithm = new Asn1ObjectIdentifier(algorithm);
    }

    public AlgorithmIdentifier(int[] algorithm, Asn1Type parameters) {
        this(algorithm);
        this.parameters = parameters;
    }

    @Override
    public ASN1Encodable toAsn1() throws Asn1Exception {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        vector.add(algorithm.toAsn1());
        if (parameters != null) {
            vector.add(parameters.toAsn1());
        }
        return new DERSequence(vector);
    }

    @Override
    public void fromAsn1(ASN1Encodable value) throws Asn1Exception {
        ASN1Sequence sequence = SetOf.sequence(value);
        algorithm = SetOf.read(new Asn1ObjectIdentifier(), sequence.getObjectAt(0));
        parameters = sequence.size() > 1 ? decodeParameters(sequence.getObjectAt(1)) : null;
    }

    protected Asn1Type decodeParameters(ASN1Encodable value) throws Asn1Exception {
        return Asn1Type.open(value);
    }
}
