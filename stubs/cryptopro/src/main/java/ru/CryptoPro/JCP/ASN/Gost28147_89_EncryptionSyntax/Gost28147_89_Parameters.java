package ru.CryptoPro.JCP.ASN.Gost28147_89_EncryptionSyntax;

import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1Type;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

import stubs.cryptopro.SetOf;

/**
 * Stand-in for CryptoPro JCP's Gost28147-89-Parameters: IV and S-box parameter set (RFC 4357).
 */
public class Gost28147_89_Parameters extends Asn1Type {

    public Gost28147_89_IV iv;
    public Gost28147_89_ParamSet encryptionParamSet;

    @Override
    public ASN1Encodable toAsn1() throws Asn1Exception {
        return new DERSequence(new ASN1Encodable[]{iv.toAsn1(), encryptionParamSet.toAsn1()});
    }

    @Override
    public void fromAsn1(ASN1Encodable value) throws Asn1Exception {
        ASN1Sequence sequence = SetOf.sequence(value);
        iv = SetOf.read(new Gost28147_89_IV(), sequence.getObjectAt(0));
        encryptionParamSet = SetOf.read(new Gost28147_89_ParamSet(), sequence.getObjectAt(1));
    }
}
