package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1Type;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

import stubs.cryptopro.SetOf;

/**
 * Stand-in for CryptoPro JCP's CMS EncryptedContentInfo.
 */
public class EncryptedContentInfo extends Asn1Type {

    public ContentType contentType;
    public ContentEncryptionAlgorithmIdentifier contentEncryptionAlgorithm;
    public EncryptedContent encryptedContent;

    @Override
    public ASN1Encodable toAsn1() throws Asn1Exception {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        vector.add(contentType.toAsn1());
        vector.add(contentEncryptionAlgorithm.toAsn1());
        if (encryptedContent != null) {
            vector.add(new DERTaggedObject(false, 0, encryptedContent.toAsn1()));
        }
        return new DERSequence(vector);
    }

    @Override
    public void fromAsn1(ASN1Encodable value) throws Asn1Exception {
        ASN1Sequence sequence = SetOf.sequence(value);
        contentType = SetOf.read(new ContentType(), sequence.getObjectAt(0));
        contentEncryptionAlgorithm = SetOf.read(new ContentEncryptionAlgorithmIdentifier(), sequence.getObjectAt(1));
        encryptedContent = null;
        if (sequence.size() > 2) {
            encryptedContent = SetOf.read(new EncryptedContent(),
                    ASN1OctetString.getInstance((ASN1TaggedObject) sequence.getObjectAt(2), false));
        }
    }
}
