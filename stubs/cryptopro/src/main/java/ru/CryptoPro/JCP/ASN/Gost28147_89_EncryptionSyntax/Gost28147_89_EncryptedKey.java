package ru.CryptoPro.JCP.ASN.Gost28147_89_EncryptionSyntax;

import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1OctetString;
import com.objsys.asn1j.runtime.Asn1Type;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;

import stubs.cryptopro.SetOf;

/**
 * Stand-in for CryptoPro JCP's Gost28147-89-EncryptedKey: the wrapped key (32 bytes) and its MAC
 * (4 bytes), RFC 4357.
 */
public class Gost28147_89_EncryptedKey extends Asn1Type {

    public Asn1OctetString encryptedKey;
    public Asn1OctetString macKey;

    public Gost28147_89_EncryptedKey() {
    }

    public Gost28147_89_EncryptedKey(byte[] encryptedKey, byte[] macKey) {
        this.encryptedKey = new Asn1OctetString(encryptedKey);
        this.macKey = new Asn1OctetString(macKey);
    }

    @Override
    public ASN1Encodable toAsn1() {
        return new DERSequence(new ASN1Encodable[]{encryptedKey.toAsn1(), macKey.toAsn1()});
    }

    @Override
    public void fromAsn1(ASN1Encodable value) throws Asn1Exception {
        ASN1Sequence sequence = SetOf.sequence(value);
        encryptedKey = SetOf.read(new Asn1OctetString(), sequence.getObjectAt(0));
        // A maskKey [0] element, which RFC 4357 allows between the key and the MAC, is skipped and
        // not kept in this stub.
        ASN1Encodable mac = sequence.getObjectAt(sequence.size() - 1);
        if (mac instanceof ASN1TaggedObject) {
            throw new Asn1Exception("MAC expected");
        }
        macKey = SetOf.read(new Asn1OctetString(), mac);
    }
}
