package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;
import com.objsys.asn1j.runtime.Asn1OctetString;
import com.objsys.asn1j.runtime.Asn1Type;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

import stubs.cryptopro.SetOf;

/**
 * Stand-in for CryptoPro JCP's CMS EncapsulatedContentInfo: content type and the content, absent
 * for a detached signature.
 */
public class EncapsulatedContentInfo extends Asn1Type {

    public Asn1ObjectIdentifier eContentType;
    public Asn1OctetString eContent;

    public EncapsulatedContentInfo() {
    }

    public EncapsulatedContentInfo(Asn1ObjectIdentifier eContentType, Asn1OctetString eContent) {
        this.eContentType = eContentType;
        this.eContent = eContent;
    }

    @Override
    public ASN1Encodable toAsn1() throws Asn1Exception {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        vector.add(eContentType.toAsn1());
        if (eContent != null) {
            vector.add(new DERTaggedObject(true, 0, eContent.toAsn1()));
        }
        return new DERSequence(vector);
    }

    @Override
    public void fromAsn1(ASN1Encodable value) throws Asn1Exception {
        ASN1Sequence sequence = SetOf.sequence(value);
        eContentType = SetOf.read(new Asn1ObjectIdentifier(), sequence.getObjectAt(0));
        eContent = null;
        if (sequence.size() > 1) {
            eContent = SetOf.read(new Asn1OctetString(), ((ASN1TaggedObject) sequence.getObjectAt(1)).getExplicitBaseObject());
        }
    }
}
