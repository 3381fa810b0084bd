package ru.CryptoPro.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;
import com.objsys.asn1j.runtime.Asn1Type;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

import stubs.cryptopro.SetOf;

/**
 * Stand-in for CryptoPro JCP's Attribute: type and values, each value decoded by its universal tag
 * (OCTET STRING, OBJECT IDENTIFIER), others kept as read.
 */
public class Attribute extends Asn1Type {

    public Asn1ObjectIdentifier type;
    public Values values;

    @Override
    public ASN1Encodable toAsn1() throws Asn1Exception {
        return new DERSequence(new ASN1Encodable[]{type.toAsn1(), values.toAsn1()});
    }

    @Override
    public void fromAsn1(ASN1Encodable value) throws Asn1Exception {
        ASN1Sequence sequence = SetOf.sequence(value);
        type = SetOf.read(new Asn1ObjectIdentifier(), sequence.getObjectAt(0));
        values = SetOf.read(new Values(), sequence.getObjectAt(1));
    }

    /** The SET OF the attribute's values. */
    public static class Values extends SetOf<Asn1Type> {

        public Values() {
            super(Asn1Type.class, 0);
        }

        @Override
        protected Asn1Type element(ASN1Encodable value) throws Asn1Exception {
            return Asn1Type.open(value);
        }
    }
}
