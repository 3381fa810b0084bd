package ru.CryptoPro.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1Type;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

import stubs.cryptopro.SetOf;

/**
 * Stand-in for CryptoPro JCP's SubjectPublicKeyInfo: algorithm and the public key bits.
 */
public class SubjectPublicKeyInfo extends Asn1Type {

    public AlgorithmIdentifier algorithm;
    private ASN1BitString subjectPublicKey;

    @Override
    public ASN1Encodable toAsn1() throws Asn1Exception {
        return new DERSequence(new ASN1Encodable[]{algorithm.toAsn1(), subjectPublicKey});
    }

    @Override
    public void fromAsn1(ASN1Encodable value) throws Asn1Exception {
        ASN1Sequence sequence = SetOf.sequence(value);
        algorithm = SetOf.read(new AlgorithmIdentifier(), sequence.getObjectAt(0));
        subjectPublicKey = ASN1BitString.getInstance(sequence.getObjectAt(1));
    }
}
