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
 * Stand-in for CryptoPro JCP's CMS SignerInfo; unsigned attributes are kept as read.
 */
public class SignerInfo extends Asn1Type {

    public CMSVersion version;
    public SignerIdentifier sid;
    public DigestAlgorithmIdentifier digestAlgorithm;
    public SignedAttributes signedAttrs;
    public SignatureAlgorithmIdentifier signatureAlgorithm;
    public SignatureValue signature;
    private ASN1Encodable unsignedAttrs;

    @Override
    public ASN1Encodable toAsn1() throws Asn1Exception {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        vector.add(version.toAsn1());
        vector.add(sid.toAsn1());
        vector.add(digestAlgorithm.toAsn1());
        if (signedAttrs != null) {
            vector.add(new DERTaggedObject(false, 0, signedAttrs.toAsn1()));
        }
        vector.add(signatureAlgorithm.toAsn1());
        vector.add(signature.toAsn1());
        if (unsignedAttrs != null) {
            vector.add(unsignedAttrs);
        }
        return new DERSequence(vector);
    }

    @Override
    public void fromAsn1(ASN1Encodable value) throws Asn1Exception {
        ASN1Sequence sequence = SetOf.sequence(value);
        int index = 0;
        version = SetOf.read(new CMSVersion(), sequence.getObjectAt(index++));
        sid = SetOf.read(new SignerIdentifier(), sequence.getObjectAt(index++));
        digestAlgorithm = SetOf.read(new DigestAlgorithmIdentifier(), sequence.getObjectAt(index++));
        signedAttrs = null;
        if (sequence.getObjectAt(index) instanceof ASN1TaggedObject) {
            signedAttrs = SetOf.read(new SignedAttributes(),
                    ASN1Set.getInstance((ASN1TaggedObject) sequence.getObjectAt(index++), false));
        }
        signatureAlgorithm = SetOf.read(new SignatureAlgorithmIdentifier(), sequence.getObjectAt(index++));
        signature = SetOf.read(new SignatureValue(), sequence.getObjectAt(index++));
        unsignedAttrs = index < sequence.size() ? sequence.getObjectAt(index) : null;
    }
}
