package stubs.cryptopro;

import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1Type;

import java.lang.reflect.Array;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;

/**
 * Part of the CryptoPro JCP stand-in: an ASN.1 SET OF whose elements are in {@code elements};
 * encodes with the universal SET tag, sorted as DER asks.
 */
public abstract class SetOf<T extends Asn1Type> extends Asn1Type {

    private final Class<T> type;
    public T[] elements;

    @SuppressWarnings("unchecked")
    protected SetOf(Class<T> type, int size) {
        this.type = type;
        this.elements = (T[]) Array.newInstance(type, size);
    }

    @Override
    public ASN1Encodable toAsn1() throws Asn1Exception {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        for (T element : elements) {
            vector.add(element.toAsn1());
        }
        return new DERSet(vector);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void fromAsn1(ASN1Encodable value) throws Asn1Exception {
        if (!(value instanceof ASN1Set)) {
            throw new Asn1Exception("SET OF expected");
        }
        ASN1Set set = (ASN1Set) value;
        elements = (T[]) Array.newInstance(type, set.size());
        for (int i = 0; i < set.size(); i++) {
            elements[i] = element(set.getObjectAt(i));
        }
    }

    protected T element(ASN1Encodable value) throws Asn1Exception {
        try {
            return read(type.getConstructor().newInstance(), value);
        } catch (ReflectiveOperationException e) {
            throw new Asn1Exception(e.toString(), e);
        }
    }

    /** Decodes the value into the given type and returns it. */
    public static <V extends Asn1Type> V read(V type, ASN1Encodable value) throws Asn1Exception {
        type.fromAsn1(value);
        return type;
    }

    /** The value as a SEQUENCE, or an Asn1Exception. */
    public static ASN1Sequence sequence(ASN1Encodable value) throws Asn1Exception {
        if (!(value instanceof ASN1Sequence)) {
            throw new Asn1Exception("SEQUENCE expected");
        }
        return (ASN1Sequence) value;
    }
}
