package ru.CryptoPro.reprov.x509;

import java.io.IOException;

import javax.security.auth.x500.X500Principal;

/**
 * Stand-in for CryptoPro JCP's X500Name: a distinguished name, printed in RFC 2253 form.
 */
public class X500Name {

    private final X500Principal principal;

    public X500Name(String name) throws IOException {
        try {
            principal = new X500Principal(name);
        } catch (IllegalArgumentException e) {
            throw new IOException("Malformed name: " + name, e);
        }
    }

    @Override
    public String toString() {
        return principal.getName();
    }
}
