package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1Type;

import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Certificate;

/**
 * Stand-in for CryptoPro JCP's CMS CertificateChoices; the certificate (or another choice) is kept
 * as read.
 */
public class CertificateChoices extends Asn1Type.Raw {

    public void set_certificate(Certificate certificate) {
        fromAsn1(certificate.toAsn1());
    }
}
