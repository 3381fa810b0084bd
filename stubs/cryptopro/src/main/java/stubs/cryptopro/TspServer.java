package stubs.cryptopro;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.spec.ECNamedCurveGenParameterSpec;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.CollectionStore;

/**
 * Stand-in for a time-stamp (TSP) server, which can't be had here: RFC 3161 over HTTP on
 * localhost, answering real time-stamp responses signed with its own GOST R 34.10-2012 key (a
 * self-signed time-stamping certificate made at start), by BouncyCastle's TSP generators.
 */
public final class TspServer {

    private TspServer() {
    }

    public static HttpServer start(int port) throws Exception {
        KeyPairGenerator keys = KeyPairGenerator.getInstance("ECGOST3410-2012", Gost.BC);
        keys.initialize(new ECNamedCurveGenParameterSpec("Tc26-Gost-3410-12-256-paramSetA"));
        KeyPair pair = keys.generateKeyPair();
        X500Name name = new X500Name("CN=TSP stand-in");
        Date from = new Date(System.currentTimeMillis() - 60_000);
        String algorithm = "GOST3411-2012-256WITHECGOST3410-2012-256";
        X509CertificateHolder certificate = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, from,
                new Date(from.getTime() + 3650L * 86_400_000), name, pair.getPublic())
                .addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))
                .build(new JcaContentSignerBuilder(algorithm).setProvider(Gost.BC).build(pair.getPrivate()));
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().setProvider(Gost.BC).build(algorithm, pair.getPrivate(), certificate),
                new JcaDigestCalculatorProviderBuilder().setProvider(Gost.BC).build()
                        .get(new AlgorithmIdentifier(TSPAlgorithms.GOST3411_2012_256)),
                new ASN1ObjectIdentifier("1.2.643.2.2.38.4"));
        tokens.addCertificates(new CollectionStore<>(List.of(certificate)));
        TimeStampResponseGenerator responses = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
        AtomicLong serial = new AtomicLong();

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody(); OutputStream out = exchange.getResponseBody()) {
                byte[] response;
                try {
                    response = responses.generate(new TimeStampRequest(in.readAllBytes()),
                            BigInteger.valueOf(serial.incrementAndGet()), new Date()).getEncoded();
                } catch (Exception e) {
                    exchange.sendResponseHeaders(400, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
                exchange.sendResponseHeaders(200, response.length);
                out.write(response);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 3180);
        System.out.println("TSP stand-in at http://localhost:" + server.getAddress().getPort() + "/");
    }
}
