package ru.CryptoPro.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1Type;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;

/**
 * Stand-in for CryptoPro JCP's CertificateSerialNumber, an INTEGER in {@code value}.
 */
public class CertificateSerialNumber extends Asn1Type {

    public BigInteger value;

    public CertificateSerialNumber() {
    }

    public CertificateSerialNumber(BigInteger value) {
        this.value = value;
    }

    @Override
    public ASN1Encodable toAsn1() {
        return new ASN1Integer(value);
    }

    @Override
    public void fromAsn1(ASN1Encodable value) throws Asn1Exception {
        if (!(value instanceof ASN1Integer)) {
            throw new Asn1Exception("INTEGER expected");
        }
        this.value = ((ASN1Integer) value).getValue();
    }
}
