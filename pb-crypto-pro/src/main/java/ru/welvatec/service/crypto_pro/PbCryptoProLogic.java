/*
 * Signs, verifies, encrypts and decrypts data with GOST algorithms through the CryptoPro JCP,
 * Crypto and CAdES libraries, and sends HTTPS requests that use GOST client certificates. Private
 * keys come from a KeyStore chosen by type name, defaulting to "HDImageStore", which is loaded
 * with no stream. Recipient and verifier certificates come from a "CertStore" file read by
 * extractPublicCertFromContainer. Most key-based paths build a ConstantsContainer from the key's
 * algorithm name to choose the signature, digest and OID values. Failures are wrapped in
 * CryptoProException, and PbHttpsConnection carries an HTTPS response back to the caller.
 */
package ru.welvatec.service.crypto_pro;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1Null;
import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;
import com.objsys.asn1j.runtime.Asn1OctetString;
import com.objsys.asn1j.runtime.Asn1Type;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.util.CollectionStore;

import ru.CryptoPro.CAdES.CAdESSignature;
import ru.CryptoPro.CAdES.CAdESType;
import ru.CryptoPro.CAdES.EnvelopedSignature;
import ru.CryptoPro.CAdES.exception.CAdESException;
import ru.CryptoPro.Crypto.CryptoProvider;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.CMSVersion;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.CertificateChoices;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.CertificateSet;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.ContentEncryptionAlgorithmIdentifier;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.ContentInfo;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.ContentType;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.DigestAlgorithmIdentifier;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.DigestAlgorithmIdentifiers;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.EncapsulatedContentInfo;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.EncryptedContent;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.EncryptedContentInfo;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.EncryptedKey;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.EnvelopedData;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.IssuerAndSerialNumber;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.KeyEncryptionAlgorithmIdentifier;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.KeyTransRecipientInfo;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.RecipientIdentifier;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.RecipientInfo;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.RecipientInfos;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.SignatureAlgorithmIdentifier;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.SignatureValue;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.SignedData;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.SignerIdentifier;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.SignerInfo;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.SignerInfos;
import ru.CryptoPro.JCP.ASN.Gost28147_89_EncryptionSyntax.Gost28147_89_EncryptedKey;
import ru.CryptoPro.JCP.ASN.Gost28147_89_EncryptionSyntax.Gost28147_89_IV;
import ru.CryptoPro.JCP.ASN.Gost28147_89_EncryptionSyntax.Gost28147_89_ParamSet;
import ru.CryptoPro.JCP.ASN.Gost28147_89_EncryptionSyntax.Gost28147_89_Parameters;
import ru.CryptoPro.JCP.ASN.Gost28147_89_EncryptionSyntax._Gost28147_89_EncryptionSyntaxValues;
import ru.CryptoPro.JCP.ASN.GostR3410_EncryptionSyntax.GostR3410_KeyTransport;
import ru.CryptoPro.JCP.ASN.GostR3410_EncryptionSyntax.GostR3410_TransportParameters;
import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.AlgorithmIdentifier;
import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Attribute;
import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.CertificateSerialNumber;
import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Name;
import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.RDNSequence;
import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.SubjectPublicKeyInfo;
import ru.CryptoPro.JCP.Digest.GostDigest2012_256;
import ru.CryptoPro.JCP.Digest.GostDigest2012_512;
import ru.CryptoPro.JCP.JCP;
import ru.CryptoPro.JCP.Key.GostPublicKey;
import ru.CryptoPro.JCP.params.AlgIdInterface;
import ru.CryptoPro.JCP.params.AlgIdSpec;
import ru.CryptoPro.JCP.params.CryptParamsSpec;
import ru.CryptoPro.JCP.params.OID;
import ru.CryptoPro.JCP.params.ParamsInterface;
import ru.CryptoPro.JCP.spec.GostCipherSpec;
import ru.CryptoPro.JCP.tools.Array;
import ru.CryptoPro.JCP.tools.Decoder;
import ru.CryptoPro.JCP.tools.Encoder;
import ru.CryptoPro.JCP.tools.HexString;
import ru.CryptoPro.JCPxml.XmlInit;
import ru.CryptoPro.reprov.RevCheck;
import ru.CryptoPro.reprov.x509.X500Name;
import ru.CryptoPro.ssl.Provider;

public class PbCryptoProLogic {
	/**
	 * Shared instance that getInstance creates on its first call and returns on every later call.
	 */
	private static PbCryptoProLogic INSTANCE;
	/**
	 * One logger for the whole class; used for decryption diagnostics, CAdES verification failures
	 * and HTTPS tracing at FINE level.
	 */
	private static final Logger logger = Logger.getLogger("ru.welvatec.crypto");

	static {
		// Replaces the JVM-wide default Authenticator when the class loads, so it affects every
		// URL connection in the process. It answers only a challenge whose host and port match the
		// <protocol>.proxyHost and <protocol>.proxyPort system properties, and it returns
		// <protocol>.proxyUser and <protocol>.proxyPassword. connectHTTPS depends on this for
		// proxy credentials.
		Authenticator.setDefault(new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				// Lowercasing makes a protocol of "HTTPS" look up "https.proxyHost" and the other
				// "https." properties.
				String protocol = getRequestingProtocol().toLowerCase();
				String proxyHost = System.getProperty(protocol + ".proxyHost", "");
				// When no port property is set, port 80 is assumed. A proxy challenge that arrives
				// on port 8080 then gets no credentials.
				String proxyPort = System.getProperty(protocol + ".proxyPort", "80");
				String proxyUser = System.getProperty(protocol + ".proxyUser", "");
				String proxyPassword = System.getProperty(protocol + ".proxyPassword", "");
				if (getRequestingHost().equalsIgnoreCase(proxyHost)) {
					// Integer.parseInt throws NumberFormatException if the port property is not a
					// plain number.
					if (Integer.parseInt(proxyPort) == getRequestingPort()) {
						return new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());
					}
				}
				// Returning null means no credentials are offered, and the connection gets the
				// challenge response unchanged.
				return null;
			}
		});
	}

	/**
	 * Конструктор: инициализирует XML-библиотеку и регистрирует провайдеры КриптоПро.
	 */
	public PbCryptoProLogic() {
		// Each provider is added only when no provider of that name is registered yet, so creating
		// more instances does not register duplicates. Security.addProvider appends at the end of
		// the list, so an unqualified getInstance call still tries the providers that were already
		// installed first.
		if (!XmlInit.isInitialized()) {
			XmlInit.init();
		}
		if (Security.getProvider(PROVIDER_NAME) == null) {
			Security.addProvider(new JCP());
		}
		if (Security.getProvider("JTLS") == null) {
			Security.addProvider(new Provider());
		}
		if (Security.getProvider(CRYPT_PROVIDER_NAME) == null) {
			Security.addProvider(new CryptoProvider());
		}
		if (Security.getProvider("RevCheck") == null) {
			Security.addProvider(new RevCheck());
		}

	}

	/**
	 * Singleton implementation
	 *
	 * @return Единственный экземпляр сервиса Крипто-Про
	 */
	public static PbCryptoProLogic getInstance() {
		// Creates the instance lazily, so the XML library and the providers are set up on the
		// first call to getInstance and not when the class loads.
		if (INSTANCE == null) {
			INSTANCE = new PbCryptoProLogic();
		}
		return INSTANCE;
	}

	/**
	 * Make a CMS or CAdES signature with given file with content and
	 * single-certificate container
	 *
	 * @param data
	 *            - data to sign
	 * @param alias
	 *            - certificate container alias
	 * @param password
	 *            - certificate container password
	 * @param detached
	 *            - create detached signature
	 * @param standard
	 *            - signature standard (CMS-compatible or CAdES)
	 * @param tspServer
	 *            - Time Stamping Server URL for CAdES-T. May be null for others.
	 * @param keyStoreName
	 *            - = "HDImageKeyStore" | "HDIMAGE" | "HDImageStore"
	 * @return Encoded signature as array of bytes
	 * @throws CryptoProException
	 *             if any error occurs
	 */
	public byte[] signCMSData(byte[] data, String alias, String password, Boolean detached, PbCryptoSignatureStandardType standard, String tspServer, String keyStoreName) throws CryptoProException {

		// A null or empty password becomes a null char array, which getKey receives for containers
		// that have no password.
		char[] chPassword = null;
		if (password != null && !password.isEmpty()) {
			chPassword = password.toCharArray();
		}
		KeyStore keyStore;
		try {
			// A blank store name falls back to "HDImageStore". These stores are loaded with a null
			// stream and a null password, so the provider locates its containers on its own.
			keyStore = KeyStore.getInstance(StringUtils.isBlank(keyStoreName) ? "HDImageStore" : keyStoreName); // or "HDImageKeyStore" or "HDIMAGE"
			keyStore.load(null, null);
		} catch (Exception e) {
			throw new CryptoProException("Ошибка инициализации ключевого хранилища: " + ExceptionUtils.getRootCause(e).getMessage(), e);
		}

		// A one-element array. The CMS loop below indexes keys and certs in step, so the message
		// gets exactly one SignerInfo, built from keys[0] and certs[0].
		PrivateKey keys[] = { null };
		try {
			// A key that is not a PrivateKey raises ClassCastException here, which is wrapped like
			// any other failure. An unknown alias gives null, which is checked next.
			keys[0] = (PrivateKey) keyStore.getKey(alias, chPassword);
		} catch (Exception e) {
			throw new CryptoProException("Не удалось извлечь ключ из хранилища: " + ExceptionUtils.getRootCause(e).getMessage(), e);
		}
		if (keys[0] == null) {
			throw new CryptoProException("Не найден ключ " + alias);
		}
		// Maps the key algorithm name to signature and digest names and OIDs. An algorithm the
		// container does not know throws before any signing starts.
		ConstantsContainer cont = new ConstantsContainer(keys[0].getAlgorithm());

		Certificate certs[];
		try {
			// In the returned chain the key's own certificate comes first. It is used for the
			// SignerInfo identifier and for the CAdES signer.
			certs = keyStore.getCertificateChain(alias);
		} catch (KeyStoreException e) {
			throw new CryptoProException("Не удалось извлечь сертификаты из хранилища: " + ExceptionUtils.getRootCause(e).getMessage(), e);
		}

		// getCertificateChain returns null when the alias has no certificate chain.
		if (certs == null) {
			throw new CryptoProException("Не найден сертификат " + alias);
		}

		String algName = cont.getGostSignName();

		// CMS branch: builds a SignedData structure by hand. It has one digest algorithm, the
		// whole certificate chain and one SignerInfo with no signed attributes.
		if (standard == PbCryptoSignatureStandardType.CMS) {
			ContentInfo all = new ContentInfo();
			all.contentType = new Asn1ObjectIdentifier(new OID(STR_CMS_OID_SIGNED).value);
			SignedData cms = new SignedData();
			all.content = cms;
			cms.version = new CMSVersion(1);
			// Exactly one digest algorithm is listed, and it matches the key. cmsHashVerify takes
			// the first accepted digest OID from this list.
			cms.digestAlgorithms = new DigestAlgorithmIdentifiers(1);
			DigestAlgorithmIdentifier digestAlgorithm = new DigestAlgorithmIdentifier(new OID(cont.getDigestOID()).value);
			// Asn1Null writes an explicit NULL into the parameters field instead of leaving it
			// out.
			digestAlgorithm.parameters = new Asn1Null();
			cms.digestAlgorithms.elements[0] = digestAlgorithm;

			// For a detached signature eContent stays null, so the message holds no data. A
			// verifier has to be given the original bytes separately.
			if (detached) {
				cms.encapContentInfo = new EncapsulatedContentInfo(new Asn1ObjectIdentifier(new OID(STR_CMS_OID_DATA).value), null);
			} else {
				cms.encapContentInfo = new EncapsulatedContentInfo(new Asn1ObjectIdentifier(new OID(STR_CMS_OID_DATA).value), new Asn1OctetString(data));
			}

			// Each certificate is decoded from its DER form into the ASN.1 Certificate type, so
			// the chain can be placed in the CertificateSet.
			int ncerts = certs.length;
			cms.certificates = new CertificateSet(ncerts);
			cms.certificates.elements = new CertificateChoices[ncerts];
			for (int i = 0; i < cms.certificates.elements.length; i++) {
				ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Certificate certificate = new ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Certificate();
				try {
					Asn1BerDecodeBuffer decodeBuffer = new Asn1BerDecodeBuffer(certs[i].getEncoded());
					certificate.decode(decodeBuffer);
				} catch (Exception e) {
					throw new CryptoProException("Ошибка шифрования сообщения: " + ExceptionUtils.getRootCause(e).getMessage(), e);
				}
				cms.certificates.elements[i] = new CertificateChoices();
				cms.certificates.elements[i].set_certificate(certificate);
			}
			Asn1BerEncodeBuffer asnBuf = new Asn1BerEncodeBuffer();
			try {

				// Always 1 here, because keys has one element.
				int nsign = keys.length;

				Signature signature = Signature.getInstance(algName, Security.getProvider(PROVIDER_NAME));
				cms.signerInfos = new SignerInfos(nsign);
				for (int i = 0; i < cms.signerInfos.elements.length; i++) {
					// The signature is computed over the raw data bytes. Since no signedAttrs are
					// added, verifyOnCert checks such a signature directly against the content.
					signature.initSign(keys[i]);
					signature.update(data);
					byte[] sign = signature.sign();
					cms.signerInfos.elements[i] = new SignerInfo();
					cms.signerInfos.elements[i].version = new CMSVersion(1);
					cms.signerInfos.elements[i].sid = new SignerIdentifier();
					// The signer is identified by issuer DN and serial number, the same pair a
					// verifier compares when it picks the certificate.
					byte[] encodedName = ((X509Certificate) certs[i]).getIssuerX500Principal().getEncoded();
					Asn1BerDecodeBuffer nameBuf = new Asn1BerDecodeBuffer(encodedName);
					Name name = new Name();
					name.decode(nameBuf);
					CertificateSerialNumber num = new CertificateSerialNumber(((X509Certificate) certs[i]).getSerialNumber());
					cms.signerInfos.elements[i].sid.set_issuerAndSerialNumber(new IssuerAndSerialNumber(name, num));
					cms.signerInfos.elements[i].digestAlgorithm = new DigestAlgorithmIdentifier(new OID(cont.getDigestOID()).value);
					cms.signerInfos.elements[i].digestAlgorithm.parameters = new Asn1Null();
					cms.signerInfos.elements[i].signatureAlgorithm = new SignatureAlgorithmIdentifier(new OID(cont.getGostSignOID()).value);
					cms.signerInfos.elements[i].signatureAlgorithm.parameters = new Asn1Null();
					cms.signerInfos.elements[i].signature = new SignatureValue(sign);
				}
				// encode writes the ContentInfo with its explicit tag. getMsgCopy below returns
				// the encoded bytes as a new array.
				all.encode(asnBuf, true);

			} catch (Exception e) {
				throw new CryptoProException("Ошибка проставления ЭЦП: " + ExceptionUtils.getRootCause(e).getMessage(), e);
			}

			return asnBuf.getMsgCopy();

		} else if (standard == PbCryptoSignatureStandardType.CADES_BES || standard == PbCryptoSignatureStandardType.CADES_T) {

			// Sets JVM-wide revocation-checking properties before the CAdES library builds
			// certificate paths.
			configOnlineCRL();
			try {
				// The detached flag decides whether the data is placed inside the CAdES message.
				CAdESSignature cadesSignature = new CAdESSignature(detached);

				// The chain feeds addSigner. The holder collection is used only in the CAdES-T
				// branch, where it becomes the signature's certificate store.
				Collection<X509CertificateHolder> certHolderList = new ArrayList<X509CertificateHolder>();
				List<X509Certificate> chain = new ArrayList<X509Certificate>();
				for (Certificate cert : certs) {
					chain.add((X509Certificate) cert);
					certHolderList.add(new X509CertificateHolder(cert.getEncoded()));
				}

				if (standard == PbCryptoSignatureStandardType.CADES_BES) {
					// CAdES-BES signer
					cadesSignature.addSigner(PROVIDER_NAME, cont.getDigestOID(), cont.getGostCAdESSignOID(), keys[0], chain, CAdESType.CAdES_BES, null, false);

				} else if (standard == PbCryptoSignatureStandardType.CADES_T) {
					// CAdES-T signer with timestamp from the TSP server
					cadesSignature.setCertificateStore(new CollectionStore(certHolderList));
					// tspServer has to be reachable here, because the timestamp is requested while
					// the signature is computed. For CAdES-BES the branch above passes null
					// instead.
					cadesSignature.addSigner(PROVIDER_NAME, cont.getDigestOID(), cont.getGostCAdESSignOID(), keys[0], chain, CAdESType.CAdES_T, tspServer, false);
				}

				// The calls go in a fixed order: open binds the output stream, update passes the
				// data, and close computes the signatures and writes the encoded message into the
				// stream.
				ByteArrayOutputStream signatureStream = new ByteArrayOutputStream();
				cadesSignature.open(signatureStream);
				cadesSignature.update(data); // let's give data (bytes)
				cadesSignature.close(); // let's compute signatures...
				signatureStream.close();

				return signatureStream.toByteArray();
			} catch (CAdESException | IOException | CertificateEncodingException e) {
				throw new CryptoProException("Ошибка проставления ЭЦП CAdES: " + ExceptionUtils.getRootCause(e).getMessage(), e);
			}

		} else {
			// Reached for any other enum value. A null standard makes standard.name() throw
			// NullPointerException.
			throw new CryptoProException("Неизвестный стандарт подписи: " + standard.name());
		}

	}

	/**
	 * Ставит подпись на сообщение
	 *
	 * @param data
	 *            Сообщение для подписи
	 * @param alias
	 *            Алиас в контейнере
	 * @param password
	 *            Пароль к контейнеру с сертификатами
	 * @param keyStoreName
	 *            - = "HDImageKeyStore" | "HDIMAGE" | "HDImageStore"
	 * @return Подпись
	 * @throws CryptoProException
	 *             if any error occurs
	 */
	public byte[] signData(byte[] data, String alias, String password, String keyStoreName) throws CryptoProException {

		// Same key lookup as signCMSData: a null or empty password becomes null, and a blank store
		// name defaults to "HDImageStore".
		char[] chPassword = null;
		if (password != null && !password.isEmpty()) {
			chPassword = password.toCharArray();
		}
		KeyStore keyStore;
		try {
			keyStore = KeyStore.getInstance(StringUtils.isBlank(keyStoreName) ? "HDImageStore" : keyStoreName); // "HDImageKeyStore"
			keyStore.load(null, null);
		} catch (Exception e) {
			throw new CryptoProException("Ошибка инициализации ключевого хранилища: " + ExceptionUtils.getRootCause(e).getMessage(), e);
		}

		PrivateKey key;
		try {
			key = (PrivateKey) keyStore.getKey(alias, chPassword);
		} catch (Exception e) {
			throw new CryptoProException("Не удалось извлечь ключ из хранилища: " + ExceptionUtils.getRootCause(e).getMessage(), e);
		}
		if (key == null) {
			throw new CryptoProException("Не найден ключ " + alias);
		}
		// The key's algorithm picks the signature name. For example, a "GOST3410_2012_256" key
		// signs with "GOST3411_2012_256withGOST3410_2012_256".
		ConstantsContainer cont = new ConstantsContainer(key.getAlgorithm());

		try {
			// Приготовили данные для подписи
			Signature signer = Signature.getInstance(cont.getGostSignName(), Security.getProvider(PROVIDER_NAME));
			signer.initSign(key);
			signer.update(data);
			// Returns the bare signature value with no CMS wrapping, so a verifier needs the
			// original data and the signer's public key.
			return signer.sign();
		} catch (Exception e) {
			// The message omits the root cause, but the exception is kept as the cause.
			throw new CryptoProException("Ошибка при попытке подписать данные", e);
		}

	}

	/**
	 * Return HASH of certificate
	 *
	 * @param alias
	 *            Алиас в контейнере
	 * @param keyStoreName
	 *            - = "HDImageKeyStore" | "HDIMAGE" | "HDImageStore"
	 * @return Хеш сертификата в виде HEX-строки
	 * @throws CryptoProException
	 *             if any error occurs
	 */
	public String certificateHash(String alias, String keyStoreName) throws CryptoProException {
		KeyStore keyStore;
		try {
			keyStore = KeyStore.getInstance(StringUtils.isBlank(keyStoreName) ? "HDImageStore" : keyStoreName); // "HDImageKeyStore"
			keyStore.load(null, null);
		} catch (Exception e) {
			throw new CryptoProException("Ошибка инициализации ключевого хранилища: " + ExceptionUtils.getRootCause(e).getMessage(), e);
		}

		Certificate certs[];
		try {
			certs = keyStore.getCertificateChain(alias);
		} catch (KeyStoreException e) {
			throw new CryptoProException("Не удалось извлечь сертификаты из хранилища: " + ExceptionUtils.getRootCause(e).getMessage(), e);
		}
		if (certs == null) {
			throw new CryptoProException("Не найден сертификат " + alias);
		}
		// Only the first certificate of the chain, the key's own, is hashed.
		Certificate cert = certs[0];
		// The public key algorithm name selects the digest by its suffix. Both "GOST3410_2012_256"
		// and "GOST3410DH_2012_256" end in "_2012_256" and use the 256-bit digest. Names without a
		// 2012 suffix are rejected.
		String algName = cert.getPublicKey().getAlgorithm();

			MessageDigest digestEngine = null;
			if (algName.endsWith("_2012_256"))
				digestEngine = new GostDigest2012_256();
			else if (algName.endsWith("_2012_512"))
				digestEngine = new GostDigest2012_512();
			else {
				throw new CryptoProException("Неучтенный алгоритм " + algName);
			}

		try {
			digestEngine.update(cert.getEncoded());
		} catch (CertificateEncodingException e) {
			throw new CryptoProException("Ошибка при получении сертификата в виде массива байт: " + ExceptionUtils.getRootCause(e).getMessage(), e);
		}
		// The hash is returned as hex without separators. A 256-bit digest of 32 bytes gives 64
		// characters, and a 512-bit digest gives 128.
		return HexString.toHexNoSpaces(digestEngine.digest());
	}

	/**
	 * Извлекает содержимое CMS из CMS-сообщения и проверяет подпись по желанию
	 *
	 * @param cmsdata
	 *            Байты сетевого CMS-сообщения
	 * @param checksign
	 *            Проверять ли подпись
	 * @param certalias
	 *            Алиас сертификата
	 * @param certcontainer
	 *            Файл контейнера сертификатов
	 * @param certpassword
	 *            Пароль к контейнеру с сертификатами
	 * @param signatureDetails
	 *            Детали подписи, заполняются при проверке подписи (Map<String,Object>)
	 * @param recipientAlias
	 *            Алиас сертификата
	 * @param recipientPassword
	 *            Пароль к контейнеру с сертификатами
	 * @param recipientKeyType
	 *            - = "HDImageKeyStore" | "HDIMAGE" | "HDImageStore"
	 * @return Содержимое сообщения
	 * @throws CryptoProException
	 *             if any error occurs
	 */
	public byte[] extractCMSContent(byte[] cmsdata, Boolean checksign, String certalias, String certcontainer, String certpassword, Boolean freeFormat, Set<String> allowedAlgorithms, Map<String, Object> signatureDetails, String recipientAlias, String recipientPassword, String recipientKeyType) throws CryptoProException {

		// An empty or null set is replaced with a new set of three signature OIDs, and the
		// caller's set is left unchanged. verifyOnCert compares this set with the OID of the
		// algorithm that signed each certificate.
		if (allowedAlgorithms == null || allowedAlgorithms.isEmpty()) {
			allowedAlgorithms = new HashSet<String>();
			allowedAlgorithms.add("1.2.643.2.2.3"); // ГОСТ Р 34.11/34.10-2001
			allowedAlgorithms.add(SIGN_OID_2012_256); // ГОСТ Р 34.11/34.10 2012 256 бит
			allowedAlgorithms.add(SIGN_OID_2012_512); // ГОСТ Р 34.11/34.10 2012 512 бит
		}

		// A caller's map is cleared, and later holds the issuer, subject and algorithm of the
		// checked certificate. When null is passed, a local map is used and the details are
		// discarded.
		if (signatureDetails == null) {
			signatureDetails = new HashMap<String, Object>();
		} else {
			signatureDetails.clear();
		}

		// Verification runs before extraction and receives null data. A detached message therefore
		// fails verification with "Нет исходных данных для проверки" instead of returning no
		// content.
		if (checksign != null && checksign.booleanValue()) {
			boolean check = cmsHashVerify(cmsdata, certalias, certcontainer, certpassword, null, freeFormat, signatureDetails, allowedAlgorithms);
			if (!check) {
				throw new CryptoProException("Ошибка проверки ЭЦП.");
			}
		}

		// The message is decoded a second time, because cmsHashVerify does not return what it
		// decoded.
		ContentInfo all = decodeCms(cmsdata, freeFormat);
		// With freeFormat set, input that is neither BER nor Base64 CMS is returned unchanged as
		// the content.
		if (all == null && freeFormat) {
			return cmsdata;
		}

		// Signed data returns the embedded content, or null for a detached signature.
		if (new OID(STR_CMS_OID_SIGNED).eq(all.contentType.value)) {
			SignedData cms = (SignedData) all.content;
			byte data[] = null;
			if (cms.encapContentInfo.eContent != null) {
				data = cms.encapContentInfo.eContent.value;
			}

			return data;
		} else if (new OID(STR_CMS_OID_ENVELOPED).eq(all.contentType.value)) {
			EnvelopedData cms = (EnvelopedData) all.content;

			try {
				KeyStore keyStore = KeyStore.getInstance(StringUtils.isBlank(recipientKeyType) ? "HDImageStore" : recipientKeyType); // "HDImageKeyStore"
				keyStore.load(null, null);
				PrivateKey responderKey = (PrivateKey) keyStore.getKey(recipientAlias, recipientPassword.toCharArray());
				// Throws for a key algorithm the container does not map, before any decryption is
				// tried.
				ConstantsContainer cont = new ConstantsContainer(responderKey.getAlgorithm());
				Boolean checkInPrivateKey = true;
				if (!checkInPrivateKey) {
					KeyTransRecipientInfo keytrans = new KeyTransRecipientInfo();
					if (cms.recipientInfos.elements[0].getChoiceID() == 1)
						keytrans = (KeyTransRecipientInfo) cms.recipientInfos.elements[0].getElement();
					Asn1BerEncodeBuffer ebuf = new Asn1BerEncodeBuffer();
					Asn1BerDecodeBuffer dbuf = new Asn1BerDecodeBuffer(keytrans.encryptedKey.value);
					GostR3410_KeyTransport encrKey = new GostR3410_KeyTransport();
					encrKey.decode(dbuf);
					dbuf.reset();
					encrKey.sessionEncryptedKey.encode(ebuf);
					byte[] wrapKey = ebuf.getMsgCopy();
					ebuf.reset();
					encrKey.transportParameters.ephemeralPublicKey.encode(ebuf);
					byte[] encodedPub = ebuf.getMsgCopy();
					ebuf.reset();
					byte[] ukm = encrKey.transportParameters.ukm.value;

					Gost28147_89_Parameters params = (Gost28147_89_Parameters) cms.encryptedContentInfo.contentEncryptionAlgorithm.parameters;
					byte[] iv = params.iv.value;
					OID cipherOID = new OID(params.encryptionParamSet.value);
					byte[] text = cms.encryptedContentInfo.encryptedContent.value;

					X509EncodedKeySpec pspec = new X509EncodedKeySpec(encodedPub);
					KeyFactory kf = KeyFactory.getInstance(KEY_ALG_NAME_2012_256);
					PublicKey senderPublic = kf.generatePublic(pspec);

					KeyAgreement responderKeyAgree = KeyAgreement.getInstance(cont.algorithm);
					responderKeyAgree.init(responderKey, new IvParameterSpec(ukm), null);
					responderKeyAgree.doPhase(senderPublic, true);
					SecretKey responderSecret = responderKeyAgree.generateSecret(SEC_KEY_ALG_NAME);
					Cipher cipher = Cipher.getInstance(CIPHER_MODE);
					cipher.init(Cipher.UNWRAP_MODE, responderSecret, (SecureRandom) null);
					SecretKey sessionKey = (SecretKey) cipher.unwrap(wrapKey, null, Cipher.SECRET_KEY);

					GostCipherSpec spec = new GostCipherSpec(iv, cipherOID);
					cipher.init(Cipher.DECRYPT_MODE, sessionKey, spec, (SecureRandom) null);
					return cipher.doFinal(text, 0, text.length);
				} else {
					// The recipient certificate lets EnvelopedSignature select the matching
					// recipient entry in the message, and the private key then unwraps the session
					// key.
					X509Certificate recipientCert509 = (X509Certificate) keyStore.getCertificate(recipientAlias);
					ByteArrayOutputStream decryptedByteDataStream = new ByteArrayOutputStream();
					// The library parses the original input bytes, not the ContentInfo decoded
					// above.
					EnvelopedSignature signature = new EnvelopedSignature(new ByteArrayInputStream(cmsdata));
					try {
						signature.decrypt(recipientCert509, responderKey, decryptedByteDataStream);
						return decryptedByteDataStream.toByteArray();
					} catch (Exception ex) {
						// On failure, the code logs which recipients the message was encrypted
						// for, so it can show whether this certificate was among them.
						logger.log(Level.SEVERE, "Ошибка расшифровки сообщения: " + ExceptionUtils.getRootCause(ex).getMessage(), ex);
						
						logger.log(Level.INFO, "Проверка сертификатов из сообщания, на котором возникла ошибка...");
						BigInteger recNumberInt = recipientCert509.getSerialNumber();
						// The serial number is logged in hex. For example, serial 255 is logged as
						// "ff" and can be compared with the values logged below.
						String recNumberStr16 = recNumberInt.toString(16);
						logger.log(Level.INFO, "Сертификат, на котором пытались расшифровать: " + recNumberStr16);
						
						logger.log(Level.INFO, "Список сертификатов, на котором пытались расшифровать: ");
						// при расшифровке тут возникает ошибка, попытаемся в
						// сообщении оценить, для каких сертификатах оно
						// зашифровано
						int countCmsRecipient = 0, countCmsCertificates = 0;
						Boolean foundBySerialNumber = false;
						for (RecipientInfo cmsRecipient : cms.recipientInfos.elements) {
							countCmsRecipient++;
							// Each recipient is cast to the key-transport form, and its identifier
							// to issuer and serial number. Any other recipient or identifier form
							// raises ClassCastException, which the outer catch wraps.
							KeyTransRecipientInfo cmsKeyElement = (KeyTransRecipientInfo) cmsRecipient.getElement();
							RecipientIdentifier cmsRecipientId = cmsKeyElement.rid;
							if (cmsRecipientId != null) {
								IssuerAndSerialNumber cmsIssuer = (IssuerAndSerialNumber) cmsKeyElement.rid.getElement();
								if (cmsIssuer != null) {
									if (cmsIssuer.serialNumber != null) {
										BigInteger cmsRecNumberInt = cmsIssuer.serialNumber.value;
										String cmsRecNumberStr16 = cmsRecNumberInt.toString(16);
										// BigInteger.equals compares by value, so serial numbers
										// match whatever the length of their encoding.
										if (recNumberInt.equals(cmsRecNumberInt)) {
											foundBySerialNumber = true;
										}
										countCmsCertificates++;
										logger.log(Level.INFO, "Сертификат (" + countCmsCertificates + "): " + cmsRecNumberStr16);
									}
								}
							}
						}
						logger.log(Level.INFO, "Количество получателей в зашифрованном сообщении: " + countCmsRecipient);
						logger.log(Level.INFO, "Количество сертификатов в зашифрованном сообщении, чьи номера удлаось определить: " + countCmsCertificates);
						logger.log(Level.INFO, "Искомый сертификат среди них " + (foundBySerialNumber ? "НАЙДЕН" : "НЕ НАЙДЕН"));
						
						// The outer catch below catches and wraps this exception again. Callers
						// see "Ошибка расшифровки сообщения" with this exception as the cause.
						throw new CryptoProException("Ошибка расшифровки сообщения: " + ExceptionUtils.getRootCause(ex).getMessage(), ex);
					}
				}
			} catch (Exception ex) {
				// Wraps any failure in the enveloped branch, including the CryptoProException
				// thrown above.
				throw new CryptoProException("Ошибка расшифровки сообщения", ex);
			}

		}
		// Reached for any content type other than signed or enveloped data.
		throw new CryptoProException("Тип " + all.contentType.value + " не поддерживается");
	}

	/**
	 * Tries BER decoding first. If that fails, it treats the bytes as text, removes the first
	 * BEGIN and END CMS markers, Base64-decodes the rest and decodes that. A separate ContentInfo
	 * holds the Base64 result, so a half-filled first attempt is never returned.
	 */
	private static ContentInfo decodeCms(byte[] cmsdata, Boolean freeFormat) throws CryptoProException {
		Asn1BerDecodeBuffer asnBuf = new Asn1BerDecodeBuffer(cmsdata);
		ContentInfo ret = new ContentInfo();

		ContentInfo ret64 = new ContentInfo();
		Asn1BerDecodeBuffer asnBuf64;
		boolean isBase64 = false;
		try {
			ret.decode(asnBuf);
		} catch (Exception e) {
			// not DER: try Base64 (optionally PEM-wrapped)
			Decoder decoder = new Decoder();
			// The bytes are turned into text with the platform default charset. Base64 and the
			// marker lines are ASCII, so this only matters for input that is not Base64.
			String base64 = new String(cmsdata);
			try {
				base64 = base64.replaceFirst("-----BEGIN CMS-----", "").replaceFirst("-----END CMS-----", "");
				byte[] der = decoder.decodeBuffer(base64);
				asnBuf64 = new Asn1BerDecodeBuffer(der);
				ret64.decode(asnBuf64);
				isBase64 = true;
			} catch (Exception ex) {
				// freeFormat is unboxed here, so a null value throws NullPointerException once
				// both decodings fail. When true, null is returned and callers treat the input as
				// free-form data.
				if (freeFormat) {
					return null;
				} else {
					// The exception from the first BER attempt is the one kept as the cause, not
					// the Base64 failure.
					throw new CryptoProException("Ошибка декодирования сообщения", e);
				}
			}
		}

		return isBase64 ? ret64 : ret;
	}

	/**
	 * Verificate the signatures of a signed CMS message
	 *
	 * @param cmsdata
	 *            CMS-сообщение
	 * @param certalias
	 *            Алиас сертификата для проверки (если не задан, используются сертификаты из сообщения)
	 * @param certcontainer
	 *            Файл контейнера сертификатов
	 * @param certpassword
	 *            Пароль к контейнеру с сертификатами
	 * @param data
	 *            Исходные данные для отсоединенной подписи
	 * @return true, если все подписи верны
	 * @throws CryptoProException
	 *             if any error occurs
	 */
	private Boolean cmsHashVerify(byte[] cmsdata, String certalias, String certcontainer, String certpassword, byte[] data, Boolean freeFormat, Map<String, Object> signatureDetails, Set<String> allowedAlgorithms) throws CryptoProException {

		// With an alias, signatures are checked only against that one certificate from the
		// CertStore file. Without one, the certificates embedded in the message are used.
		Certificate[] certs = null;
		if (certalias != null && !certalias.isEmpty()) {
			certs = new Certificate[1];
			certs[0] = extractPublicCertFromContainer(certcontainer, certalias, certpassword);
		}
		// Counts the certificate and SignerInfo pairs that verify. The result at the end compares
		// this count with the number of signers.
		int validSign = 0;

		// Read SignedCMS
		CertificateFactory cf;

		ContentInfo all = decodeCms(cmsdata, freeFormat);

		if (all == null && freeFormat) {
			// Input that cannot be decoded in free-form mode counts as verified, since it carries
			// no signature to check.
			return true;
		}

		if (new OID(STR_CMS_OID_SIGNED).eq(all.contentType.value)) {
			SignedData cms = (SignedData) all.content;
			// The embedded content is used when present. Otherwise the caller's detached data has
			// to be supplied, or verification stops.
			byte text[] = null;
			if (cms.encapContentInfo.eContent != null) {
				text = cms.encapContentInfo.eContent.value;
			} else {
				if (data == null) {
					throw new CryptoProException("Нет исходных данных для проверки");
				}
				text = data;
			}

			// find appropriate digests
			OID digestOid = null;
			// Only GOST R 34.11-94 and the two 34.11-2012 digests are accepted. The first of them
			// found in the message's list is the one used. For example, a list with only the 2012
			// 256-bit OID selects that digest.
			DigestAlgorithmIdentifier digestAlgorithmIdentifier = new DigestAlgorithmIdentifier(new OID(DIGEST_OID).value);
			DigestAlgorithmIdentifier digestAlgorithm2012256Identifier = new DigestAlgorithmIdentifier(new OID(DIGEST_OID_2012_256).value);
			DigestAlgorithmIdentifier digestAlgorithm2012512Identifier = new DigestAlgorithmIdentifier(new OID(DIGEST_OID_2012_512).value);
			for (int i = 0; i < cms.digestAlgorithms.elements.length; i++) {
				Asn1ObjectIdentifier algorithm = cms.digestAlgorithms.elements[i].algorithm;
				if (algorithm.equals(digestAlgorithmIdentifier.algorithm)) {
					digestOid = new OID(algorithm.value);
					break;
				} else if (algorithm.equals(digestAlgorithm2012256Identifier.algorithm)) {
					digestOid = new OID(algorithm.value);
					break;
				} else if (algorithm.equals(digestAlgorithm2012512Identifier.algorithm)) {
					digestOid = new OID(algorithm.value);
					break;
				}
			}
			if (digestOid == null) {
				throw new CryptoProException("Не допустимый алгоритм шифрования");
			}
			// The eContentType is compared later with each signer's content-type attribute.
			OID eContTypeOID = new OID(cms.encapContentInfo.eContentType.value);

			if (certs != null) {
				// Verify on specified certificate
				for (int i = 0; i < certs.length; i++) {
					X509Certificate cert = (X509Certificate) certs[i];
					for (int j = 0; j < cms.signerInfos.elements.length; j++) {
						SignerInfo info = cms.signerInfos.elements[j];

						// Every SignerInfo must declare the digest selected above. A message whose
						// signers use different digests throws instead of returning false.
						if (!digestOid.equals(new OID(info.digestAlgorithm.algorithm.value))) {
							throw new CryptoProException("Сертификат не подписан.");
						}
						// Each signer is checked against each certificate, and each successful
						// pair increments validSign.
						if (verifyOnCert(cert, cms.signerInfos.elements[j], text, eContTypeOID, allowedAlgorithms)) {
							validSign++;
						}
					}
				}
			} else {
				// Verify on transmitted certificate
				if (cms.certificates == null) {
					throw new CryptoProException("Не найдены сертификаты для проверки");
				}
				// Each embedded certificate is encoded again and parsed with the standard X.509
				// CertificateFactory.
				for (int i = 0; i < cms.certificates.elements.length; i++) {
					Asn1BerEncodeBuffer encBuf = new Asn1BerEncodeBuffer();
					X509Certificate cert;
					try {
						cms.certificates.elements[i].encode(encBuf);
						cf = CertificateFactory.getInstance("X.509");
						cert = (X509Certificate) cf.generateCertificate(encBuf.getInputStream());
					} catch (Exception e) {
						// The parsing cause is not attached to this exception.
						throw new CryptoProException("Ошибка извлечения сертификата");
					}
					for (int j = 0; j < cms.signerInfos.elements.length; j++) {
						SignerInfo info = cms.signerInfos.elements[j];

						if (!digestOid.equals(new OID(info.digestAlgorithm.algorithm.value))) {
							throw new CryptoProException("Сертификат не подписан.");
						}

						// verifyOnCert throws for a disallowed or not-yet-valid certificate. Any
						// such certificate in the message ends verification, even one that signed
						// nothing.
						if (verifyOnCert(cert, cms.signerInfos.elements[j], text, eContTypeOID, allowedAlgorithms)) {
							validSign++;
						}
					}

					boolean needSignerData = true;
					if (needSignerData) {

						// store signerInfo
						try {
							// The details are overwritten for each embedded certificate, so after
							// the loop they describe the last certificate in the message.
							signatureDetails.put("Issuer", new X500Name(cert.getIssuerX500Principal().getName()));
							signatureDetails.put("Subject", new X500Name(cert.getSubjectDN().getName()));
						} catch (IOException ex) {
							throw new CryptoProException("Ошибка при определении подписанта. " + ex.getMessage());
						}
						signatureDetails.put("Algorithm", cert.getSigAlgName());

					}

				}
			}

			boolean result = false;
			// The result is true only when the number of verified pairs equals the number of
			// signers. For example, 2 signers each matching one of 3 embedded certificates give 2
			// == 2, which is true. A signer that verifies against two certificates raises the
			// count above the number of signers and gives false.
			if (validSign > 0) {
				if (cms.signerInfos.elements.length == validSign) {
					result = true;
				}
			}

			return result;
		} else {
			throw new CryptoProException("Тип " + all.contentType.value + " не поддерживается");

		}

	}

	private boolean verifyOnCert(X509Certificate cert, SignerInfo info, byte[] text, OID eContentTypeOID, Set<String> allowedAlgorithms) throws CryptoProException {

		// The OID compared is the algorithm the issuer used to sign the certificate, not the
		// algorithm of the CMS signature.
		if (!allowedAlgorithms.contains(cert.getSigAlgOID())) {
			throw new CryptoProException("Алгоритм шифрования не входит в список разрешенных для данной цели. OID = " + cert.getSigAlgOID());
		}

		byte[] sign = info.signature.value;
		try {
			// Expired certificates are accepted and only certificates that are not yet valid are
			// rejected, so old archived messages still verify.
			cert.checkValidity();
		} catch (CertificateExpiredException e) {
			// expired certificates are still accepted
		} catch (CertificateNotYetValidException ex) {
			throw new CryptoProException("Сертификат еще не действителен");
		}

		byte data[] = null;
		// Without signed attributes, the signature covers the content itself, which is the form
		// signCMSData produces.
		if (info.signedAttrs == null) {
			data = text;
		} else {
			Attribute[] signAttrElem = info.signedAttrs.elements;

			// check content-type attribute
			Asn1ObjectIdentifier contentTypeOid = new Asn1ObjectIdentifier(new OID(STR_CMS_OID_CONT_TYP_ATTR).value);
			Attribute contentTypeAttr = null;
			// If the content-type attribute appears more than once, the last one found is used.
			for (int attrIndex = 0; attrIndex < signAttrElem.length; attrIndex++) {
				Asn1ObjectIdentifier oid = signAttrElem[attrIndex].type;
				if (oid.equals(contentTypeOid)) {
					contentTypeAttr = signAttrElem[attrIndex];
				}
			}
			if (contentTypeAttr == null) {
				throw new CryptoProException("Отсутствует атрибут content-type");
			}

			// Only the first value of the attribute is compared with the message's eContentType.
			if (!contentTypeAttr.values.elements[0].equals(new Asn1ObjectIdentifier(eContentTypeOID.value))) {
				throw new CryptoProException("OID атрибута content-type не совпадает с eContentType OID");
			}

			// check message digest attribute
			Asn1ObjectIdentifier messageDigestOid = new Asn1ObjectIdentifier(new OID(STR_CMS_OID_DIGEST_ATTR).value);
			Attribute messageDigestAttr = null;
			for (int attrIndex = 0; attrIndex < signAttrElem.length; attrIndex++) {
				Asn1ObjectIdentifier oid = signAttrElem[attrIndex].type;
				if (oid.equals(messageDigestOid)) {
					messageDigestAttr = signAttrElem[attrIndex];
				}
			}
			if (messageDigestAttr == null) {
				throw new CryptoProException("message-digest attribute not present");
			}
			// The first value of the message-digest attribute is cast to an octet string. A value
			// of another ASN.1 type raises ClassCastException, which is not wrapped here.
			Asn1Type openValue = messageDigestAttr.values.elements[0];
			Asn1OctetString hash = (Asn1OctetString) openValue;
			byte signedDigest[] = hash.value;
			// The content is hashed with each accepted digest in turn (34.11-94, then 2012-256,
			// then 2012-512), and any match is accepted whatever digest the signer declared.
			// Comparing hex strings compares the bytes in order.
			byte[] digest = digestm(text, DIGEST_ALG_NAME);
			if (!Array.toHexString(digest).equals(Array.toHexString(signedDigest))) {
				byte[] digest2012256 = digestm(text, DIGEST_ALG_NAME_2012_256);
				if (!Array.toHexString(digest2012256).equals(Array.toHexString(signedDigest))) {
					byte[] digest2012512 = digestm(text, DIGEST_ALG_NAME_2012_512);
					if (!Array.toHexString(digest2012512).equals(Array.toHexString(signedDigest))) {
						throw new CryptoProException("Ошибка верификации атрибута message-digest");
					}
				}
			}

			// check Signing Time Attribute
			Asn1ObjectIdentifier signTimeOid = new Asn1ObjectIdentifier(new OID(STR_CMS_OID_SIGN_TIME_ATTR).value);
			Attribute signTimeAttr = null;
			for (int attrIndex = 0; attrIndex < signAttrElem.length; attrIndex++) {
				Asn1ObjectIdentifier oid = signAttrElem[attrIndex].type;
				if (oid.equals(messageDigestOid)) {
					signTimeAttr = signAttrElem[attrIndex];
				}
			}

			// With signed attributes present, the signature covers their encoding. It is verified
			// over this re-encoding of the decoded set, so the result must equal the bytes the
			// signer hashed.
			Asn1BerEncodeBuffer encBufSignedAttr = new Asn1BerEncodeBuffer();
			try {
				info.signedAttrs.encode(encBufSignedAttr);
			} catch (Asn1Exception e) {
				throw new CryptoProException("Ошибка декодирования сообщения: " + ExceptionUtils.getRootCause(e).getMessage(), e);
			}
			data = encBufSignedAttr.getMsgCopy();

		}
		try {
			// The signature algorithm comes from the certificate's public key algorithm. A key the
			// container does not map throws, and the catch below wraps it.
			ConstantsContainer cont = new ConstantsContainer(extractPublicKeyFromCert(cert).getAlgorithm());
			Signature signature = Signature.getInstance(cont.gostSignName, Security.getProvider(PROVIDER_NAME));
			// initVerify with a certificate uses its public key, and rejects certificates whose
			// critical key-usage extension leaves out digital signatures.
			signature.initVerify(cert);
			signature.update(data);
			return signature.verify(sign);
		} catch (Exception e) {
			throw new CryptoProException("Ошибка верификации подписи: " + ExceptionUtils.getRootCause(e).getMessage(), e);
		}

	}

	/**
	 * Hashes the bytes with the named digest from the JCP provider. The method is static and
	 * synchronized, so all digest computations in the process run one at a time on the class lock.
	 */
	private static synchronized byte[] digestm(byte[] bytes, String digestAlgorithmName) throws CryptoProException {
		// Подсчитываем дайджест
		ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance(digestAlgorithmName, Security.getProvider(PROVIDER_NAME));
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoProException("Не найден алгоритм " + digestAlgorithmName);
		}

		DigestInputStream digestStream = new DigestInputStream(stream, digest);

		try {
			// For a ByteArrayInputStream, available() returns the bytes that remain. The loop
			// reads every byte through the DigestInputStream, which feeds each one to the digest.
			while (digestStream.available() != 0) {
				digestStream.read();
			}
		} catch (IOException e) {
			throw new CryptoProException("Ошибка вычисления messageDigest");
		}
		// получаем дайджест в виде массива байтов
		return digest.digest();
	}

	/**
	 * Шифрование на открытом ключе сообщения типа CMS Enveloped-Data с использованием ключа отправителя из хранилища ключей.
	 *
	 * @param senderContainer
	 *            Алиас ключа отправителя в хранилище ключей.
	 * @param senderPassword
	 *            Пароль для хранилища ключей отправителя.
	 * @param senderKeyType
	 *            Тип хранилища ключей отправителя (по умолчанию "HDImageStore").
	 * @param recipientContainer
	 *            Файл хранилища сертификатов получателя.
	 * @param recipientAlias
	 *            Алиас сертификата получателя.
	 * @param recipientPassword
	 *            Пароль к хранилищу сертификатов получателя.
	 * @param algorithm
	 *            Enveloped-Data алгоритм
	 * @param data
	 *            Массив байтов сообщения, который необходимо зашифровать.
	 * @return Возвращает зашифрованное сообщение.
	 * @throws CryptoProException
	 *             Для описания ошибок, возникших в процессе шифрования.
	 */
	public byte[] encryptOnPublicKey(String senderContainer, String senderPassword, String senderKeyType, String recipientContainer, String recipientAlias, String recipientPassword, PbCryptoEncryptAlgorithm algorithm, byte[] data) throws CryptoProException {
		// The sender's private key from a KeyStore and the recipient's certificate from a
		// CertStore file produce a shared key-encryption key. A fresh session key encrypts the
		// data, and the result is wrapped as CMS enveloped data with one recipient.
		Certificate senderCert = null;
		Key senderKey = null;
		KeyStore keyStore = null;
		try {
			keyStore = KeyStore.getInstance(StringUtils.isBlank(senderKeyType) ? "HDImageStore" : senderKeyType);
			keyStore.load(null, null);
		} catch (Exception ex) {
			throw new CryptoProException("Ошибка инициализации ключевого хранилища. " + ExceptionUtils.getRootCause(ex).getMessage(), ex);
		}

		try {
			// A null senderPassword throws NullPointerException at toCharArray, which is wrapped
			// as a key extraction failure.
			senderKey = (PrivateKey) keyStore.getKey(senderContainer, senderPassword.toCharArray());
		} catch (Exception ex) {
			throw new CryptoProException("Не удалось извлечь ключ из хранилища. " + ExceptionUtils.getRootCause(ex).getMessage(), ex);
		}
		if (senderKey == null) {
			throw new CryptoProException("Не найден ключ " + senderContainer);
		}
		try {
			// The sender's certificate supplies the key-encryption algorithm and the public key
			// that the recipient needs to derive the same shared key.
			senderCert = keyStore.getCertificate(senderContainer);
		} catch (KeyStoreException ex) {
			throw new CryptoProException("Ошибка инициализации хранилища сертификатов. " + ExceptionUtils.getRootCause(ex).getMessage(), ex);
		}

		// The sender key's algorithm name, such as "GOST3410DH_2012_256", chooses the KeyAgreement
		// algorithm below.
		ConstantsContainer cont = new ConstantsContainer(senderKey.getAlgorithm());
		X509Certificate recipientCert = (X509Certificate) extractPublicCertFromContainer(recipientContainer, recipientAlias, recipientPassword);
		PublicKey recipientKey = extractPublicKeyFromCert(recipientCert);

		// The same ukm value is written into the transport parameters below. The recipient feeds
		// it back into its own key agreement.
		byte[] ukm = new byte[] { 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11 };
		try {
			KeyAgreement senderKeyAgree = KeyAgreement.getInstance(cont.getAlgorithm());
			senderKeyAgree.init(senderKey, new IvParameterSpec(ukm), null);
			senderKeyAgree.doPhase(recipientKey, true);
			// The agreement of the sender's private key, the recipient's public key and the ukm
			// gives the key-encryption key that wraps the session key.
			SecretKey senderSecret = senderKeyAgree.generateSecret(SEC_KEY_ALG_NAME);
			// Создаем ключ случайный
			KeyGenerator kg = KeyGenerator.getInstance(SEC_KEY_ALG_NAME);
			// The default GOST 28147-89 parameters are used for the session key. Their OID is
			// stored in the message so the recipient decrypts with the same set.
			ParamsInterface cryptParams = AlgIdSpec.getDefaultCryptParams(); // параметры шифрования по умолчанию
			kg.init(cryptParams);
			SecretKey sessionKey = kg.generateKey();
			// CFB mode without padding gives ciphertext exactly as long as the data. For example,
			// 100 bytes in gives 100 bytes out.
			Cipher cipher = Cipher.getInstance(CIPHER_MODE, CRYPT_PROVIDER_NAME);
			cipher.init(Cipher.ENCRYPT_MODE, sessionKey, (SecureRandom) null);
			// The IV is generated by the init call. It has to be read before the cipher is
			// initialised again, and it is stored in the content parameters for decryption.
			byte[] iv = cipher.getIV();
			byte[] text = cipher.doFinal(data, 0, data.length);
			// The same Cipher object is initialised again for wrapping, which is why the content
			// is encrypted first.
			cipher.init(Cipher.WRAP_MODE, senderSecret, (SecureRandom) null);
			byte[] wrappedKey = cipher.wrap(sessionKey);
			// Шифрование завершено

			ContentInfo all = new ContentInfo();
			all.contentType = new Asn1ObjectIdentifier(new OID(STR_CMS_OID_ENVELOPED).value);
			EnvelopedData cms = new EnvelopedData();
			all.content = cms;
			cms.version = new CMSVersion(0);
			cms.recipientInfos = new RecipientInfos(1);
			cms.recipientInfos.elements = new RecipientInfo[1];
			cms.recipientInfos.elements[0] = new RecipientInfo();
			KeyTransRecipientInfo keytrans = new KeyTransRecipientInfo();
			keytrans.version = new CMSVersion(0);
			Asn1BerEncodeBuffer ebuf = new Asn1BerEncodeBuffer();
			// Создаем keyEncryptionAlgorithm
			SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo();
			// The sender's public key is decoded as SubjectPublicKeyInfo to get the key's
			// algorithm identifier and parameters.
			Asn1BerDecodeBuffer dbuff = new Asn1BerDecodeBuffer(senderCert.getPublicKey().getEncoded());
			spki.decode(dbuff);
			dbuff.reset();
			// Алгоритм ключа берем из сертификата отправителя
			AlgIdInterface algid = new AlgIdSpec(spki.algorithm);
			AlgorithmIdentifier id = (AlgorithmIdentifier) algid.getDecoded();
			id.encode(ebuf);
			// Encoding and then decoding turns the generic AlgorithmIdentifier into the
			// KeyEncryptionAlgorithmIdentifier type that the recipient entry expects.
			Asn1BerDecodeBuffer dbuf = new Asn1BerDecodeBuffer(ebuf.getMsgCopy());
			keytrans.keyEncryptionAlgorithm = new KeyEncryptionAlgorithmIdentifier();
			keytrans.keyEncryptionAlgorithm.decode(dbuf);
			ebuf.reset();
			dbuf.reset();
			keytrans.rid = new RecipientIdentifier();
			IssuerAndSerialNumber issuer = new IssuerAndSerialNumber();
			// The recipient is identified by its certificate's issuer DN and serial number, the
			// pair that decryption and the diagnostics in extractCMSContent match against.
			X500Principal issuerName = recipientCert.getIssuerX500Principal();
			dbuf = new Asn1BerDecodeBuffer(issuerName.getEncoded());
			issuer.issuer = new Name();
			RDNSequence rdnSequence = new RDNSequence();
			rdnSequence.decode(dbuf);
			issuer.issuer.set_rdnSequence(rdnSequence);

			issuer.serialNumber = new CertificateSerialNumber(recipientCert.getSerialNumber());
			keytrans.rid.set_issuerAndSerialNumber(issuer);
			dbuf.reset();
			GostR3410_KeyTransport encrKey = new GostR3410_KeyTransport();
			// The wrapped key comes out of the cipher already ASN.1-encoded as an encrypted key
			// structure, so it is decoded straight into the transport field.
			dbuf = new Asn1BerDecodeBuffer(wrappedKey);
			encrKey.sessionEncryptedKey = new Gost28147_89_EncryptedKey();
			encrKey.sessionEncryptedKey.decode(dbuf);
			dbuf.reset();
			encrKey.transportParameters = new GostR3410_TransportParameters();
			// The transport parameter set comes from the sender key's algorithm parameters.
			encrKey.transportParameters.encryptionParamSet = new Gost28147_89_ParamSet(algid.getCryptParams().getOID().value);
			// In this method the transport's ephemeral key field holds the sender's certificate
			// public key, which the recipient uses in its key agreement.
			encrKey.transportParameters.ephemeralPublicKey = new SubjectPublicKeyInfo();
			dbuf = new Asn1BerDecodeBuffer(senderCert.getPublicKey().getEncoded());
			encrKey.transportParameters.ephemeralPublicKey.decode(dbuf);
			dbuf.reset();

			encrKey.transportParameters.ukm = new Asn1OctetString(ukm);
			encrKey.encode(ebuf);
			// The encrypted key field holds the whole encoded key transport: the wrapped session
			// key, the parameter set, the public key and the ukm.
			keytrans.encryptedKey = new EncryptedKey(ebuf.getMsgCopy());
			ebuf.reset();
			cms.recipientInfos.elements[0].set_ktri(keytrans);
			cms.encryptedContentInfo = new EncryptedContentInfo();
			OID contentType = new OID(STR_CMS_OID_DATA);
			cms.encryptedContentInfo.contentType = new ContentType(contentType.value);
			Gost28147_89_Parameters params = new Gost28147_89_Parameters();
			params.iv = new Gost28147_89_IV(iv);
			params.encryptionParamSet = new Gost28147_89_ParamSet(cryptParams.getOID().value);
			// The content algorithm is GOST 28147-89 with the IV and parameter set from the
			// encryption step.
			cms.encryptedContentInfo.contentEncryptionAlgorithm = new ContentEncryptionAlgorithmIdentifier(_Gost28147_89_EncryptionSyntaxValues.id_Gost28147_89, params);
			cms.encryptedContentInfo.encryptedContent = new EncryptedContent(text);
			// ebuf was reset after its last use, so it holds only the final ContentInfo encoding.
			all.encode(ebuf);
			return ebuf.getMsgCopy();

		} catch (Exception ex) {
			throw new CryptoProException("Ошибка шифрования сообщения. " + ExceptionUtils.getRootCause(ex).getMessage(), ex);
		}
	}

	
	/**
	 * Writes the data to "in/data" under a new temporary directory, runs a script through
	 * cscript.exe with the input directory, output directory, profile name and "E", and returns
	 * the bytes of "out/data.enc". The work directory is deleted afterwards.
	 */
	public byte[] encryptWithTrustedDesktop(String scriptPath, String profileName, byte[] data) throws CryptoProException, IOException {
		File workDir = Files.createTempDirectory("pbcrypto").toFile();
		try {
			// The directory already exists after createTempDirectory, so this call has no effect.
			workDir.mkdir();
			
			File inDir = new File(workDir, "in");
			inDir.mkdir();
			File inFile = new File(inDir, "data");

			File outDir = new File(workDir, "out");
			outDir.mkdir();
			File outFile = new File(outDir, "data.enc");

			FileUtils.writeByteArrayToFile(inFile, data);
			
			String command = "cscript.exe";
			command += " \"" + scriptPath + "\"";
			command += " \"" + inDir.getPath() + "\"";
			command += " \"" + outDir.getPath() + "\"";
			command += " \"" + profileName + "\"";
			command += " \"E\"";
			
			// process; its output goes to files in the work directory, so a full pipe cannot block it
			File outLog = new File(workDir, "out.log");
			File errLog = new File(workDir, "err.log");
			// StringUtils.split breaks the command at whitespace and keeps the quote characters
			// inside the arguments. The script path, the temp directory path and the profile name
			// must therefore contain no spaces to reach the script as single arguments.
			Process callProc = new ProcessBuilder(StringUtils.split(command)).redirectOutput(outLog).redirectError(errLog).start();
			// waitFor blocks until the script exits. On a non-zero exit code, both logs are copied
			// to the console and a RuntimeException naming the command is raised, which the catch
			// below wraps.
			if (callProc.waitFor() != 0) {
			    FileUtils.copyFile(outLog, System.out);
			    FileUtils.copyFile(errLog, System.err);
			    throw new RuntimeException(command);
			}

			// read encrypted file content and return it
			return FileUtils.readFileToByteArray(outFile);
		} catch (Exception e) {
			throw new CryptoProException("Ошибка шифрования через КриптоАРМ", e);
		} finally {
			// delete work directory
			FileUtils.deleteDirectory(workDir);
		}
	}

	/**
	 * Шифрование на открытом ключе сообщения типа CMS Enveloped-Data с эфемерной ключевой парой отправителя.
	 *
	 * @param recipientContainer
	 *            Файл хранилища сертификатов получателя.
	 * @param recipientAlias
	 *            Алиас сертификата получателя.
	 * @param recipientPassword
	 *            Пароль к хранилищу сертификатов получателя.
	 * @param data
	 *            Массив байтов сообщения, который необходимо зашифровать.
	 * @return Возвращает зашифрованное сообщение.
	 * @throws CryptoProException
	 *             Для описания ошибок, возникших в процессе шифрования.
	 */
	public byte[] encryptOnPublicKeyWithEphemeralKeyPair(String recipientContainer, String recipientAlias, String recipientPassword, byte[] data) throws CryptoProException {
		// Always uses the in-process path with an ephemeral key pair, never the external script.
		return encryptOnPublicKeyWithEphemeralKeyPair(recipientContainer, recipientAlias, recipientPassword, data, false, null);
	}

	/**
	 * Шифрование на открытом ключе сообщения типа CMS Enveloped-Data. В данном случае используется эфемерная ключевая пара
	 * отправителя сообщения, либо шифрование через КриптоАРМ.
	 *
	 * @param recipientContainer
	 *            Файл хранилища сертификатов получателя.
	 * @param recipientAlias
	 *            Алиас сертификата получателя.
	 * @param recipientPassword
	 *            Пароль к хранилищу сертификатов получателя.
	 * @param data
	 *            Массив байтов сообщения, который необходимо зашифровать.
	 * @param encryptWithARM
	 * 			  Флаг, задающий способ шифрования - через КриптоАРМ (TrustedDesktop)
	 * @param scriptPath
	 * 			  Путь к скрипту для cscript, реализующему доступ в КриптоАРМ
	 * @return Возвращает зашифрованное сообщение.
	 * @throws CryptoProException
	 *             Для описания ошибок, возникших в процессе шифрования.
	 */
	public byte[] encryptOnPublicKeyWithEphemeralKeyPair(String recipientContainer, String recipientAlias, String recipientPassword, byte[] data, Boolean encryptWithARM, String scriptPath) throws CryptoProException {
		
		// encryptWithARM is unboxed, so null throws NullPointerException. The external script is
		// used only when it is true and a script path is given.
		if (encryptWithARM && !StringUtils.isBlank(scriptPath)) {
			// Only the file name of the recipient container becomes the profile name. For example,
			// "certs/partner.store" gives "partner.store".
			File store = new File(recipientContainer);
			try {
				// IOException from the script call is wrapped here. CryptoProException from it
				// reaches the caller unchanged.
				return encryptWithTrustedDesktop(scriptPath, store.getName(), data);
			} catch (IOException ex) {
				throw new CryptoProException("Ошибка шифрования сообщения. " + ExceptionUtils.getRootCause(ex).getMessage(), ex);
			}
		}
		
		// Unlike encryptOnPublicKey, no sender key is needed. The wrap method creates a one-off
		// key pair that stands in for the sender.
		X509Certificate recipientCert = (X509Certificate) extractPublicCertFromContainer(recipientContainer, recipientAlias, recipientPassword);
		PublicKey recipientKey = extractPublicKeyFromCert(recipientCert);
		try {
			// Both the session key and the cipher come from the Crypto provider by name.
			KeyGenerator kg = KeyGenerator.getInstance(SEC_KEY_ALG_NAME, CRYPT_PROVIDER_NAME);
			ParamsInterface cryptParams = AlgIdSpec.getDefaultCryptParams(); // параметры шифрования по умолчанию
			kg.init(cryptParams);
			SecretKey sessionKey = kg.generateKey();
			Cipher cipher = Cipher.getInstance(CIPHER_MODE, CRYPT_PROVIDER_NAME);
			cipher.init(Cipher.ENCRYPT_MODE, sessionKey, (SecureRandom) null);
			byte[] iv = cipher.getIV();
			byte[] text = cipher.doFinal(data, 0, data.length);

			// Returns a complete encoded key transport that holds the wrapped session key, the
			// ephemeral public key and the random ukm.
			byte[] keyTransport = wrap(sessionKey, recipientKey);

			ContentInfo all = new ContentInfo();
			all.contentType = new Asn1ObjectIdentifier(new OID(STR_CMS_OID_ENVELOPED).value);
			EnvelopedData cms = new EnvelopedData();
			all.content = cms;
			cms.version = new CMSVersion(0);
			cms.recipientInfos = new RecipientInfos(1);
			cms.recipientInfos.elements = new RecipientInfo[1];
			cms.recipientInfos.elements[0] = new RecipientInfo();
			KeyTransRecipientInfo keytrans = new KeyTransRecipientInfo();
			keytrans.version = new CMSVersion(0);
			Asn1BerEncodeBuffer ebuf = new Asn1BerEncodeBuffer();
			// Создаем keyEncryptionAlgorithm: алгоритм ключа получателя
			AlgIdInterface algid = ((GostPublicKey) recipientKey).getSpec();
			AlgorithmIdentifier id = (AlgorithmIdentifier) algid.getDecoded();
			id.encode(ebuf);
			Asn1BerDecodeBuffer dbuf = new Asn1BerDecodeBuffer(ebuf.getMsgCopy());
			keytrans.keyEncryptionAlgorithm = new KeyEncryptionAlgorithmIdentifier();
			keytrans.keyEncryptionAlgorithm.decode(dbuf);

			ebuf.reset();
			dbuf.reset();
			keytrans.rid = new RecipientIdentifier();
			IssuerAndSerialNumber issuer = new IssuerAndSerialNumber();
			X500Principal issuerName = recipientCert.getIssuerX500Principal();
			dbuf = new Asn1BerDecodeBuffer(issuerName.getEncoded());
			issuer.issuer = new Name();
			RDNSequence rdnSequence = new RDNSequence();
			rdnSequence.decode(dbuf);
			
			issuer.issuer.set_rdnSequence(rdnSequence);

			issuer.serialNumber = new CertificateSerialNumber(recipientCert.getSerialNumber());
			keytrans.rid.set_issuerAndSerialNumber(issuer);
			dbuf.reset();

			// keyTransport is already encoded, so it is stored as the encrypted key without
			// further encoding.
			keytrans.encryptedKey = new EncryptedKey(keyTransport);
			ebuf.reset();
			cms.recipientInfos.elements[0].set_ktri(keytrans);
			cms.encryptedContentInfo = new EncryptedContentInfo();
			OID contentType = new OID(STR_CMS_OID_DATA);
			cms.encryptedContentInfo.contentType = new ContentType(contentType.value);
			Gost28147_89_Parameters params = new Gost28147_89_Parameters();
			params.iv = new Gost28147_89_IV(iv);
			params.encryptionParamSet = new Gost28147_89_ParamSet(cryptParams.getOID().value);
			cms.encryptedContentInfo.contentEncryptionAlgorithm = new ContentEncryptionAlgorithmIdentifier(_Gost28147_89_EncryptionSyntaxValues.id_Gost28147_89, params);
			cms.encryptedContentInfo.encryptedContent = new EncryptedContent(text);
			all.encode(ebuf);
			return ebuf.getMsgCopy();
		} catch (Exception ex) {
			throw new CryptoProException("Ошибка шифрования сообщения. " + ExceptionUtils.getRootCause(ex).getMessage(), ex);
		}
	}
	
	/**
	 * Creates an ephemeral key pair on the recipient key's parameters, agrees a key-encryption key
	 * with the recipient's public key and a random 8-byte ukm, and wraps the session key. It
	 * returns the encoded transport that the recipient needs to repeat the agreement.
	 */
	private static byte[] wrap(SecretKey secretKey, Key recipientKey) throws Exception {
		KeyPairGenerator kgp = KeyPairGenerator.getInstance("GOST3410DHELEPH");
		GostPublicKey repPublicKey = (GostPublicKey) recipientKey;
		ParamsInterface repPublicKeySpec = repPublicKey.getSpec().getParams();
		// The ephemeral pair must use the recipient's parameters, or the key agreement with the
		// recipient's public key fails.
		kgp.initialize(repPublicKeySpec);
		KeyPair ephPair = kgp.generateKeyPair();
		PrivateKey privateKey = ephPair.getPrivate();
		PublicKey publicKey = ephPair.getPublic();
		byte[] syncro = new byte[8];
		// Eight random bytes from the JCP "CPRandom" generator form the ukm, which is fed into the
		// agreement and stored in the transport.
		SecureRandom random = SecureRandom.getInstance("CPRandom", PROVIDER_NAME);
		random.nextBytes(syncro);
		IvParameterSpec iv = new IvParameterSpec(syncro);
		String algName = "GOST28147";
		// The transport records this fixed parameter set OID, whatever parameters the session key
		// was generated with.
		OID oid = CryptParamsSpec.OID_Gost28147_89_Rosstandart_TC26_Z_ParamSet;

		KeyAgreement ka = KeyAgreement.getInstance(privateKey.getAlgorithm(), CRYPT_PROVIDER_NAME);
		ka.init(privateKey, iv);

		ka.doPhase(recipientKey, true);

		Key dh = ka.generateSecret(algName);

		Cipher cipher = Cipher.getInstance(algName, CRYPT_PROVIDER_NAME);

		cipher.init(Cipher.WRAP_MODE, dh, (SecureRandom) null);
		// The wrapped key comes back encoded as an encrypted key structure. It is decoded below to
		// separate the encrypted bytes from the MAC.
		byte[] wrappedKey = cipher.wrap(secretKey);
		Gost28147_89_EncryptedKey encryptedKey = new Gost28147_89_EncryptedKey();
		Asn1BerDecodeBuffer decoder = new Asn1BerDecodeBuffer(wrappedKey);
		encryptedKey.decode(decoder);
		byte[] imita = encryptedKey.macKey.value;
		byte[] wrapperKeyBytes = encryptedKey.encryptedKey.value;
		byte[] publicKeyBytes = publicKey.getEncoded();
		SubjectPublicKeyInfo publicKeyInfo = new SubjectPublicKeyInfo();
		decoder = new Asn1BerDecodeBuffer(publicKeyBytes);
		publicKeyInfo.decode(decoder);

		GostR3410_KeyTransport keyTransport = new GostR3410_KeyTransport();
		Asn1BerEncodeBuffer encoder = new Asn1BerEncodeBuffer();
		// The transport is rebuilt from the encrypted key bytes and MAC, the parameter set, the
		// ephemeral public key and the ukm. The recipient needs all of them to unwrap the session
		// key.
		keyTransport.sessionEncryptedKey = new Gost28147_89_EncryptedKey(wrapperKeyBytes, imita);
		keyTransport.transportParameters = new GostR3410_TransportParameters(new Gost28147_89_ParamSet(oid.value), publicKeyInfo, new Asn1OctetString(iv.getIV()));
		keyTransport.encode(encoder);
		return encoder.getMsgCopy();
	}

	/**
	 * Извлечение производится при помощи хранилища CertStore.
	 *
	 * @param container
	 *            Файл хранилища сертификатов.
	 * @param alias
	 *            Алиас сертификата в контейнере.
	 * @param password
	 *            Пароль к контейнеру.
	 * @return Сертификат.
	 * @throws CryptoProException
	 *             если хранилище или сертификат недоступны.
	 */
	private static Certificate extractPublicCertFromContainer(String container, String alias, String password) throws CryptoProException {
		// Opens a "CertStore" KeyStore from the file with the password. A null password throws
		// NullPointerException inside the try and is wrapped.
		KeyStore certStore = null;
		try {
			certStore = KeyStore.getInstance("CertStore");
			certStore.load(new FileInputStream(container), password.toCharArray());
		} catch (Exception ex) {
			throw new CryptoProException("Не удалось инициализировать хранилище сертификатов. " + ExceptionUtils.getRootCause(ex).getMessage(), ex);
		}

		try {
			// KeyStore.getCertificate returns null for an alias it does not hold, and the null is
			// passed on to the caller unchanged.
			return certStore.getCertificate(alias);
		} catch (Exception ex) {
			throw new CryptoProException("Не удалось извлечь сертификат " + alias + " из хранилища. " + ExceptionUtils.getRootCause(ex).getMessage(), ex);
		}

	}

	/**
	 * Получение открытого ключа принимающей стороны из сертификата.
	 *
	 * @param cert
	 *            Сертификат, из которого нужно вынуть открытый ключ.
	 * @return Открытый ключ.
	 * @throws CryptoProException
	 */
	private static PublicKey extractPublicKeyFromCert(X509Certificate cert) throws CryptoProException {
		// A null certificate throws NullPointerException here, which is wrapped with the message
		// about the recipient's public key.
		try {
			return cert.getPublicKey();
		} catch (Exception ex) {
			throw new CryptoProException("Не удалось получить открытый ключ по сертификату получателя. " + ExceptionUtils.getRootCause(ex).getMessage(), ex);
		}
	}

	/**
	 * Setup HTTPS (TLS/SSL) connection without ready SSL context (self create)
	 *
	 * @param url
	 *            - https
	 * @param streamData
	 *            - input stream if not used mapFormDataFields && mapUploadFiles
	 * @param ksType
	 *            - key store type
	 * @param ksAlias
	 *            - key store alias
	 * @param ksPassword
	 *            - key store password
	 * @param tsType
	 *            - trust key store type
	 * @param tsPath
	 *            - trust key store file path
	 * @param tsPassword
	 *            - trust key store password as String
	 * @param mapFormDataFields
	 *            - a pack of FormDataFields to send via HTTPS (MultiPart)
	 * @param mapUploadFiles
	 *            - a pack of UploadFiles to send via HTTPS (MultiPart)
	 * @param requestContentType
	 *            - Http Request content type (text/html; charset=utf-8) if using streamData
	 * @param requestUserAgent
	 *            - Http Request User Agent (Mozilla/5.0) if using streamData
	 * @param requestContentCharset
	 *            - Http Request content charset (UTF-8) if using streamData
	 * @param protocolTLS
	 *            - TLS protocol for SSL context
	 * @return PbHttpsConnection
	 * @throws CryptoProException
	 *             if exception occurs
	 */
	public PbHttpsConnection connectHTTPS(String url, InputStream streamData, String ksType,
			String ksAlias, String ksPassword, String tsType,
			String tsPath, String tsPassword, Map<String, String> mapFormDataFields, Map<String, InputStream> mapUploadFiles, String requestContentType, String requestUserAgent, String requestContentCharset,
			String protocolTLS) throws CryptoProException {

		// Builds a TLS context from a JCP key store and a trust store file, opens the connection,
		// directly or through a proxy, and POSTs either a multipart form or a raw stream. It
		// returns the status code, the message and a response stream.
		PbHttpsConnection ret = new PbHttpsConnection();

		URL objURL;
		try {
			objURL = new URL(url);
		} catch (MalformedURLException e) {
			throw new CryptoProException("Неверный url-адрес: " + url + ". ");
		}
		// These calls set JVM-wide system properties, so they affect every later connection in the
		// process, not only this one.
		System.setProperty("javax.net.debug", "all");
		System.setProperty("java.protocol.handler.pkgs", "javax.net.ssl");
		// Security.addProvider returns -1 and changes nothing when a provider of the same name is
		// already installed.
		Security.addProvider(new JCP());
		SSLContext sslContext;
		HttpsURLConnection con;
		try {
			System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "false");

			// read certificates
			sslContext = SSLContext.getInstance(protocolTLS);
			char[] chKsPassword = null; if (!StringUtils.isBlank(ksPassword)) { chKsPassword = ksPassword.toCharArray(); }
			// The client key store of the given type is loaded from the JCP provider with a null
			// stream. The password, if any, is used both to load it and to unlock keys in the key
			// manager.
			KeyStore keyStore = KeyStore.getInstance(ksType, "JCP"); keyStore.load(null, chKsPassword);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("GostX509"); kmf.init(keyStore, chKsPassword);
			KeyStore trustedKeyStore = KeyStore.getInstance(tsType, "JCP");
			// The trust store is read from the file. A null tsPassword loads it without a
			// password.
			trustedKeyStore.load(new FileInputStream(tsPath), tsPassword == null ? null : tsPassword.toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("GostX509"); tmf.init(trustedKeyStore);

			// Create SSL Context
			sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), SecureRandom.getInstance("CPRandom", "JCP"));
		} catch (Exception e) {
			// The stack trace goes to standard error, and the exception is also wrapped with its
			// root cause.
			e.printStackTrace();
			throw new CryptoProException("Ошибка инициализации хранилищ КриптоПро. " + ExceptionUtils.getRootCause(e).getMessage(), e);
		}

		// set connection with proxy or not
		try {
			Proxy proxy;
			// An https.proxyHost system property routes the connection through an HTTP proxy, on
			// port 80 unless https.proxyPort is set. The static Authenticator supplies the proxy
			// credentials.
			String proxyHost = System.getProperty("https.proxyHost");
			if (!StringUtils.isBlank(proxyHost)) {
				int proxyPort = Integer.parseInt(System.getProperty("https.proxyPort", "80"));
				proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
			} else {
				proxy = Proxy.NO_PROXY;
			}

			con = (HttpsURLConnection) objURL.openConnection(proxy);
		} catch (Exception e) {
			// The cause of the connection failure is not attached to this exception.
			throw new CryptoProException("Не удалось установить соединение c " + url + ". ");
		}

		// set SSL context
		con.setSSLSocketFactory(sslContext.getSocketFactory());

		// configure request
		con.setDoInput(true); con.setDoOutput(true);
		con.setRequestProperty("User-Agent", requestUserAgent);
		con.setRequestProperty("Content-Charset", requestContentCharset);
		String proxyUser = System.getProperty("https.proxyUser");
		String proxyPassword = System.getProperty("https.proxyPassword");
		if (!StringUtils.isBlank(proxyUser) && !StringUtils.isBlank(proxyPassword)) {
			// proxy credentials are supplied by the default Authenticator
		}
		logger.log(Level.FINE, "Connection connect timeout: " + con.getConnectTimeout());
		logger.log(Level.FINE, "Connection read timeout: " + con.getReadTimeout());

		try {
			// Multipart is used when either map has at least one entry. Otherwise streamData is
			// sent as the whole body and must not be null.
			if ((mapFormDataFields != null && mapFormDataFields.keySet().size() > 0) || (mapUploadFiles != null && mapUploadFiles.keySet().size() > 0)) {
				// MultiPart request
				String boundary = "-----------------------------7dc33c116012a";
				con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary + "; Charset=UTF-8");
				con.setRequestProperty("Accept", "*/*");
				con.setRequestMethod("POST");
				con.setDoOutput(true);

				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// The whole multipart body is built in memory before sending, which is why its
				// size can be logged.
				buildRequestFormData(out, mapFormDataFields, mapUploadFiles, boundary);
				ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
				// the body carries form credentials, so only its size is logged
				logger.log(Level.FINE, "Multipart request size: " + out.size());
				IOUtils.copy(in, con.getOutputStream());
			} else {
				// Not MultiPart request (XML or SOAP data)
				con.setRequestProperty("Content-Type", requestContentType);
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				OutputStream out = con.getOutputStream();
				// The raw body is copied in 1024-byte chunks, and the stream is closed so the
				// request can be sent.
				IOUtils.copy(streamData, out, 1024);
				out.close();
			}

			// readResponse
			ret.setRespCode(con.getResponseCode());
			ret.setRespMsg(con.getResponseMessage());
			logger.fine("Connect to " + url); logger.fine("Response code:" + con.getResponseCode());
			// Status 200 returns the normal input stream. Any other status tries the input stream
			// first and falls back to the error stream, which can be null. The caller owns the
			// returned stream and has to close it.
			if (ret.getRespCode() == HttpURLConnection.HTTP_OK) { // == 200
				ret.setRespStream(con.getInputStream());
			} else {
				try {
					ret.setRespStream(con.getInputStream());
				} catch (IOException e) {
					ret.setRespStream(con.getErrorStream());
				}
			}

			return ret;

		} catch (IOException e) {
			throw new CryptoProException("Ошибка отправки запроса к " + url + ". " + ExceptionUtils.getRootCause(e).getMessage(), e);
		}
	}

	/**
	 * Writes a multipart/form-data body. Only six named fields, in a fixed order, are written,
	 * then each uploaded file with a Base64 body, then the closing boundary. A field map holding
	 * "Password", "Subscriber" and "Extra" produces Subscriber, then Password, and leaves out
	 * "Extra".
	 */
	private static void buildRequestFormData(OutputStream outputStream,
											 Map<String, String> mapFormDataFields,
											 Map<String, InputStream> mapUploadFiles,
											 String boundary) throws IOException {

		String sepLine = "\r\n"; // CRLF

		Encoder encoder = new Encoder();
		// autoFlush on PrintWriter flushes only on println, printf and format, so the appended
		// text reaches the stream when the writer is closed at the end.
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream), true); // autoFlush=true
		
		// fill form data fields (in exactly order defined)
		for(String fieldName : new String[] { "Subscriber", "Group", "User", "Password", "Function", "ActionFlag" }) {
			if (mapFormDataFields != null && mapFormDataFields.get(fieldName) != null) {
				String fieldValue = mapFormDataFields.get(fieldName);
				writer.append("--").append(boundary).append(sepLine);
				writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"").append(sepLine).append(sepLine);
				writer.append(fieldValue).append(sepLine);
			}
		}
		// fill files uploads part
		if (mapUploadFiles != null) {
		// Files are written in the key-set order of the map. Each one becomes a "FileBody" part
		// named after its key, followed by an empty "FileDescription" part.
		for(String fileName : mapUploadFiles.keySet()) {
			InputStream fileStream = mapUploadFiles.get(fileName);
			
			writer.append("--").append(boundary).append(sepLine);
	        writer.append("Content-Disposition: form-data; name=\"FileBody\"; filename=\"" + fileName + "\"").append(sepLine);
	        writer.append("Content-Type: application/octet-stream").append(sepLine).append(sepLine);
			
			// The stream must support mark and reset. reset rewinds it, so a stream that was read
			// before is sent from its mark.
			fileStream.reset();
	
			// file body is written Base64-encoded
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The file bytes are Base64-encoded before they are written, so the part body is ASCII
			// text.
			encoder.encode(fileStream, out);
			ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
			// IOUtils.copy turns the Base64 bytes into characters with the platform charset.
			// Base64 output is ASCII, so it comes through unchanged in ASCII-compatible charsets.
			IOUtils.copy(in, writer);
	
	        writer.append(sepLine).append("--").append(boundary).append(sepLine);
	        writer.append("Content-Disposition: form-data; name=\"FileDescription\"").append(sepLine).append(sepLine).append(sepLine);
		}
		}

        // last boundary
        writer.append("--" + boundary + "--");
        // Closing the writer flushes the body into the output stream, which is a
        // ByteArrayOutputStream in connectHTTPS.
        writer.close();
	}

	/**
	 * Конфиругрирует работу по online-совереки списка отозванных сертификатов (CRL)
	 */
	private void configOnlineCRL() {
		// включаем по спискам отозванных сертификатов (CRL)
		System.setProperty("com.sun.security.enableCRLDP", "true");
		// Enables fetching CRLs from the distribution points named in certificates, for both the
		// Sun and the IBM PKIX implementations. Together with the OCSP property below, it changes
		// revocation checking for every later PKIX validation in the JVM.
		System.setProperty("com.ibm.security.enableCRLDP", "true");
		// включем проверку по OCSP-серверу,
		// указанному в самом сертификате у пользователя
		System.setProperty("ocsp.enable", "true");
	}

	/**
	 * Проверяет подпись CAdES
	 *
	 * @param signedData
	 *            Исходные данные в бинарном виде
	 * @param signData
	 *            Подпись
	 * @param certAlias
	 *            Алиас сертификата для проверки
	 * @return Текст ошибки при проверки или null
	 * @throws CryptoProException
	 *             if any error occurs
	 */
	public String verifyCAdES(byte[] signedData, byte[] signData, String certAlias, String certContainer, String certPassword) {
		// Without an alias certs stays null, and the CAdES library verifies with the certificates
		// carried in the signature. With an alias, only the certificate from the CertStore file is
		// offered. CryptoProException from that lookup reaches the caller without a throws clause,
		// so it is an unchecked exception.
		Set<X509Certificate> certs = null;
		if (certAlias != null && !certAlias.isEmpty()) {
			certs = new HashSet<X509Certificate>();
			certs.add((X509Certificate) extractPublicCertFromContainer(certContainer, certAlias, certPassword));
		}

		configOnlineCRL();
		try {
			// signData is the CAdES message and signedData the original content for a detached
			// signature. CAdES_T is the type the library is told to expect.
			CAdESSignature cadesSignature = new CAdESSignature(signData, signedData, CAdESType.CAdES_T);
			try {
				// A failed verification is logged and returned as text instead of thrown. Only a
				// failure to parse the signature is raised as an exception.
				cadesSignature.verify(certs); // signer_certificates
			} catch (CAdESException ex) {
				String error = "Подпись не прошла проверку: " + ExceptionUtils.getRootCause(ex).getMessage();
				logger.log(Level.SEVERE, error, ex);
				return error;
			}
		} catch (CAdESException e) {
			throw new CryptoProException("Ошибка проверки ЭЦП CAdES: " + ExceptionUtils.getRootCause(e).getMessage(), e);
		}
		// null means the signature passed verification.
		return null;
	}

	
	
	// //////////////////////////////// CONSTANTS ///////////////////////////////////////////////

	/** The name of CryptoPro JCP Crypto-provider. */
	private static final String CRYPT_PROVIDER_NAME = "Crypto";
	/** The name of JCP provider. */
	private static final String PROVIDER_NAME = "JCP";
	/** Режим шифрования. */
	private static final String CIPHER_MODE = "GOST28147/CFB/NoPadding";
	/** Используемый алгоритм шифрования. */
	private static final String CIPHER_ALG = "GOST28147";
	/** Алгоритм секретного (сессионного) ключа. */
	private static final String SEC_KEY_ALG_NAME = "GOST28147";
	/** Алгоритм, который будет использоваться при работе с открытым ключом. */
	private static final String KEY_ALG_NAME = "GOST3410DHEL";
	/** Алгоритм, который будет использоваться при работе с ключом ЭЦП (Подпись). */
	private static final String KEY_EL_ALG_NAME = "GOST3410EL";
	/** Id ГОСТ Р 34.11-94. */
	private static final String DIGEST_OID = "1.2.643.2.2.9";
	/** Алгоритм получения Digest. */
	private static final String DIGEST_ALG_NAME = "GOST3411";
	/** Id ГОСТ Р 34.10-2001. */
	private static final String SIGN_OID = "1.2.643.2.2.19";
	/** Алгоритм, который будет использоваться при работе с ключом ЭЦП. */
	private static final String SIGN_ALG_NAME = "GOST3411withGOST3410EL";

	/** OID алгоритма ключа GOST3410DHEL для CAdES. */
	private static final String KEY_ALG_OID = "1.2.643.2.2.98";
	/** Алгоритм ключа обмена ГОСТ Р 34.10-2012 256 бит. */
	private static final String KEY_ALG_NAME_2012_256 = "GOST3410DH_2012_256";
	/** Алгоритм ГОСТ Р 34.10-2012 256 бит, ключ ЭЦП. */
	private static final String KEY_EL_ALG_NAME_2012_256 = "GOST3410_2012_256";
	/** Алгоритм 34.11-2012 (256 бит). */
	private static final String DIGEST_OID_2012_256 = "1.2.643.7.1.1.2.2";
	/** GOST3411-2012-256. */
	private static final String DIGEST_ALG_NAME_2012_256 = "GOST3411_2012_256";
	/** ГОСТ Р 34.11-2012 c ГОСТ Р 34.10-2012 256 бит. */
	private static final String SIGN_OID_2012_256 = "1.2.643.7.1.1.3.2";
	/** ГОСТ Р 34.11-2012 с ГОСТ Р 34.10-2012 256 бит. */
	private static final String SIGN_ALG_NAME_2012_256 = "GOST3411_2012_256withGOST3410_2012_256";
	/** OID ключа подписи ГОСТ Р 34.10-2012 256 бит. */
	private static final String SIGN_PARAM_OID_2012_256 = "1.2.643.7.1.1.1.1";
	/** OID ключа обмена ГОСТ Р 34.10-2012 256 бит. */
	private static final String EXC_PARAM_OID_2012_256 = "1.2.643.7.1.1.6.1";
	/** Алгоритм ключа обмена ГОСТ Р 34.10-2012 512 бит. */
	private static final String KEY_ALG_NAME_2012_512 = "GOST3410DH_2012_512";
	/** Алгоритм ГОСТ Р 34.10-2012 512 бит, ключ ЭЦП. */
	private static final String KEY_EL_ALG_NAME_2012_512 = "GOST3410_2012_512";
	/** Алгоритм 34.11-2012 (512 бит). */
	private static final String DIGEST_OID_2012_512 = "1.2.643.7.1.1.2.3";
	/** GOST3411-2012-512. */
	private static final String DIGEST_ALG_NAME_2012_512 = "GOST3411_2012_512";
	/** ГОСТ Р 34.11-2012 c ГОСТ Р 34.10-2012 512 бит. */
	private static final String SIGN_OID_2012_512 = "1.2.643.7.1.1.3.3";
	/** ГОСТ Р 34.11-2012 с ГОСТ Р 34.10-2012 512 бит. */
	private static final String SIGN_ALG_NAME_2012_512 = "GOST3411_2012_512withGOST3410_2012_512";
	/** OID ключа подписи ГОСТ Р 34.10-2012 512 бит. */
	private static final String SIGN_PARAM_OID_2012_512 = "1.2.643.7.1.1.1.2";
	/** OID ключа обмена ГОСТ Р 34.10-2012 512 бит. */
	private static final String EXC_PARAM_OID_2012_512 = "1.2.643.7.1.1.6.2";
	/**
	 * These OIDs name the CMS content types (data, signed data, enveloped data) and the signed
	 * attributes (content-type, message-digest, signing-time). The code compares and creates them
	 * through new OID(...).
	 */
	private static final String STR_CMS_OID_DATA = "1.2.840.113549.1.7.1";
	private static final String STR_CMS_OID_SIGNED = "1.2.840.113549.1.7.2";
	private static final String STR_CMS_OID_CONT_TYP_ATTR = "1.2.840.113549.1.9.3";
	private static final String STR_CMS_OID_DIGEST_ATTR = "1.2.840.113549.1.9.4";
	private static final String STR_CMS_OID_SIGN_TIME_ATTR = "1.2.840.113549.1.9.5";
	private static final String STR_CMS_OID_ENVELOPED = "1.2.840.113549.1.7.3";

	// ////////////////////////////////// CLASSES ///////////////////////////////////////////////

	/**
	 * Класс-контейнер для констант-OID, по типу используемого ключа сертификата.
	 */
	public static class ConstantsContainer {

		/**
		 * Key algorithm name as given, used by the encryption and decryption paths as the
		 * KeyAgreement algorithm.
		 */
		private String algorithm;
		private String gostSignName;
		private String gostSignOID;
		/**
		 * The OID passed to the CAdES library as the signer's algorithm. For 2012 keys it depends
		 * on whether the key is a signature key or an exchange key.
		 */
		private String gostCAdESSignOID;
		private String digestName;
		private String digestOID;

		/**
		 * Constructor. Конструктор для определения типа ключа сертификата и настройки в соответствии с ним необходимых OID.
		 *
		 * @param algorithm
		 *            Тип алгоритма сертификата.
		 * @throws CryptoProException
		 */
		public ConstantsContainer(String algorithm) throws CryptoProException {
			// Only exact, case-sensitive names are accepted. "GOST3410DHEL" maps to the older
			// 34.11-94 and 34.10-2001 values, the 2012 names map by key size, and any other name
			// throws. For example, "GOST3410_2012_256" gets SIGN_ALG_NAME_2012_256,
			// SIGN_OID_2012_256, SIGN_PARAM_OID_2012_256 and DIGEST_OID_2012_256, while
			// "GOST3410DH_2012_256" gets EXC_PARAM_OID_2012_256 as its CAdES OID.
			if (algorithm.equals(KEY_ALG_NAME)) {
				this.algorithm = algorithm;
				this.gostSignName = SIGN_ALG_NAME;
				this.gostSignOID = SIGN_OID;
				this.gostCAdESSignOID = KEY_ALG_OID;
				this.digestName = DIGEST_ALG_NAME;
				this.digestOID = DIGEST_OID;
			} else if (algorithm.equals(KEY_ALG_NAME_2012_256) || algorithm.equals(KEY_EL_ALG_NAME_2012_256)) {
				this.algorithm = algorithm;
				this.gostSignName = SIGN_ALG_NAME_2012_256;
				this.gostSignOID = SIGN_OID_2012_256;
				// The outer check matched exactly, so one of these two comparisons always holds
				// and the CAdES OID is always set.
				if (algorithm.equalsIgnoreCase(KEY_EL_ALG_NAME_2012_256)) {
					this.gostCAdESSignOID = SIGN_PARAM_OID_2012_256;
				} else if (algorithm.equalsIgnoreCase(KEY_ALG_NAME_2012_256)) {
					this.gostCAdESSignOID = EXC_PARAM_OID_2012_256;
				}
				this.digestName = DIGEST_ALG_NAME_2012_256;
				this.digestOID = DIGEST_OID_2012_256;
			} else if (algorithm.equals(KEY_ALG_NAME_2012_512) || algorithm.equals(KEY_EL_ALG_NAME_2012_512)) {
				this.algorithm = algorithm;
				this.gostSignName = SIGN_ALG_NAME_2012_512;
				this.gostSignOID = SIGN_OID_2012_512;
				if (algorithm.equalsIgnoreCase(KEY_EL_ALG_NAME_2012_512)) {
					this.gostCAdESSignOID = SIGN_PARAM_OID_2012_512;
				} else if (algorithm.equalsIgnoreCase(KEY_ALG_NAME_2012_512)) {
					this.gostCAdESSignOID = EXC_PARAM_OID_2012_512;
				}
				this.digestName = DIGEST_ALG_NAME_2012_512;
				this.digestOID = DIGEST_OID_2012_512;
			} else {
				throw new CryptoProException("Не удалось определить алгоритм по ключу.");
			}

		}

		public String getAlgorithm() {
			return algorithm;
		}

		public String getGostSignName() {
			return gostSignName;
		}

		public String getGostSignOID() {
			return gostSignOID;
		}

		public String getGostCAdESSignOID() {
			return this.gostCAdESSignOID;
		}

		public String getDigestName() {
			return digestName;
		}

		/**
		 * The digest OID is written into both the message-level and the signer-level digest
		 * identifiers of a CMS message, and is passed to the CAdES signer.
		 */
		public String getDigestOID() {
			return digestOID;
		}

	}

	/**
	 * Класс для передачи информации об ответе сервера при отправке запроса по HTTPS
	 */
	public static class PbHttpsConnection {

		/**
		 * The HTTP status code set from the connection; it stays null until connectHTTPS fills it
		 * in.
		 */
		private Integer respCode;
		private String respMsg;
		/**
		 * The response body stream. It comes from the connection's input stream or error stream,
		 * is not buffered, and is left open for the caller.
		 */
		private InputStream respStream;

		/** Создает, но не инициализирует данными */
		public PbHttpsConnection() {

		}

		/** Создает и инициализирует данными */
		public PbHttpsConnection(Integer respCode, String respMsg, InputStream respStream) {
			this.respCode = respCode;
			this.respMsg = respMsg;
			this.respStream = respStream;
		}

		public void setRespCode(Integer respCode) {
			this.respCode = respCode;
		}

		public Integer getRespCode() {
			return this.respCode;
		}

		public void setRespMsg(String respMsg) {
			this.respMsg = respMsg;
		}

		public String getRespMsg() {
			return this.respMsg;
		}

		public void setRespStream(InputStream in) {
			this.respStream = in;
		}

		/**
		 * The caller has to close this stream. After a non-200 status it can be null when the
		 * server sent no error body.
		 */
		public InputStream getRespStream() {
			return this.respStream;
		}
	}

}
