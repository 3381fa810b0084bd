/*
 * Exposes the crypto service over REST: each POST endpoint under /crypto-pro takes an XML request,
 * Base64-decodes any binary fields, and hands them with the other fields to the service. The
 * service's byte results are Base64-encoded into an XML response. The controller keeps no state
 * beyond the service reference, which it looks up through CDI when constructed. All binary
 * conversion goes through decode and encode.
 */
package ru.welvatec.service.crypto_pro;

import jakarta.annotation.security.RolesAllowed;
import jakarta.enterprise.inject.spi.CDI;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Every endpoint below requires the caller to be in the PbServiceUser role, because the role rule
 * is set on the class.
 */
@Path("/crypto-pro")
@RolesAllowed({"PbServiceUser"})
public class PbCryptoProController {
    // Service that does all the cryptographic work; it is resolved once per controller instance
    // and never reassigned.
    private final PbCryptoProService ejbService;

    // Looks the service up through CDI.current(); construction throws if no CDI container or no
    // matching bean is available.
    public PbCryptoProController() {
        ejbService = CDI.current().select(PbCryptoProService.class).get();
    }

    @POST
    @Path("/sign-cms")
    @Produces(MediaType.APPLICATION_XML)
    @Consumes(MediaType.APPLICATION_XML)
    public PbCryptoSignCMSResponse signCMS(PbCryptoSignCMSRequest rq) {
        byte[] data = decode(rq.getData());
        // The detached flag, standard, TSP server and key store name are forwarded untouched, and
        // the service interprets them.
        byte[] cmsData = ejbService.signCMS(rq.getKey(), data, rq.isDetached(),
                rq.getStandard(), rq.getTspServer(), rq.getKeyStoreName());
        String encodedCmsData = encode(cmsData);
        return new PbCryptoSignCMSResponse().withCmsData(encodedCmsData);
    }

    @POST
    @Path("/sign")
    @Produces(MediaType.APPLICATION_XML)
    @Consumes(MediaType.APPLICATION_XML)
    public PbCryptoSignResponse sign(PbCryptoSignRequest rq) {
        byte[] data = decode(rq.getData());
        byte[] signedData = ejbService.sign(rq.getKey(), data);
        String encodedSignedData = encode(signedData);
        return new PbCryptoSignResponse().withSignedData(encodedSignedData);
    }

    @POST
    @Path("/certificate-hash")
    @Produces(MediaType.APPLICATION_XML)
    @Consumes(MediaType.APPLICATION_XML)
    public PbCryptoCertificateHashResponse certificateHash(PbCryptoCertificateHashRequest rq) {
        // No binary input or output here, so nothing is decoded or encoded: the key goes in and
        // the hash string comes back as is.
        String hash = ejbService.certificateHash(rq.getKey());
        return new PbCryptoCertificateHashResponse().withData(hash);
    }

    @POST
    @Path("/extract-cms-content")
    @Produces(MediaType.APPLICATION_XML)
    @Consumes(MediaType.APPLICATION_XML)
    public PbCryptoExtractCMSContentResponse extractCMSContent(PbCryptoExtractCMSContentRequest rq) {
        byte[] cmsData = decode(rq.getCmsData());
        // The check-sign flag, certificate, free-format flag, allowed algorithms and recipient key
        // are forwarded as given.
        ExtractedCMSContent cmsContent = ejbService.extractCMSContent(cmsData, rq.isCheckSign(), rq.getCert(),
                rq.isFreeFormat(), rq.getAllowedAlgorithms(), rq.getRecipientKey());
        // Only the payload is Base64-encoded; algorithm, issuer and subject are plain strings
        // copied to the response.
        String encodedData = encode(cmsContent.getData());
        return new PbCryptoExtractCMSContentResponse()
                .withData(encodedData)
                .withAlgorithm(cmsContent.getAlgorithm())
                .withIssuer(cmsContent.getIssuer())
                .withSubject(cmsContent.getSubject());
    }

    @POST
    @Path("/encrypt-pk")
    @Produces(MediaType.APPLICATION_XML)
    @Consumes(MediaType.APPLICATION_XML)
    public PbCryptoEncryptOnPublicKeyResponse encryptOnPublicKey(PbCryptoEncryptOnPublicKeyRequest rq) {
        byte[] data = decode(rq.getData());
        byte[] encryptedData = ejbService.encryptOnPublicKey(rq.getSenderKey(), rq.getRecipientCert(), rq.getAlgorithm(), data);
        String encodedEncryptedData = encode(encryptedData);
        return new PbCryptoEncryptOnPublicKeyResponse().withEncryptedData(encodedEncryptedData);
    }

    @POST
    @Path("/encrypt-pke")
    @Produces(MediaType.APPLICATION_XML)
    @Consumes(MediaType.APPLICATION_XML)
    public PbCryptoEncryptOnPublicKeyWithEphemeralKeyPairResponse encryptOnPublicKeyWithEphemeralKeyPair(PbCryptoEncryptOnPublicKeyWithEphemeralKeyPairRequest rq) {
        byte[] data = decode(rq.getData());
        // Unlike encrypt-pk, no sender key or algorithm is sent, only the recipient certificate
        // and the data.
        byte[] encryptedData = ejbService.encryptOnPublicKeyWithEphemeralKeyPair(rq.getRecipientCert(), data);
        String encodedEncryptedData = encode(encryptedData);
        return new PbCryptoEncryptOnPublicKeyWithEphemeralKeyPairResponse().withEncryptedData(encodedEncryptedData);
    }

    @POST
    @Path("/encrypt-pketd")
    @Produces(MediaType.APPLICATION_XML)
    @Consumes(MediaType.APPLICATION_XML)
    public PbCryptoEncryptOnPublicKeyWithEphemeralKeyPairUseTrustedDesktopResponse encryptOnPublicKeyWithEphemeralKeyPairUseTrustedDesktop(PbCryptoEncryptOnPublicKeyWithEphemeralKeyPairUseTrustedDesktopRequest rq) {
        byte[] data = decode(rq.getData());
        // Neither a key nor a certificate is passed; the profile is the only setting besides the
        // data.
        byte[] encryptedData = ejbService.encryptOnPublicKeyWithEphemeralKeyPairUseTrustedDesktop(data, rq.getProfile());
        String encodedEncryptedData = encode(encryptedData);
        return new PbCryptoEncryptOnPublicKeyWithEphemeralKeyPairUseTrustedDesktopResponse().withEncryptedData(encodedEncryptedData);
    }

    @POST
    @Path("/call-remote-server")
    @Produces(MediaType.APPLICATION_XML)
    @Consumes(MediaType.APPLICATION_XML)
    public PbCryptoCallRemoteServerResponse callRemoteServer(PbCryptoCallRemoteServerRequest rq) {
        // A repeated header name keeps only its last value in this map, and a null header list
        // makes the loop throw NullPointerException.
        Map<String, String> headers = new HashMap<>();
        for (PbCryptoRemoteServerCallHeader header : rq.getHeaders()) {
            headers.put(header.getName(), header.getValue());
        }
        byte[] body = decode(rq.getBody());
        // Key store, trust store, TLS protocol and URL are passed through, and the body is sent as
        // decoded bytes.
        RemoteServerResponse remoteServerResponse = ejbService.callRemoteServer(rq.getKeyStore(), rq.getTrustStore(), rq.getTlsProtocol(), rq.getUrl(), headers, body);
        // Only the remote body is re-encoded to Base64; the status code and message pass through
        // unchanged.
        String encodedBody = encode(remoteServerResponse.getBody());
        return new PbCryptoCallRemoteServerResponse()
                .withCode(remoteServerResponse.getCode())
                .withMessage(remoteServerResponse.getMessage())
                .withBody(encodedBody);
    }

    @POST
    @Path("/verify-cades")
    @Produces(MediaType.APPLICATION_XML)
    @Consumes(MediaType.APPLICATION_XML)
    public PbCryptoVerifyCadesResponse verifyCades(PbCryptoVerifyCadesRequest rq) {
        byte[] signedData = decode(rq.getSignedData());
        // The detached signature part is optional: when it is absent, null is passed instead of
        // calling decode, which would throw on null.
        byte[] signData = rq.getSignData() == null ? null : decode(rq.getSignData());
        String verifyResult = ejbService.verifyCAdES(signedData, signData, rq.getCert());
        // The service returns null on success and an error text otherwise, so result is true
        // exactly when no error came back; for example, null gives result true and error null.
        return new PbCryptoVerifyCadesResponse().withResult(verifyResult == null).withError(verifyResult);
    }

    @POST
    @Path("/encrypt-cryptcp")
    @Produces(MediaType.APPLICATION_XML)
    @Consumes(MediaType.APPLICATION_XML)
    public PbCryptoEncryptByCryptCPResponse encryptByCryptCP(PbCryptoEncryptByCryptCPRequest rq) {
        byte[] data = decode(rq.getData());
        // The script value is forwarded with the data, and the service decides what it selects.
        byte[] encryptedData = ejbService.encryptByCryptCP(data, rq.getScript());
        String encodedEncryptedData = encode(encryptedData);
        return new PbCryptoEncryptByCryptCPResponse().withEncryptedData(encodedEncryptedData);
    }

    @POST
    @Path("/decrypt-cryptcp")
    @Produces(MediaType.APPLICATION_XML)
    @Consumes(MediaType.APPLICATION_XML)
    public PbCryptoDecryptByCryptCPResponse decryptByCryptCP(PbCryptoDecryptByCryptCPRequest rq) {
        byte[] encryptedData = decode(rq.getEncryptedData());
        byte[] data = ejbService.decryptByCryptCP(encryptedData, rq.getScript());
        String encodedData = encode(data);
        return new PbCryptoDecryptByCryptCPResponse().withData(encodedData);
    }

    // Decodes standard Base64, not the URL-safe or MIME variants; null input throws
    // NullPointerException and malformed text throws IllegalArgumentException. For example, "AQI="
    // decodes to the bytes 1 and 2.
    private byte[] decode(String encoded) {
        return Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8));
    }

    // Encodes with the standard alphabet and padding, so 2 bytes become 4 characters, as bytes 1
    // and 2 give "AQI="; Base64 output is ASCII, so reading it as UTF-8 loses nothing.
    private String encode(byte[] decoded) {
        return new String(Base64.getEncoder().encode(decoded), StandardCharsets.UTF_8);
    }

}
