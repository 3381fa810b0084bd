/*
 * Nothing is cached: each lookup reads the files, so load and store do nothing, and an alias is
 * listed or contained only while its key.pem exists. Reading a key decrypts it with the password
 * only when the PEM is encrypted; an unencrypted key.pem is read even if a password is given. It
 * then returns a GostPrivateKey when the key algorithm OID lies below 1.2.643.7.1.1.1, and a plain
 * JCA key otherwise. Writing encrypts with AES-256-CBC only for a non-empty password, and it
 * writes key.pem before chain.pem. The create helper uses the paramSetA curve of the requested
 * size and self-signs a certificate valid from one minute back for 3650 days. It reparses that
 * certificate with the JDK factory and stores it through the same write path.
 */
package stubs.cryptopro;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.spec.ECNamedCurveGenParameterSpec;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

/**
 * Part of the CryptoPro JCP stand-in: the key store HDImageStore. Each key container is a folder
 * {@code <alias>} under the folder of the system property {@code cryptopro.hdimage.dir} (default
 * {@code ~/hdimage}) holding {@code key.pem}, the PKCS#8 private key (encrypted with the
 * container's password, if it has one; any key algorithm), and {@code chain.pem}, its certificate
 * chain, readable without the password.
 *
 * <p>{@code stubs/cryptopro/java.sh stubs.cryptopro.HDImageStore <alias> <password>
 * <256|512> <subject DN>} creates a GOST R 34.10-2012 container with a self-signed certificate.
 */
public class HDImageStore extends KeyStoreSpi {

    private static Path folder() {
        return Paths.get(System.getProperty("cryptopro.hdimage.dir", System.getProperty("user.home") + "/hdimage"));
    }

    private static Path container(String alias) {
        return folder().resolve(alias);
    }

    @Override
    public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {
        Path file = container(alias).resolve("key.pem");
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try (PEMParser parser = new PEMParser(Files.newBufferedReader(file))) {
            Object pem = parser.readObject();
            PrivateKeyInfo info;
            if (pem instanceof PKCS8EncryptedPrivateKeyInfo) {
                if (password == null) {
                    throw new UnrecoverableKeyException("Container " + alias + " needs its password");
                }
                info = ((PKCS8EncryptedPrivateKeyInfo) pem).decryptPrivateKeyInfo(
                        new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(Gost.BC).build(password));
            } else {
                info = (PrivateKeyInfo) pem;
            }
            if (info.getPrivateKeyAlgorithm().getAlgorithm().on(new ASN1ObjectIdentifier("1.2.643.7.1.1.1"))) {
                PrivateKey key = new JcaPEMKeyConverter().setProvider(Gost.BC).getPrivateKey(info);
                return new GostPrivateKey(key, Gost.keyName(key, false));
            }
            return new JcaPEMKeyConverter().getPrivateKey(info);
        } catch (UnrecoverableKeyException e) {
            throw e;
        } catch (Exception e) {
            UnrecoverableKeyException failure = new UnrecoverableKeyException(
                    "Can't read the key of container " + alias + ": " + e.getMessage());
            failure.initCause(e);
            throw failure;
        }
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        Path file = container(alias).resolve("chain.pem");
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try (InputStream in = Files.newInputStream(file)) {
            return CertificateFactory.getInstance("X.509").generateCertificates(in).toArray(new Certificate[0]);
        } catch (Exception e) {
            throw new IllegalStateException("Can't read the certificates of container " + alias + ": " + e.getMessage(), e);
        }
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        Certificate[] chain = engineGetCertificateChain(alias);
        return chain == null || chain.length == 0 ? null : chain[0];
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        try {
            return new Date(Files.getLastModifiedTime(container(alias)).toMillis());
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes a container: the key (encrypted when a password is given) and its chain. */
    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        try {
            Path container = Files.createDirectories(container(alias));
            StringWriter keyPem = new StringWriter();
            try (JcaPEMWriter writer = new JcaPEMWriter(keyPem)) {
                writer.writeObject(new JcaPKCS8Generator((PrivateKey) key, password == null || password.length == 0 ? null
                        : new JceOpenSSLPKCS8EncryptorBuilder(JcaPKCS8Generator.AES_256_CBC).setProvider(Gost.BC)
                        .setPassword(password).build()));
            }
            StringWriter chainPem = new StringWriter();
            try (JcaPEMWriter writer = new JcaPEMWriter(chainPem)) {
                for (Certificate certificate : chain) {
                    writer.writeObject(certificate);
                }
            }
            Files.writeString(container.resolve("key.pem"), keyPem.toString());
            Files.writeString(container.resolve("chain.pem"), chainPem.toString());
        } catch (Exception e) {
            throw new KeyStoreException("Can't write container " + alias + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("Protected keys are written with their password");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        throw new KeyStoreException("A container holds a key");
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        try (Stream<Path> files = Files.list(container(alias))) {
            for (Path file : files.collect(Collectors.toList())) {
                Files.delete(file);
            }
            Files.delete(container(alias));
        } catch (IOException e) {
            throw new KeyStoreException("Can't delete container " + alias + ": " + e.getMessage(), e);
        }
    }

    @Override
    public Enumeration<String> engineAliases() {
        try (Stream<Path> containers = Files.list(folder())) {
            return Collections.enumeration(containers.filter(path -> Files.isRegularFile(path.resolve("key.pem")))
                    .map(path -> path.getFileName().toString()).sorted().collect(Collectors.toList()));
        } catch (IOException e) {
            return Collections.emptyEnumeration();
        }
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return Files.isRegularFile(container(alias).resolve("key.pem"));
    }

    @Override
    public int engineSize() {
        return Collections.list(engineAliases()).size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return engineContainsAlias(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        for (String alias : Collections.list(engineAliases())) {
            if (cert.equals(engineGetCertificate(alias))) {
                return alias;
            }
        }
        return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        // every container is written when it is set
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
        // containers are read from their folder when asked for
    }

    /** Creates a GOST R 34.10-2012 container (256 or 512 bits) with a self-signed certificate. */
    public static X509Certificate create(String alias, String password, int bits, String subject) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410-2012", Gost.BC);
        generator.initialize(new ECNamedCurveGenParameterSpec(bits == 512
                ? "Tc26-Gost-3410-12-512-paramSetA" : "Tc26-Gost-3410-12-256-paramSetA"));
        KeyPair pair = generator.generateKeyPair();
        X500Principal name = new X500Principal(subject);
        Date from = new Date(System.currentTimeMillis() - 60_000);
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.valueOf(System.nanoTime()), from, new Date(from.getTime() + 3650L * 86_400_000), name,
                pair.getPublic()).build(new JcaContentSignerBuilder("GOST3411-2012-" + bits + "WITHECGOST3410-2012-" + bits)
                .setProvider(Gost.BC).build(pair.getPrivate())));
        // parsed again by the JDK, as the store reads it back
        certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate.getEncoded()));
        new HDImageStore().engineSetKeyEntry(alias, pair.getPrivate(), password == null ? null : password.toCharArray(),
                new Certificate[]{certificate});
        return certificate;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("Arguments: <alias> <password> <256|512> <subject DN>, folder from -Dcryptopro.hdimage.dir");
            System.exit(2);
        }
        X509Certificate certificate = create(args[0], args[1], Integer.parseInt(args[2]), args[3]);
        System.out.println("Container " + container(args[0]) + " with certificate " + certificate.getSubjectX500Principal());
    }
}
