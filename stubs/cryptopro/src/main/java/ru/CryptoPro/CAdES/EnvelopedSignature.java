package ru.CryptoPro.CAdES;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.cryptopro.GOST28147Parameters;
import org.bouncycastle.asn1.cryptopro.GostR3410KeyTransport;
import org.bouncycastle.asn1.cryptopro.GostR3410TransportParameters;
import org.bouncycastle.crypto.engines.CryptoProWrapEngine;
import org.bouncycastle.crypto.modes.GCFBBlockCipher;
import org.bouncycastle.util.Arrays;

import ru.CryptoPro.CAdES.exception.CAdESException;
import stubs.cryptopro.Gost;
import stubs.cryptopro.Gost28147;

/**
 * Stand-in for CryptoPro CAdES's EnvelopedSignature: decrypts CMS EnvelopedData with GOST key
 * transport (RFC 4490): finds the recipient by issuer and serial number, agrees the key-encryption
 * key (VKO GOST R 34.10-2012 with the UKM), unwraps the session key (CryptoPro key wrap) and
 * decrypts the content (GOST 28147-89 CFB with key meshing).
 */
public class EnvelopedSignature {

    private final EnvelopedData envelopedData;

    public EnvelopedSignature(InputStream in) throws CAdESException {
        try {
            envelopedData = EnvelopedData.getInstance(ContentInfo.getInstance(ASN1Primitive.fromByteArray(in.readAllBytes())).getContent());
        } catch (IOException | RuntimeException e) {
            throw new CAdESException("Not CMS EnvelopedData: " + e.getMessage(), e);
        }
    }

    public void decrypt(X509Certificate certificate, PrivateKey key, OutputStream out) throws Exception {
        IssuerAndSerialNumber recipient = new IssuerAndSerialNumber(
                org.bouncycastle.asn1.x500.X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded()),
                certificate.getSerialNumber());
        KeyTransRecipientInfo info = null;
        for (int i = 0; i < envelopedData.getRecipientInfos().size(); i++) {
            RecipientInfo candidate = RecipientInfo.getInstance(envelopedData.getRecipientInfos().getObjectAt(i));
            if (candidate.getInfo() instanceof KeyTransRecipientInfo
                    && recipient.equals(((KeyTransRecipientInfo) candidate.getInfo()).getRecipientIdentifier().getId())) {
                info = (KeyTransRecipientInfo) candidate.getInfo();
            }
        }
        if (info == null) {
            throw new CAdESException("The message is not encrypted for " + certificate.getSubjectX500Principal());
        }
        GostR3410KeyTransport transport = GostR3410KeyTransport.getInstance(info.getEncryptedKey().getOctets());
        GostR3410TransportParameters parameters = transport.getTransportParameters();
        byte[] kek = Gost28147.vko(key, KeyFactory.getInstance("ECGOST3410-2012", Gost.BC)
                .generatePublic(new X509EncodedKeySpec(parameters.getEphemeralPublicKey().getEncoded())), parameters.getUkm());
        CryptoProWrapEngine unwrap = Gost28147.wrapEngine(false, kek, parameters.getEncryptionParamSet().getId(),
                parameters.getUkm());
        byte[] wrapped = Arrays.concatenate(transport.getSessionEncryptedKey().getEncryptedKey(),
                transport.getSessionEncryptedKey().getMacKey());
        byte[] sessionKey = unwrap.unwrap(wrapped, 0, wrapped.length);

        GOST28147Parameters content = GOST28147Parameters.getInstance(
                envelopedData.getEncryptedContentInfo().getContentEncryptionAlgorithm().getParameters());
        GCFBBlockCipher cipher = Gost28147.cfb(false, sessionKey, content.getEncryptionParamSet().getId(), content.getIV());
        ASN1OctetString encrypted = envelopedData.getEncryptedContentInfo().getEncryptedContent();
        byte[] text = encrypted.getOctets();
        byte[] plain = new byte[text.length];
        cipher.processBytes(text, 0, text.length, plain, 0);
        out.write(plain);
    }
}
