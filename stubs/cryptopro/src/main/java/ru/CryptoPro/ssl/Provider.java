package ru.CryptoPro.ssl;

/**
 * Plain stand-in for CryptoPro JCP's TLS provider "JTLS": GostTLSv1_2 and GostX509 hand TLS to the
 * JDK's own (see stubs.cryptopro.JdkTls).
 */
public class Provider extends java.security.Provider {

    public Provider() {
        super("JTLS", "1.0", "GOST TLS provider (plain stand-in on the JDK's TLS)");
        put("SSLContext.GostTLSv1_2", "stubs.cryptopro.JdkTls$Context");
        put("KeyManagerFactory.GostX509", "stubs.cryptopro.JdkTls$KeyManagers");
        put("TrustManagerFactory.GostX509", "stubs.cryptopro.JdkTls$TrustManagers");
    }
}
