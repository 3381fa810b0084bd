package com.objsys.asn1j.runtime;

import java.io.IOException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;

/**
 * Stand-in for the ASN.1 runtime's base type: every value encodes to and decodes from DER/BER
 * through BouncyCastle's ASN.1 objects.
 */
public abstract class Asn1Type {

    /** This value as a BouncyCastle ASN.1 object. */
    public abstract ASN1Encodable toAsn1() throws Asn1Exception;

    /** Takes the value from a BouncyCastle ASN.1 object. */
    public abstract void fromAsn1(ASN1Encodable value) throws Asn1Exception;

    public void encode(Asn1BerEncodeBuffer buffer) throws Asn1Exception {
        buffer.append(toAsn1());
    }

    public void encode(Asn1BerEncodeBuffer buffer, boolean explicit) throws Asn1Exception {
        encode(buffer);
    }

    public void decode(Asn1BerDecodeBuffer buffer) throws Asn1Exception, IOException {
        fromAsn1(buffer.next());
    }

    /** A value of an open type, decoded by its universal tag. */
    public static Asn1Type open(ASN1Encodable value) throws Asn1Exception {
        Asn1Type type = value instanceof ASN1OctetString ? new Asn1OctetString()
                : value instanceof ASN1ObjectIdentifier ? new Asn1ObjectIdentifier()
                : value instanceof ASN1Null ? new Asn1Null() : new Raw();
        type.fromAsn1(value);
        return type;
    }

    @Override
    public boolean equals(Object other) {
        try {
            return other instanceof Asn1Type && Arrays.equals(toAsn1().toASN1Primitive().getEncoded(ASN1Encoding.DER),
                    ((Asn1Type) other).toAsn1().toASN1Primitive().getEncoded(ASN1Encoding.DER));
        } catch (Asn1Exception | IOException e) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

    /** A value kept as it was read. */
    public static class Raw extends Asn1Type {

        private ASN1Encodable value;

        @Override
        public ASN1Encodable toAsn1() {
            return value;
        }

        @Override
        public void fromAsn1(ASN1Encodable value) {
            this.value = value;
        }
    }
}
