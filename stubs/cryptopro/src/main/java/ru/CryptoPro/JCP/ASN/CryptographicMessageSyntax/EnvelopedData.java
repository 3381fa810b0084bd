package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1Type;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;

import stubs.cryptopro.SetOf;

/**
 * Stand-in for CryptoPro JCP's CMS EnvelopedData; originator info and unprotected attributes are
 * kept as read.
 */
public class EnvelopedData extends Asn1Type {

    public CMSVersion version;
    private ASN1Encodable originatorInfo;
    public RecipientInfos recipientInfos;
    public EncryptedContentInfo encryptedContentInfo;
    private ASN1Encodable unprotectedAttrs;

    @Override
    public ASN1Encodable toAsn1() throws Asn1Exception {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        vector.add(version.toAsn1());
        if (originatorInfo != null) {
            vector.add(originatorInfo);
        }
        vector.add(recipientInfos.toAsn1());
        vector.add(encryptedContentInfo.toAsn1());
        if (unprotectedAttrs != null) {
            vector.add(unprotectedAttrs);
        }
        return new DERSequence(vector);
    }

    @Override
    public void fromAsn1(ASN1Encodable value) throws Asn1Exception {
        ASN1Sequence sequence = SetOf.sequence(value);
        int index = 0;
        version = SetOf.read(new CMSVersion(), sequence.getObjectAt(index++));
        originatorInfo = sequence.getObjectAt(index) instanceof ASN1TaggedObject ? sequence.getObjectAt(index++) : null;
        recipientInfos = SetOf.read(new RecipientInfos(), sequence.getObjectAt(index++));
        encryptedContentInfo = SetOf.read(new EncryptedContentInfo(), sequence.getObjectAt(index++));
        unprotectedAttrs = index < sequence.size() ? sequence.getObjectAt(index) : null;
    }
}
