package ru.CryptoPro.JCP.ASN.GostR3410_EncryptionSyntax;

import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1Type;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

import ru.CryptoPro.JCP.ASN.Gost28147_89_EncryptionSyntax.Gost28147_89_EncryptedKey;
import stubs.cryptopro.SetOf;

/**
 * Stand-in for CryptoPro JCP's GostR3410-KeyTransport (RFC 4490): the wrapped session key and the
 * transport parameters ([0] IMPLICIT).
 */
public class GostR3410_KeyTransport extends Asn1Type {

    public Gost28147_89_EncryptedKey sessionEncryptedKey;
    public GostR3410_TransportParameters transportParameters;

    @Override
    public ASN1Encodable toAsn1() throws Asn1Exception {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        vector.add(sessionEncryptedKey.toAsn1());
        if (transportParameters != null) {
            vector.add(new DERTaggedObject(false, 0, transportParameters.toAsn1()));
        }
        return new DERSequence(vector);
    }

    @Override
    public void fromAsn1(ASN1Encodable value) throws Asn1Exception {
        ASN1Sequence sequence = SetOf.sequence(value);
        sessionEncryptedKey = SetOf.read(new Gost28147_89_EncryptedKey(), sequence.getObjectAt(0));
        transportParameters = null;
        if (sequence.size() > 1) {
            transportParameters = new GostR3410_TransportParameters();
            transportParameters.fromAsn1(ASN1Sequence.getInstance(
                    (org.bouncycastle.asn1.ASN1TaggedObject) sequence.getObjectAt(1), false));
        }
    }
}
