package ru.CryptoPro.JCP.params;

import java.util.Arrays;

/**
 * Stand-in for CryptoPro JCP's OID: an object identifier's arcs in {@code value}; equal by value.
 */
public class OID {

    public final int[] value;

    public OID(String oid) {
        this.value = Arrays.stream(oid.split("\\.")).mapToInt(Integer::parseInt).toArray();
    }

    public OID(int[] value) {
        this.value = value;
    }

    public boolean eq(int[] other) {
        return Arrays.equals(value, other);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof OID && eq(((OID) other).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        StringBuilder oid = new StringBuilder();
        for (int arc : value) {
            oid.append(oid.length() == 0 ? "" : ".").append(arc);
        }
        return oid.toString();
    }
}
