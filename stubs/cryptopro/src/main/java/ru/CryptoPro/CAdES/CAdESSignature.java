package ru.CryptoPro.CAdES;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.CollectionStore;
import org.bouncycastle.util.Store;

import ru.CryptoPro.CAdES.exception.CAdESException;
import stubs.cryptopro.Gost;

/**
 * Stand-in for CryptoPro CAdES's CAdESSignature, built on BouncyCastle's CMS and TSP. Signing
 * (CAdES-BES): SignedData whose signed attributes are content-type, message-digest, signing-time and
 * ESS signing-certificate-v2, signed through the JCP Signature; CAdES-T adds an RFC 3161 time-stamp
 * token over the signature value from the signer's TSP server (unsigned attribute
 * id-aa-signatureTimeStampToken). Reading: every signer's signature is verified, and for CAdES-T
 * its time stamp.
 */
public class CAdESSignature {

    private static final ASN1ObjectIdentifier SIGNATURE_TIME_STAMP = PKCSObjectIdentifiers.id_aa_signatureTimeStampToken;

    private final boolean detached;
    private final CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
    private final List<String> tspServers = new ArrayList<>();
    private final List<X509CertificateHolder> certificates = new ArrayList<>();
    private OutputStream out;
    private ByteArrayOutputStream content;

    private CMSSignedData signedData;
    private Integer type;

    public CAdESSignature(boolean detached) {
        this.detached = detached;
    }

    /** Reads a signature; data is the signed content of a detached one, null for an attached one. */
    public CAdESSignature(byte[] signature, byte[] data, Integer type) throws CAdESException {
        this.detached = data != null;
        this.type = type;
        if (signature == null) {
            throw new CAdESException("No signature");
        }
        try {
            signedData = data != null ? new CMSSignedData(new CMSProcessableByteArray(data), signature) : new CMSSignedData(signature);
        } catch (CMSException | RuntimeException e) {
            throw new CAdESException("Not a CMS signature: " + e.getMessage(), e);
        }
    }

    public void setCertificateStore(Store<X509CertificateHolder> store) {
        certificates.addAll(store.getMatches(null));
    }

    public void addSigner(String provider, String digestOid, String signatureOid, PrivateKey key, List<X509Certificate> chain,
                          Integer type, String tspServer, boolean ignored) throws CAdESException {
        try {
            X509CertificateHolder signer = new X509CertificateHolder(chain.get(0).getEncoded());
            AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier(new ASN1ObjectIdentifier(digestOid));
            byte[] certificateHash = MessageDigest.getInstance(digestOid, Gost.BC).digest(signer.getEncoded());
            SigningCertificateV2 signingCertificate = new SigningCertificateV2(new ESSCertIDv2(digestAlgorithm, certificateHash,
                    new IssuerSerial(new GeneralNames(new GeneralName(signer.getIssuer())), signer.getSerialNumber())));
            AttributeTable attributes = new AttributeTable(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                    new DERSet(signingCertificate)));
            generator.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder()
                    .setProvider(Gost.BC).build())
                    .setContentDigest(digestAlgorithm)
                    .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(attributes))
                    .build(contentSigner(provider, digestOid, signatureOid, key), signer));
            for (X509Certificate certificate : chain) {
                certificates.add(new X509CertificateHolder(certificate.getEncoded()));
            }
            if (CAdESType.CAdES_T.equals(type) && (tspServer == null || tspServer.isBlank())) {
                throw new CAdESException("CAdES-T needs a TSP server");
            }
            tspServers.add(CAdESType.CAdES_T.equals(type) ? tspServer : null);
        } catch (CAdESException e) {
            throw e;
        } catch (Exception e) {
            throw new CAdESException("Can't add the signer: " + e.getMessage(), e);
        }
    }

    private static ContentSigner contentSigner(String provider, String digestOid, String signatureOid, PrivateKey key)
            throws Exception {
        String name = digestOid.endsWith(".3") ? "GOST3411_2012_512withGOST3410_2012_512" : "GOST3411_2012_256withGOST3410_2012_256";
        Signature signature = Signature.getInstance(name, provider);
        signature.initSign(key);
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        return new ContentSigner() {
            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return new AlgorithmIdentifier(new ASN1ObjectIdentifier(signatureOid));
            }

            @Override
            public OutputStream getOutputStream() {
                return signed;
            }

            @Override
            public byte[] getSignature() {
                try {
                    signature.update(signed.toByteArray());
                    return signature.sign();
                } catch (java.security.SignatureException e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }
        };
    }

    public void open(OutputStream out) {
        this.out = out;
        this.content = new ByteArrayOutputStream();
    }

    public void update(byte[] data) {
        content.write(data, 0, data.length);
    }

    /** Signs what was written and writes the signature. */
    public void close() throws CAdESException {
        try {
            generator.addCertificates(new CollectionStore<>(certificates));
            CMSSignedData signed = generator.generate(new CMSProcessableByteArray(content.toByteArray()), !detached);
            List<SignerInformation> signers = new ArrayList<>(signed.getSignerInfos().getSigners());
            // the generator keeps its signers in the order they were added
            for (int i = 0; i < signers.size(); i++) {
                if (tspServers.get(i) != null) {
                    TimeStampToken token = timeStamp(tspServers.get(i), signers.get(i).getSignature());
                    signers.set(i, SignerInformation.replaceUnsignedAttributes(signers.get(i), new AttributeTable(
                            new Attribute(SIGNATURE_TIME_STAMP, new DERSet(token.toCMSSignedData().toASN1Structure())))));
                }
            }
            out.write(CMSSignedData.replaceSigners(signed, new SignerInformationStore(signers)).getEncoded());
        } catch (CAdESException e) {
            throw e;
        } catch (Exception e) {
            throw new CAdESException("Signing failed: " + e.getMessage(), e);
        }
    }

    /** Asks the TSP server (RFC 3161 over HTTP) for a time stamp of the signature value. */
    private static TimeStampToken timeStamp(String tspServer, byte[] signature) throws Exception {
        ASN1ObjectIdentifier digest = new ASN1ObjectIdentifier("1.2.643.7.1.1.2.2");
        TimeStampRequestGenerator requestGenerator = new TimeStampRequestGenerator();
        requestGenerator.setCertReq(true);
        TimeStampRequest request = requestGenerator.generate(digest,
                MessageDigest.getInstance(digest.getId(), Gost.BC).digest(signature), new BigInteger(64, new SecureRandom()));
        HttpURLConnection connection = (HttpURLConnection) new URL(tspServer).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/timestamp-query");
        connection.setConnectTimeout(30_000);
        connection.setReadTimeout(60_000);
        try (OutputStream body = connection.getOutputStream()) {
            body.write(request.getEncoded());
        }
        if (connection.getResponseCode() != 200) {
            throw new CAdESException("TSP server " + tspServer + " answered " + connection.getResponseCode());
        }
        TimeStampResponse response;
        try (InputStream in = connection.getInputStream()) {
            response = new TimeStampResponse(in);
        }
        response.validate(request);
        if (response.getTimeStampToken() == null) {
            throw new CAdESException("TSP server refused: " + response.getStatusString());
        }
        return response.getTimeStampToken();
    }

    /** Verifies every signer on the given certificates, or on those in the signature when none are given. */
    public void verify(Set<X509Certificate> signerCertificates) throws CAdESException {
        try {
            Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();
            if (signers.isEmpty()) {
                throw new CAdESException("No signer");
            }
            for (SignerInformation signer : signers) {
                X509CertificateHolder certificate = signerCertificate(signer, signerCertificates);
                if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(Gost.BC).build(certificate))) {
                    throw new CAdESException("Invalid signature of " + certificate.getSubject());
                }
                if (CAdESType.CAdES_T.equals(type)) {
                    verifyTimeStamp(signer);
                }
            }
        } catch (CAdESException e) {
            throw e;
        } catch (Exception e) {
            throw new CAdESException(e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private X509CertificateHolder signerCertificate(SignerInformation signer, Set<X509Certificate> given) throws Exception {
        Collection<X509CertificateHolder> candidates = new ArrayList<>();
        if (given != null && !given.isEmpty()) {
            for (X509Certificate certificate : given) {
                candidates.add(new X509CertificateHolder(certificate.getEncoded()));
            }
        } else {
            candidates.addAll(signedData.getCertificates().getMatches(null));
        }
        for (X509CertificateHolder candidate : candidates) {
            if (signer.getSID().match(candidate)) {
                return candidate;
            }
        }
        throw new CAdESException("No certificate of the signer " + new X500Name(signer.getSID().getIssuer().toString())
                + " / " + signer.getSID().getSerialNumber());
    }

    private static void verifyTimeStamp(SignerInformation signer) throws Exception {
        Attribute attribute = signer.getUnsignedAttributes() == null ? null : signer.getUnsignedAttributes().get(SIGNATURE_TIME_STAMP);
        if (attribute == null) {
            throw new CAdESException("No signature time stamp (CAdES-T)");
        }
        TimeStampToken token = new TimeStampToken(new CMSSignedData(attribute.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded()));
        byte[] imprint = MessageDigest.getInstance(token.getTimeStampInfo().getMessageImprintAlgOID().getId(), Gost.BC)
                .digest(signer.getSignature());
        if (!Arrays.equals(imprint, token.getTimeStampInfo().getMessageImprintDigest())) {
            throw new CAdESException("The time stamp is not of this signature");
        }
        @SuppressWarnings("unchecked")
        Collection<X509CertificateHolder> tsa = token.getCertificates().getMatches(token.getSID());
        if (tsa.isEmpty()) {
            throw new CAdESException("No certificate of the time-stamp authority");
        }
        token.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(Gost.BC).build(tsa.iterator().next()));
    }
}
