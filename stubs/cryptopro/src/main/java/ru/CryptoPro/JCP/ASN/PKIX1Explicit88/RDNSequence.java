package ru.CryptoPro.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1Type;

/**
 * Stand-in for CryptoPro JCP's RDNSequence, kept as its DER/BER value.
 */
public class RDNSequence extends Asn1Type.Raw {
}
