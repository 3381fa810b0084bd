package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1Type;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

import stubs.cryptopro.SetOf;

/**
 * Stand-in for CryptoPro JCP's CMS SignedData; revocation data is kept as read.
 */
public class SignedData extends Asn1Type {

    public CMSVersion version;
    public DigestAlgorithmIdentifiers digestAlgorithms;
    public EncapsulatedContentInfo encapContentInfo;
    public CertificateSet certificates;
    private ASN1Encodable crls;
    public SignerInfos signerInfos;

    @Override
    public ASN1Encodable toAsn1() throws Asn1Exception {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        vector.add(version.toAsn1());
        vector.add(digestAlgorithms.toAsn1());
        vector.add(encapContentInfo.toAsn1());
        if (certificates != null) {
            vector.add(new DERTaggedObject(false, 0, certificates.toAsn1()));
        }
        if (crls != null) {
            vector.add(crls);
        }
        vector.add(signerInfos.toAsn1());
        return new DERSequence(vector);
    }

    @Override
    public void fromAsn1(ASN1Encodable value) throws Asn1Exception {
        ASN1Sequence sequence = SetOf.sequence(value);
        int index = 0;
        version = SetOf.read(new CMSVersion(), sequence.getObjectAt(index++));
        digestAlgorithms = SetOf.read(new DigestAlgorithmIdentifiers(), sequence.getObjectAt(index++));
        encapContentInfo = SetOf.read(new EncapsulatedContentInfo(), sequence.getObjectAt(index++));
        certificates = null;
        crls = null;
        while (sequence.getObjectAt(index) instanceof ASN1TaggedObject) {
            ASN1TaggedObject tagged = (ASN1TaggedObject) sequence.getObjectAt(index++);
            if (tagged.getTagNo() == 0) {
                certificates = SetOf.read(new CertificateSet(), ASN1Set.getInstance(tagged, false));
            } else {
                crls = tagged;
            }
        }
        signerInfos = SetOf.read(new SignerInfos(), sequence.getObjectAt(index));
    }
}
