/*
 * End-to-end tests that post hand-built XML requests to the crypto-pro endpoints of the running
 * server and check the answers independently with Bouncy Castle, openssl or a local HTTPS echo
 * server. The one-time setup in containers() fills the static fields every test reads: three key
 * containers made through HDImageStore.create, a time-stamp server URL, the HTTPS echo server on
 * PbServicesServer.GOST_PORT and a PKCS12 certificate store. The tests therefore depend on it
 * having run first. Small helpers wrap each endpoint. ok() is the common gate: it demands HTTP 200
 * and base64-decodes one element of the answer.
 */
package ru.welvatec.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.welvatec.service.PbServicesServer.WORK;
import static ru.welvatec.service.PbServicesServer.b64;
import static ru.welvatec.service.PbServicesServer.element;
import static ru.welvatec.service.PbServicesServer.post;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.CryptoPro.JCP.JCP;
import stubs.cryptopro.HDImageStore;
import stubs.cryptopro.TspServer;

class CryptoProIT {

    /**
     * Begins with a space so it can be glued straight after a root element name, which puts every
     * request element in the service namespace.
     */
    static final String NS = " xmlns=\"http://welvatec.ru/service/crypto-pro\"";
    /**
     * This single provider instance is passed explicitly to the digest, signature, key and CMS
     * checks, so those calls do not depend on a globally registered provider.
     */
    static final BouncyCastleProvider BC = new BouncyCastleProvider();
    /**
     * Cyrillic letters and the numero sign make this multi-byte UTF-8, so the byte-for-byte
     * comparisons prove that the service returns exactly the bytes it was given.
     */
    static final byte[] DATA = "Платёжное поручение №1".getBytes(StandardCharsets.UTF_8);
    /**
     * Written only by containers(). cert256 and cert512 are what the service's signatures must
     * verify against.
     */
    static X509Certificate cert256;
    static X509Certificate cert512;
    static Path certStore;
    static String tspUrl;

    @BeforeAll
    static void containers() throws Exception {
        // The file itself is written at the end of setup. certFromStore() and recipientCert() send
        // this path as the store's alias.
        certStore = WORK.resolve("certstore.p12");
        // Each call takes alias, password, key size and subject DN and returns the container's
        // certificate. That certificate is later the reference for verification.
        cert256 = HDImageStore.create("it-256", "pass256", 256, "CN=Signer 256,O=Welvatec");
        cert512 = HDImageStore.create("it-512", "pass512", 512, "CN=Signer 512,O=Welvatec");
        // This third container is never used for signing. It exists so that decryption with the
        // wrong recipient key can be shown to fail.
        HDImageStore.create("it-other", "passOther", 256, "CN=Other,O=Welvatec");
        // Port 0 lets the system pick a free port, so the URL is built from the port the server
        // actually bound.
        tspUrl = "http://localhost:" + TspServer.start(0).getAddress().getPort() + "/";
        httpsServer();
        // load(null, null) initialises an empty in-memory keystore, which must happen before any
        // entry is set.
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        // Only the it-256 certificate goes in, so every request that refers to this store resolves
        // to the Signer 256 certificate.
        store.setCertificateEntry("it-256", cert256);
        try (OutputStream out = Files.newOutputStream(certStore)) {
            store.store(out, "storepass".toCharArray());
        }
    }

    /**
     * A null password leaves out the password element entirely: key("it-256", null) gives just
     * "<alias>it-256</alias>". This lets tests exercise the service's fallback to configured
     * values.
     */
    static String key(String alias, String password) {
        return "<alias>" + alias + "</alias>" + (password == null ? "" : "<password>" + password + "</password>");
    }

    /**
     * The store is referenced by its file path inside an alias element with type CertStore, and
     * the certificate inside it by alias it-256.
     */
    static String certFromStore() {
        return "<cert><alias>it-256</alias><store><alias>" + certStore + "</alias><password>storepass</password>"
                + "<type>CertStore</type></store></cert>";
    }

    /**
     * The response body is the assertion message, so a failed call shows the server's error text.
     * Decoding happens only after the status check passes.
     */
    static byte[] ok(HttpResponse<String> response, String field) {
        assertEquals(200, response.statusCode(), response.body());
        return Base64.getDecoder().decode(element(response.body(), field));
    }

    /**
     * Returns the raw signature bytes from signedData, which assertVerifies checks against DATA.
     */
    static byte[] sign(String key) throws Exception {
        return ok(post("/services/crypto-pro/sign", "<PbCryptoSignRequest" + NS + "><data>" + b64(DATA) + "</data><key>" + key
                + "</key></PbCryptoSignRequest>"), "signedData");
    }

    /**
     * Plain CMS with no time-stamp server.
     */
    static HttpResponse<String> signCms(String key, boolean detached) throws Exception {
        return signCms(key, detached, "CMS", null);
    }

    /**
     * The tspServer element is sent only when tsp is non-null, so non-timestamped standards carry
     * no empty element.
     */
    static HttpResponse<String> signCms(String key, boolean detached, String standard, String tsp) throws Exception {
        return post("/services/crypto-pro/sign-cms", "<PbCryptoSignCMSRequest" + NS + "><data>" + b64(DATA) + "</data><key>" + key
                + "</key><detached>" + detached + "</detached><standard>" + standard + "</standard>"
                + (tsp == null ? "" : "<tspServer>" + tsp + "</tspServer>") + "</PbCryptoSignCMSRequest>");
    }

    /**
     * Status 200 is required even when verification fails. A failed check is reported in the
     * result and error elements, not through the HTTP status.
     */
    static HttpResponse<String> verifyCades(byte[] data, byte[] signature) throws Exception {
        var response = post("/services/crypto-pro/verify-cades", "<PbCryptoVerifyCadesRequest" + NS + "><signedData>" + b64(data)
                + "</signedData><signData>" + b64(signature) + "</signData></PbCryptoVerifyCadesRequest>");
        assertEquals(200, response.statusCode(), response.body());
        return response;
    }

    /**
     * cert and allowed are complete XML fragments, such as "<cert/>" or certFromStore(), and "" or
     * an allowedAlgorithms element. recipientKey is always sent empty because these calls only
     * handle signed data.
     */
    static HttpResponse<String> extract(byte[] cms, boolean checkSign, String cert, boolean freeFormat, String allowed)
            throws Exception {
        return post("/services/crypto-pro/extract-cms-content", "<PbCryptoExtractCMSContentRequest" + NS + "><cmsData>" + b64(cms)
                + "</cmsData><checkSign>" + checkSign + "</checkSign>" + cert + "<freeFormat>" + freeFormat + "</freeFormat>"
                + allowed + "<recipientKey/></PbCryptoExtractCMSContentRequest>");
    }

    /**
     * The public key is re-decoded from its X.509 encoding through the Bouncy Castle KeyFactory,
     * so verification uses a Bouncy Castle key object whatever provider made the certificate.
     */
    static void assertVerifies(X509Certificate cert, String algorithm, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance(algorithm, BC);
        verifier.initVerify(KeyFactory.getInstance("ECGOST3410-2012", BC).generatePublic(
                new X509EncodedKeySpec(cert.getPublicKey().getEncoded())));
        verifier.update(DATA);
        assertTrue(verifier.verify(signature));
    }

    /**
     * Every signer in the CMS must verify against the one given certificate.
     */
    static void assertCmsVerifies(CMSSignedData signed, X509Certificate cert) throws Exception {
        for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
            assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC)
                    .build(new X509CertificateHolder(cert.getEncoded()))));
        }
    }

    /**
     * The signature algorithm must match the container's key size: the 512-bit container has to
     * produce a 512-bit signature.
     */
    @Test
    void signVerifiesWithTheContainersCertificate() throws Exception {
        assertVerifies(cert256, "GOST3411-2012-256WITHECGOST3410-2012-256", sign(key("it-256", "pass256")));
        assertVerifies(cert512, "GOST3411-2012-512WITHECGOST3410-2012-512", sign(key("it-512", "pass512")));
    }

    /**
     * No password is sent and the alias is not one of the created containers, yet the answer must
     * verify against cert256. So the server has to resolve this alias and the missing password
     * from its own settings to the it-256 container.
     */
    @Test
    void signUsesTheConfiguredAliasAndPassword() throws Exception {
        assertVerifies(cert256, "GOST3411-2012-256WITHECGOST3410-2012-256", sign(key("configured", null)));
    }

    /**
     * An unknown container must not yield a signature. It gives HTTP 500 with the
     * ServiceErrorResponse body.
     */
    @Test
    void unknownContainerGivesTheErrorAnswer() throws Exception {
        var response = post("/services/crypto-pro/sign", "<PbCryptoSignRequest" + NS + "><data>" + b64(DATA)
                + "</data><key>" + key("nobody", "x") + "</key></PbCryptoSignRequest>");
        assertEquals(500, response.statusCode());
        assertTrue(response.body().contains("ServiceErrorResponse"), response.body());
    }

    @Test
    void certificateHashIsTheGost2012HashOfTheCertificate() throws Exception {
        var response = post("/services/crypto-pro/certificate-hash", "<PbCryptoCertificateHashRequest" + NS + "><key>"
                + key("it-256", null) + "</key></PbCryptoCertificateHashRequest>");
        assertEquals(200, response.statusCode(), response.body());
        // The expected value is the GOST 2012 256-bit digest of the certificate's DER encoding.
        // The answer is lower-cased before comparison so hex letter case does not matter.
        byte[] expected = MessageDigest.getInstance("GOST3411-2012-256", BC).digest(cert256.getEncoded());
        assertEquals(HexFormat.of().formatHex(expected), element(response.body(), "data").toLowerCase());
    }

    /**
     * Attached CMS sent with an empty cert element: extraction with checkSign has to use the
     * certificate carried inside the CMS. The reported algorithm is the 256-bit sign OID, and
     * issuer equals subject because the certificate is self-issued.
     */
    @Test
    void attachedCmsExtractsWithItsCarriedCertificate() throws Exception {
        byte[] cms = ok(signCms(key("it-256", "pass256"), false), "cmsData");
        assertCmsVerifies(new CMSSignedData(cms), cert256);
        var response = extract(cms, true, "<cert/>", false, "");
        assertArrayEquals(DATA, ok(response, "data"));
        assertEquals("1.2.643.7.1.1.3.2", element(response.body(), "algorithm"));
        assertEquals("CN=Signer 256,O=Welvatec", element(response.body(), "issuer"));
        assertEquals("CN=Signer 256,O=Welvatec", element(response.body(), "subject"));
    }

    @Test
    void detachedCmsVerifiesIndependentlyFor512BitKeys() throws Exception {
        byte[] cms = ok(signCms(key("it-512", "pass512"), true), "cmsData");
        // A detached signature holds no content, so the CMS is rebuilt with DATA supplied as
        // external content before any check.
        CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(DATA), cms);
        assertEquals("1.2.643.7.1.1.3.3", signed.getSignerInfos().iterator().next().getEncryptionAlgOID());
        assertCmsVerifies(signed, cert512);
    }

    /**
     * The first request shows that the unmodified CMS passes against the store certificate.
     */
    @Test
    void checkSignOnACertStoreCertificateRefusesTamperedSignaturesAndOtherAlgorithms() throws Exception {
        byte[] cms = ok(signCms(key("it-256", "pass256"), false), "cmsData");
        assertArrayEquals(DATA, ok(extract(cms, true, certFromStore(), false, ""), "data"));

        // Flipping the lowest bit of the last byte breaks the signature, and the service must
        // report a signature-check error.
        cms[cms.length - 1] ^= 1;
        var response = extract(cms, true, certFromStore(), false, "");
        assertEquals(500, response.statusCode());
        assertTrue(element(response.body(), "message").contains("Ошибка проверки ЭЦП"), response.body());

        // XOR with 1 a second time restores the original bytes. The next failure can then come
        // only from the allowed-algorithm list, which admits only 512-bit signing while this CMS
        // is 256-bit.
        cms[cms.length - 1] ^= 1;
        response = extract(cms, true, certFromStore(), false, "<allowedAlgorithms>GostSign2012_512</allowedAlgorithms>");
        assertEquals(500, response.statusCode());
        assertTrue(element(response.body(), "message").contains("не входит в список разрешенных"), response.body());
    }

    @Test
    void freeFormatTakesPemAndPassesOtherDataThrough() throws Exception {
        byte[] cms = ok(signCms(key("it-256", "pass256"), false), "cmsData");
        // The MIME encoder breaks the base64 into lines of 76 characters, so the free-format path
        // must accept wrapped PEM.
        String pem = "-----BEGIN CMS-----\n" + Base64.getMimeEncoder().encodeToString(cms) + "\n-----END CMS-----\n";
        assertArrayEquals(DATA, ok(extract(pem.getBytes(StandardCharsets.US_ASCII), true, "<cert/>", true, ""), "data"));
        byte[] plain = "just text, not CMS".getBytes(StandardCharsets.UTF_8);
        // With freeFormat on, input that is neither PEM nor CMS comes back unchanged as data
        // instead of failing.
        assertArrayEquals(plain, ok(extract(plain, true, "<cert/>", true, ""), "data"));
    }

    /**
     * The same store reference as certFromStore(), under the element name the encrypt requests
     * expect.
     */
    static String recipientCert() {
        return "<recipientCert><alias>it-256</alias><store><alias>" + certStore + "</alias><password>storepass</password>"
                + "<type>CertStore</type></store></recipientCert>";
    }

    /**
     * Signature checking is off and cert is empty. Only the container named in recipientKey, with
     * its password, is used to open the envelope.
     */
    static HttpResponse<String> decrypt(byte[] enveloped, String container, String password) throws Exception {
        return post("/services/crypto-pro/extract-cms-content", "<PbCryptoExtractCMSContentRequest" + NS + "><cmsData>"
                + b64(enveloped) + "</cmsData><checkSign>false</checkSign><cert/><freeFormat>false</freeFormat><recipientKey>"
                + key(container, password) + "</recipientKey></PbCryptoExtractCMSContentRequest>");
    }

    /**
     * The envelope is opened twice. The service opens it with the it-256 container, and Bouncy
     * Castle opens it independently using the container's password-encrypted PKCS#8 key file at
     * WORK/hdimage/it-256/key.pem.
     */
    @Test
    void encryptWithAnEphemeralKeyDecryptsWithTheRecipientsContainerAndBouncyCastle() throws Exception {
        byte[] enveloped = ok(post("/services/crypto-pro/encrypt-pke", "<PbCryptoEncryptOnPublicKeyWithEphemeralKeyPairRequest"
                + NS + "><data>" + b64(DATA) + "</data>" + recipientCert()
                + "</PbCryptoEncryptOnPublicKeyWithEphemeralKeyPairRequest>"), "encryptedData");
        assertArrayEquals(DATA, ok(decrypt(enveloped, "it-256", "pass256"), "data"));

        PrivateKey recipientKey;
        try (PEMParser parser = new PEMParser(Files.newBufferedReader(WORK.resolve("hdimage/it-256/key.pem")))) {
            recipientKey = new JcaPEMKeyConverter().setProvider(BC).getPrivateKey(((PKCS8EncryptedPrivateKeyInfo) parser.readObject())
                    .decryptPrivateKeyInfo(new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(BC).build("pass256".toCharArray())));
        }
        // Only the first recipient is read. The request names a single recipient certificate.
        RecipientInformation recipient = new CMSEnvelopedData(enveloped).getRecipientInfos().getRecipients().iterator().next();
        assertArrayEquals(DATA, recipient.getContent(new JceKeyTransEnvelopedRecipient(recipientKey).setProvider(BC)));
    }

    /**
     * Encryption uses it-other as sender and it-256 as recipient. Decryption must succeed with the
     * recipient's container and fail with the sender's own container.
     */
    @Test
    void encryptWithTheSendersContainerDecryptsOnlyWithTheRecipients() throws Exception {
        byte[] enveloped = ok(post("/services/crypto-pro/encrypt-pk", "<PbCryptoEncryptOnPublicKeyRequest" + NS + "><data>"
                + b64(DATA) + "</data><senderKey>" + key("it-other", "passOther") + "</senderKey>" + recipientCert()
                + "</PbCryptoEncryptOnPublicKeyRequest>"), "encryptedData");
        assertArrayEquals(DATA, ok(decrypt(enveloped, "it-256", "pass256"), "data"));

        var response = decrypt(enveloped, "it-other", "passOther");
        assertEquals(500, response.statusCode());
        assertTrue(element(response.body(), "message").contains("Ошибка расшифровки сообщения"), response.body());
    }

    /**
     * A CAdES-BES signature must carry the signingCertificateV2 signed attribute and still extract
     * like ordinary attached CMS.
     */
    @Test
    void cadesBesCarriesTheSigningCertificateAndExtracts() throws Exception {
        byte[] cades = ok(signCms(key("it-256", "pass256"), false, "CADES_BES", null), "cmsData");
        SignerInformation signer = new CMSSignedData(cades).getSignerInfos().iterator().next();
        assertTrue(signer.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_signingCertificateV2) != null);
        assertArrayEquals(DATA, ok(extract(cades, true, "<cert/>", false, ""), "data"));
        // no time stamp: not a CAdES-T signature
        assertEquals("false", element(verifyCades(DATA, ok(signCms(key("it-256", "pass256"), true, "CADES_BES", null),
                "cmsData")).body(), "result"));
    }

    /**
     * The CAdES-T signature is detached, and the time-stamp token sits among the unsigned
     * attributes. verify-cades must accept it over DATA and reject it over other bytes, with an
     * error text starting with the expected prefix.
     */
    @Test
    void cadesTVerifiesOverItsDataOnly() throws Exception {
        byte[] signature = ok(signCms(key("it-256", "pass256"), true, "CADES_T", tspUrl), "cmsData");
        SignerInformation signer = new CMSSignedData(new CMSProcessableByteArray(DATA), signature).getSignerInfos().iterator().next();
        assertTrue(signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken) != null);
        assertEquals("true", element(verifyCades(DATA, signature).body(), "result"));

        var response = verifyCades("changed".getBytes(StandardCharsets.UTF_8), signature);
        assertEquals("false", element(response.body(), "result"));
        assertTrue(element(response.body(), "error").startsWith("Подпись не прошла проверку"), response.body());
    }

    /**
     * Port 1 on localhost is not bound by any of these tests, so the time-stamp request fails.
     * Signing then answers 500 with a message naming CAdES.
     */
    @Test
    void cadesTWithAnUnreachableTspServerFails() throws Exception {
        var response = signCms(key("it-256", "pass256"), true, "CADES_T", "http://localhost:1/");
        assertEquals(500, response.statusCode());
        assertTrue(element(response.body(), "message").contains("CAdES"), response.body());
    }

    /**
     * Self-signed: issuer and subject are the same name. Validity starts 60 000 ms in the past and
     * lasts 86 400 000 ms (24 hours) from then, so the certificate is already valid when first
     * used. A serial from nanoTime keeps successive certificates distinct, and the localhost DNS
     * name lets hostname checks on the server certificate pass.
     */
    static X509Certificate ecCertificate(KeyPair pair, String cn) throws Exception {
        X500Name name = new X500Name("CN=" + cn);
        Date from = new Date(System.currentTimeMillis() - 60_000);
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.nanoTime()),
                from, new Date(from.getTime() + 86_400_000), name, pair.getPublic())
                .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, "localhost")))
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
    }

    /**
     * Holds exactly one trusted certificate, stored under WORK with the password trustpass that
     * callRemote sends.
     */
    static void trustStore(String file, X509Certificate certificate) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("server", certificate);
        try (OutputStream out = Files.newOutputStream(WORK.resolve(file))) {
            store.store(out, "trustpass".toCharArray());
        }
    }

    /** HTTPS server on localhost that echoes what it got; /status/NNN answers NNN. */
    static void httpsServer() throws Exception {
        // One 256-bit EC generator makes the server, client and stranger key pairs.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair server = generator.generateKeyPair();
        KeyPair client = generator.generateKeyPair();
        X509Certificate serverCert = ecCertificate(server, "localhost");
        X509Certificate clientCert = ecCertificate(client, "pb-services client");
        // The client key is placed through the JCP provider's HDImageStore under it-tls and
        // tlspass, the alias and password callRemote sends as its keyStore. The service therefore
        // presents clientCert during the handshake.
        KeyStore containers = KeyStore.getInstance("HDImageStore", new JCP());
        containers.load(null, null);
        containers.setKeyEntry("it-tls", client.getPrivate(), "tlspass".toCharArray(), new X509Certificate[]{clientCert});
        // tls-trust.p12 trusts the real server certificate. tls-other.p12 trusts only an unrelated
        // one, so calls using it cannot complete the handshake.
        trustStore("tls-trust.p12", serverCert);
        trustStore("tls-other.p12", ecCertificate(generator.generateKeyPair(), "stranger"));

        // One store serves both roles: its key entry is the server identity for the
        // KeyManagerFactory, and the client certificate entry is what the TrustManagerFactory
        // accepts.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("server", server.getPrivate(), "x".toCharArray(), new X509Certificate[]{serverCert});
        keys.setCertificateEntry("client", clientCert);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, "x".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(keys);
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", PbServicesServer.GOST_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                // Client authentication is wanted, not required. Gateway calls that present no
                // certificate still succeed and are echoed as client "none".
                SSLParameters parameters = context.getDefaultSSLParameters();
                parameters.setWantClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        https.createContext("/", exchange -> {
            String client1;
            try {
                // The subject of the first peer certificate identifies the caller.
                // SSLPeerUnverifiedException means no client certificate was presented.
                client1 = ((X509Certificate) ((com.sun.net.httpserver.HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0]).getSubjectX500Principal().getName();
            } catch (javax.net.ssl.SSLPeerUnverifiedException e) {
                client1 = "none";
            }
            String path = exchange.getRequestURI().getPath();
            // The echo lists method, path, query, X-Test, Content-Type, client and body, one per
            // line. An absent query or header prints as "null", for example "POST
            // /status/201?null".
            byte[] echo = (exchange.getRequestMethod() + " " + path + "?" + exchange.getRequestURI().getQuery()
                    + "\nX-Test: " + exchange.getRequestHeaders().getFirst("X-Test")
                    + "\nContent-Type: " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + "\nclient: " + client1 + "\nbody: " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            // Two values for one header let the gateway test check that multi-valued response
            // headers are forwarded intact.
            exchange.getResponseHeaders().set("X-Remote", "echo");
            exchange.getResponseHeaders().add("X-Remote", "twice");
            // "/status/" is 8 characters, so substring(8) of "/status/404" is "404" and the answer
            // status becomes 404. Every other path answers 200.
            exchange.sendResponseHeaders(path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : 200, echo.length);
            exchange.getResponseBody().write(echo);
            exchange.close();
        });
        https.start();
    }

    /**
     * Always posts Content-Type text/plain and the body "ping", with the it-tls client key and a
     * trust store file chosen by the caller, over GostTLSv1_2.
     */
    static HttpResponse<String> callRemote(String path, String trustStore) throws Exception {
        return post("/services/crypto-pro/call-remote-server", "<PbCryptoCallRemoteServerRequest" + NS + "><url>https://localhost:"
                + PbServicesServer.GOST_PORT + path + "</url><headers><name>Content-Type</name><value>text/plain</value></headers>"
                + "<body>" + b64("ping".getBytes(StandardCharsets.UTF_8)) + "</body><keyStore><alias>it-tls</alias>"
                + "<password>tlspass</password><type>HDImageStore</type></keyStore><trustStore><alias>" + WORK.resolve(trustStore)
                + "</alias><password>trustpass</password><type>CertStore</type></trustStore><tlsProtocol>GostTLSv1_2</tlsProtocol>"
                + "</PbCryptoCallRemoteServerRequest>");
    }

    /**
     * The remote status travels in the code element while the service itself answers 200: the 404
     * case still passes ok(). Only a failed handshake with the wrong trust store turns into a
     * service error.
     */
    @Test
    void callRemoteServerPostsWithTheClientKeyAndReturnsTheAnswer() throws Exception {
        var response = callRemote("/echo?a=1", "tls-trust.p12");
        String body = new String(ok(response, "body"), StandardCharsets.UTF_8);
        assertEquals("200", element(response.body(), "code"));
        assertEquals("OK", element(response.body(), "message"));
        assertEquals("POST /echo?a=1\nX-Test: null\nContent-Type: text/plain\nclient: CN=pb-services client\nbody: ping", body);

        response = callRemote("/status/404", "tls-trust.p12");
        assertEquals("404", element(response.body(), "code"));
        assertTrue(new String(ok(response, "body"), StandardCharsets.UTF_8).startsWith("POST /status/404"));

        response = callRemote("/echo", "tls-other.p12");
        assertEquals(500, response.statusCode());
        assertTrue(element(response.body(), "message").contains("Ошибка отправки запроса"), response.body());
    }

    /**
     * Requests under /gost/it/ are forwarded to the echo server with the prefix stripped, and the
     * method, query, headers and body are kept.
     */
    @Test
    void gostGatewayForwardsGetAndPost() throws Exception {
        var client = java.net.http.HttpClient.newHttpClient();
        var get = client.send(java.net.http.HttpRequest.newBuilder(URI.create(PbServicesServer.url("/gost/it/echo/deep?q=1")))
                .header("X-Test", "yes").build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, get.statusCode());
        assertEquals(Set.of("echo", "twice"), new HashSet<>(get.headers().allValues("X-Remote")));
        assertTrue(get.body().startsWith("GET /echo/deep?q=1\nX-Test: yes\n"), get.body());

        var encoded = client.send(java.net.http.HttpRequest.newBuilder(URI.create(PbServicesServer.url("/gost/it/echo/a%20b+c%3F"))).build(),
                HttpResponse.BodyHandlers.ofString());
        // The echo server decodes the path, so "a b+c?" followed by the separator "?" and the
        // query "null" shows that %3F stayed part of the path instead of starting a query, and
        // that "+" stayed literal.
        assertTrue(encoded.body().startsWith("GET /echo/a b+c??null"), encoded.body());

        var post = client.send(java.net.http.HttpRequest.newBuilder(URI.create(PbServicesServer.url("/gost/it/status/201")))
                .header("Content-Type", "text/plain").POST(java.net.http.HttpRequest.BodyPublishers.ofString("hello")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(201, post.statusCode());
        // The remote's 201 is passed back as the gateway's own status, and "client: none" shows
        // the gateway presented no client certificate.
        assertTrue(post.body().startsWith("POST /status/201?null") && post.body().endsWith("client: none\nbody: hello"), post.body());

        // A prefix with no configured target gives 500 with a plain-text error body, not XML.
        var unknown = client.send(java.net.http.HttpRequest.newBuilder(URI.create(PbServicesServer.url("/gost/nowhere/x"))).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(500, unknown.statusCode());
        assertTrue(unknown.body().startsWith("Ошибка при отправке запроса"), unknown.body());
    }

    static HttpResponse<String> encryptPketd(String profile) throws Exception {
        return post("/services/crypto-pro/encrypt-pketd", "<PbCryptoEncryptOnPublicKeyWithEphemeralKeyPairUseTrustedDesktopRequest" + NS
                + "><data>" + b64(DATA) + "</data><profile>" + profile + "</profile>"
                + "</PbCryptoEncryptOnPublicKeyWithEphemeralKeyPairUseTrustedDesktopRequest>");
    }

    /**
     * Builds the element name and the path from operation. For example, "Decrypt" gives
     * PbCryptoDecryptByCryptCPRequest posted to /services/crypto-pro/decrypt-cryptcp.
     */
    static HttpResponse<String> cryptcp(String operation, String field, byte[] data, String script) throws Exception {
        String request = "PbCrypto" + operation + "ByCryptCPRequest";
        return post("/services/crypto-pro/" + operation.toLowerCase() + "-cryptcp", "<" + request + NS + "><" + field + ">" + b64(data)
                + "</" + field + "><script>" + script + "</script></" + request + ">");
    }

    @Test
    void encryptThroughTrustedDesktopOpensWithTheProfilesKey() throws Exception {
        Path encrypted = WORK.resolve("pketd.enc");
        Files.write(encrypted, ok(encryptPketd("it-profile"), "encryptedData"));
        // The output is decrypted by an external openssl as AES-256-CBC with PBKDF2 and the
        // profile name as password, which needs openssl on the PATH.
        Process openssl = new ProcessBuilder("openssl", "enc", "-d", "-aes-256-cbc", "-pbkdf2", "-pass", "pass:it-profile",
                "-in", encrypted.toString()).start();
        assertArrayEquals(DATA, openssl.getInputStream().readAllBytes());

        // An empty profile must fail with the service's encryption error instead of producing
        // output.
        var response = encryptPketd("");
        assertEquals(500, response.statusCode());
        assertTrue(element(response.body(), "message").contains("Ошибка шифрования через КриптоАРМ"), response.body());
    }

    @Test
    void cryptcpTemplatesRunAndReportTheirErrors() throws Exception {
        // Encrypting and decrypting with the same pass in the script must round-trip to DATA.
        byte[] encrypted = ok(cryptcp("Encrypt", "data", DATA, "cryptcp -encr -pass secret"), "encryptedData");
        assertArrayEquals(DATA, ok(cryptcp("Decrypt", "encryptedData", encrypted, "cryptcp -decr -pass secret"), "data"));

        // Output from an unknown command in the script is expected to appear in the service's
        // error message.
        var response = cryptcp("Encrypt", "data", DATA, "cryptcp -bogus");
        assertEquals(500, response.statusCode());
        assertTrue(element(response.body(), "message").contains("Unknown command -bogus"), response.body());
    }
}
