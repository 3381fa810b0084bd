package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1Type;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.CertificateSerialNumber;
import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Name;
import stubs.cryptopro.SetOf;

/**
 * Stand-in for CryptoPro JCP's CMS IssuerAndSerialNumber.
 */
public class IssuerAndSerialNumber extends Asn1Type {

    public Name issuer;
    public CertificateSerialNumber serialNumber;

    public IssuerAndSerialNumber() {
    }

    public IssuerAndSerialNumber(Name issuer, CertificateSerialNumber serialNumber) {
        this.issuer = issuer;
        this.serialNumber = serialNumber;
    }

    @Override
    public ASN1Encodable toAsn1() throws Asn1Exception {
        return new DERSequence(new ASN1Encodable[]{issuer.toAsn1(), serialNumber.toAsn1()});
    }

    @Override
    public void fromAsn1(ASN1Encodable value) throws Asn1Exception {
        ASN1Sequence sequence = SetOf.sequence(value);
        issuer = SetOf.read(new Name(), sequence.getObjectAt(0));
        serialNumber = SetOf.read(new CertificateSerialNumber(), sequence.getObjectAt(1));
    }
}
