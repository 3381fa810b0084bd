package stubs.cryptopro;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;

/**
 * Part of the CryptoPro JCP stand-in, a plain stand-in for GOST TLS, which no served package has:
 * SSLContext "GostTLSv1_2", KeyManagerFactory and TrustManagerFactory "GostX509" hand TLS 1.2 to the
 * JDK's own, with ordinary (EC, RSA) keys from HDImageStore and trusted certificates from CertStore.
 */
public final class JdkTls {

    private JdkTls() {
    }

    /** SSLContext GostTLSv1_2: the JDK's TLSv1.2. */
    public static class Context extends SSLContextSpi {

        private final SSLContext context;

        public Context() throws NoSuchAlgorithmException {
            context = SSLContext.getInstance("TLSv1.2");
        }

        @Override
        protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws KeyManagementException {
            context.init(km, tm, sr);
        }

        @Override
        protected SSLSocketFactory engineGetSocketFactory() {
            return context.getSocketFactory();
        }

        @Override
        protected SSLServerSocketFactory engineGetServerSocketFactory() {
            return context.getServerSocketFactory();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine() {
            return context.createSSLEngine();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine(String host, int port) {
            return context.createSSLEngine(host, port);
        }

        @Override
        protected SSLSessionContext engineGetServerSessionContext() {
            return context.getServerSessionContext();
        }

        @Override
        protected SSLSessionContext engineGetClientSessionContext() {
            return context.getClientSessionContext();
        }
    }

    /** KeyManagerFactory GostX509: the JDK's NewSunX509, which reads each key when it is chosen. */
    public static class KeyManagers extends KeyManagerFactorySpi {

        private final KeyManagerFactory factory;

        public KeyManagers() throws NoSuchAlgorithmException {
            factory = KeyManagerFactory.getInstance("NewSunX509");
        }

        @Override
        protected void engineInit(KeyStore ks, char[] password) throws KeyStoreException, NoSuchAlgorithmException,
                UnrecoverableKeyException {
            factory.init(ks, password);
        }

        @Override
        protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
            factory.init(spec);
        }

        @Override
        protected KeyManager[] engineGetKeyManagers() {
            return factory.getKeyManagers();
        }
    }

    /** TrustManagerFactory GostX509: the JDK's PKIX. */
    public static class TrustManagers extends TrustManagerFactorySpi {

        private final TrustManagerFactory factory;

        public TrustManagers() throws NoSuchAlgorithmException {
            factory = TrustManagerFactory.getInstance("PKIX");
        }

        @Override
        protected void engineInit(KeyStore ks) throws KeyStoreException {
            factory.init(ks);
        }

        @Override
        protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
            factory.init(spec);
        }

        @Override
        protected TrustManager[] engineGetTrustManagers() {
            return factory.getTrustManagers();
        }
    }
}
