package ru.CryptoPro.JCP.ASN.GostR3410_EncryptionSyntax;

import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1OctetString;
import com.objsys.asn1j.runtime.Asn1Type;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

import ru.CryptoPro.JCP.ASN.Gost28147_89_EncryptionSyntax.Gost28147_89_ParamSet;
import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.SubjectPublicKeyInfo;
import stubs.cryptopro.SetOf;

/**
 * Stand-in for CryptoPro JCP's GostR3410-TransportParameters (RFC 4490): S-box parameter set,
 * ephemeral public key ([0] IMPLICIT) and UKM.
 */
public class GostR3410_TransportParameters extends Asn1Type {

    public Gost28147_89_ParamSet encryptionParamSet;
    public SubjectPublicKeyInfo ephemeralPublicKey;
    public Asn1OctetString ukm;

    public GostR3410_TransportParameters() {
    }

    public GostR3410_TransportParameters(Gost28147_89_ParamSet encryptionParamSet,
                                         SubjectPublicKeyInfo ephemeralPublicKey, Asn1OctetString ukm) {
        this.encryptionParamSet = encryptionParamSet;
        this.ephemeralPublicKey = ephemeralPublicKey;
        this.ukm = ukm;
    }

    @Override
    public ASN1Encodable toAsn1() throws Asn1Exception {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        vector.add(encryptionParamSet.toAsn1());
        if (ephemeralPublicKey != null) {
            vector.add(new DERTaggedObject(false, 0, ephemeralPublicKey.toAsn1()));
        }
        vector.add(ukm.toAsn1());
        return new DERSequence(vector);
    }

    @Override
    public void fromAsn1(ASN1Encodable value) throws Asn1Exception {
        ASN1Sequence sequence = SetOf.sequence(value);
        encryptionParamSet = SetOf.read(new Gost28147_89_ParamSet(), sequence.getObjectAt(0));
        ephemeralPublicKey = null;
        if (sequence.getObjectAt(1) instanceof ASN1TaggedObject) {
            ephemeralPublicKey = SetOf.read(new SubjectPublicKeyInfo(),
                    ASN1Sequence.getInstance((ASN1TaggedObject) sequence.getObjectAt(1), false));
        }
        ukm = SetOf.read(new Asn1OctetString(), sequence.getObjectAt(sequence.size() - 1));
    }
}
