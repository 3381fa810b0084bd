package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;
import com.objsys.asn1j.runtime.Asn1Type;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;

import stubs.cryptopro.SetOf;

/**
 * Stand-in for CryptoPro JCP's CMS ContentInfo: the content decodes as SignedData or EnvelopedData
 * by its content type, any other is kept as read.
 */
public class ContentInfo extends Asn1Type {

    public Asn1ObjectIdentifier contentType;
    public Asn1Type content;

    @Override
    public ASN1Encodable toAsn1() throws Asn1Exception {
        return new DERSequence(new ASN1Encodable[]{contentType.toAsn1(), new DERTaggedObject(true, 0, content.toAsn1())});
    }

    @Override
    public void fromAsn1(ASN1Encodable value) throws Asn1Exception {
        ASN1Sequence sequence = SetOf.sequence(value);
        if (sequence.size() != 2 || !(sequence.getObjectAt(1) instanceof ASN1TaggedObject)) {
            throw new Asn1Exception("ContentInfo expected");
        }
        contentType = SetOf.read(new Asn1ObjectIdentifier(), sequence.getObjectAt(0));
        String type = contentType.toString();
        content = CMSObjectIdentifiers.signedData.getId().equals(type) ? new SignedData()
                : CMSObjectIdentifiers.envelopedData.getId().equals(type) ? new EnvelopedData() : new Asn1Type.Raw();
        content.fromAsn1(((ASN1TaggedObject) sequence.getObjectAt(1)).getExplicitBaseObject());
    }
}
