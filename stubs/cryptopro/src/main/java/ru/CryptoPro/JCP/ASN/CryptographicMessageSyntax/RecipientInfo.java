package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1Type;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

/**
 * Stand-in for CryptoPro JCP's CMS RecipientInfo: choice 1 is KeyTransRecipientInfo, the other
 * choices (tagged [n], choice n + 2) are kept as read.
 */
public class RecipientInfo extends Asn1Type {

    private int choiceId;
    private Asn1Type element;

    public void set_ktri(KeyTransRecipientInfo keyTransRecipientInfo) {
        choiceId = 1;
        element = keyTransRecipientInfo;
    }

    public int getChoiceID() {
        return choiceId;
    }

    public Asn1Type getElement() {
        return element;
    }

    @Override
    public ASN1Encodable toAsn1() throws Asn1Exception {
        return element.toAsn1();
    }

    @Override
    public void fromAsn1(ASN1Encodable value) throws Asn1Exception {
        if (value instanceof ASN1Sequence) {
            set_ktri(new KeyTransRecipientInfo());
        } else {
            choiceId = ((ASN1TaggedObject) value).getTagNo() + 2;
            element = new Asn1Type.Raw();
        }
        element.fromAsn1(value);
    }
}
