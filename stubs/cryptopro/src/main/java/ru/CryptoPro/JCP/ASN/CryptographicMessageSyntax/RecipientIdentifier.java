package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1Type;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Stand-in for CryptoPro JCP's CMS RecipientIdentifier: issuerAndSerialNumber, or the subject key identifier
 * kept as read.
 */
public class RecipientIdentifier extends Asn1Type {

    private Asn1Type element;

    public void set_issuerAndSerialNumber(IssuerAndSerialNumber issuerAndSerialNumber) {
        element = issuerAndSerialNumber;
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
        element = value instanceof ASN1Sequence ? new IssuerAndSerialNumber() : new Asn1Type.Raw();
        element.fromAsn1(value);
    }
}
