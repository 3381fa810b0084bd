package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1Type;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

import stubs.cryptopro.SetOf;

/**
 * Stand-in for CryptoPro JCP's CMS KeyTransRecipientInfo.
 */
public class KeyTransRecipientInfo extends Asn1Type {

    public CMSVersion version;
    public RecipientIdentifier rid;
    public KeyEncryptionAlgorithmIdentifier keyEncryptionAlgorithm;
    public EncryptedKey encryptedKey;

    @Override
    public ASN1Encodable toAsn1() throws Asn1Exception {
        return new DERSequence(new ASN1Encodable[]{version.toAsn1(), rid.toAsn1(), keyEncryptionAlgorithm.toAsn1(),
                encryptedKey.toAsn1()});
    }

    @Override
    public void fromAsn1(ASN1Encodable value) throws Asn1Exception {
        ASN1Sequence sequence = SetOf.sequence(value);
        version = SetOf.read(new CMSVersion(), sequence.getObjectAt(0));
        rid = SetOf.read(new RecipientIdentifier(), sequence.getObjectAt(1));
        keyEncryptionAlgorithm = SetOf.read(new KeyEncryptionAlgorithmIdentifier(), sequence.getObjectAt(2));
        encryptedKey = SetOf.read(new EncryptedKey(), sequence.getObjectAt(3));
    }
}
