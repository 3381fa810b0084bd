package ru.welvatec.service.crypto_pro;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNoneBlank;

import jakarta.ejb.LocalBean;
import jakarta.ejb.Stateless;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;
import org.eclipse.microprofile.config.Config;
import org.eclipse.microprofile.config.ConfigProvider;

@LocalBean
@Stateless
public class PbCryptoProService {

	private final static String PREFIX_KEY = "pb-key";
	private final static String PREFIX_KEY_STORE = "pb-key-store";
	private final static Logger logger = Logger.getLogger("ru.welvatec.crypto");

	/**
	 * Подписание данных через CMS
	 * @param key Закрытый ключ для подписи
	 * @param data Подписываемые данные
	 * @param detached Признак отделенной подписи
	 * @param standard Стандарт подписи
	 * @param tspServer URL сервиса штампов времени
	 * @param keyStoreName Имя хранилища ключей
	 * @return Байтовый массив, содержащий подпись (если {@code detached=true}) или подписанные данные 
	 * (если {@code detached=false}).
	 * @throws CryptoProException В случае возникновении исключительной ситуации
	 */
	public byte[] signCMS(PbCryptoKey key,
						  byte[] data,
						  boolean detached,
						  PbCryptoSignatureStandardType standard,
						  String tspServer,
						  String keyStoreName) {
		String alias = obtainKeyAlias(key);
		String password = obtainKeyPassword(key);
		return PbCryptoProLogic.getInstance().signCMSData(data, 
														  alias, 
														  password, 
														  detached, 
														  standard, 
														  tspServer, 
														  keyStoreName);
	}

	/**
	 * Подпись данных
	 * @param key Закрытый ключ для подписи
	 * @param data Подписываемые данные
	 * @return подпись данных
	 * @throws CryptoProException В случае возникновении исключительной ситуации
	 */
	public byte[] sign(PbCryptoKey key, byte[] data) {
		String alias = obtainKeyAlias(key);
		String password = obtainKeyPassword(key);
		// With no store set, the store type is passed as null.
		PbCryptoKeyStore store = key.getStore();
		return PbCryptoProLogic.getInstance().signData(data, 
													   alias, 
													   password, 
													   store != null ? 
															store.getType().value() : null);
	}

	/**
	 * Вычисление отпечатка сертификата
	 * @param key Ключ
	 * @return отпечаток сертификата
	 * @throws CryptoProException В случае возникновении исключительной ситуации
	 */
	public String certificateHash(PbCryptoKey key) {

		String alias = obtainKeyAlias(key);
		PbCryptoKeyStore store = key.getStore();

		return PbCryptoProLogic.getInstance().certificateHash(alias, 
															  store != null ? 
																	store.getType().value() : null);
	}

	/**
	 * Извлечение содержимого CMS
	 * @param signedData CMS-данные
	 * @param validateSign Признак проверки подписи
	 * @param signCertificate Сертификат для проверки подписи
	 * @param freeFormat Признак свободного формата
	 * @param allowedSignAlgorithms Допустимые алгоритмы подписи
	 * @param decryptKey Ключ получателя
	 * @return извлеченное содержимое и сведения о подписи
	 * @throws CryptoProException В случае возникновении исключительной ситуации
	 */
	public ExtractedCMSContent extractCMSContent(byte[] signedData, 
												 boolean validateSign,
												 PbCryptoCertificate signCertificate,
												 boolean freeFormat,
												 List<PbCryptoSignAlgorithm> allowedSignAlgorithms,
												 PbCryptoKey decryptKey) {
		// signCertificate and decryptKey are both dereferenced without a null check, so both are
		// required even when validateSign is false.
		String alias = signCertificate.getAlias();
		String containerName = null;
		String containerPassword = null;
		PbCryptoKeyStore containerLocator = signCertificate.getStore();
		if (containerLocator != null) {
			Path path = obtainStorePath(containerLocator);
			containerName = path == null ? null : path.toString();
			containerPassword = obtainStorePassword(containerLocator);
		}
		// Algorithms are passed on as OID strings. A value with no mapping aborts the whole
		// extraction before the CMS data is touched.
		Set<String> allowedAlgorithms = allowedSignAlgorithms
			.stream()
			.map(this::obtainSignAlgorithmOID)
			.collect(Collectors.toSet());

		// Unlike the signing methods, the decrypt key's alias and password are passed on as given,
		// without the pb-key config lookup.
		String keyAlias = decryptKey.getAlias();
		String keyPassword = decryptKey.getPassword();
		PbCryptoKeyStore keyStore = decryptKey.getStore();

		// The call below fills this map. Only the Algorithm, Issuer and Subject entries are read,
		// and a missing entry becomes null.
		Map<String, Object> signInfo = new HashMap<>();
		byte[] data = PbCryptoProLogic.getInstance().extractCMSContent(signedData, 
																	   validateSign, 
																	   alias, 
																	   containerName, 
																	   containerPassword, 
																	   freeFormat, 
																	   allowedAlgorithms, 
																	   signInfo, 
																	   keyAlias, 
																	   keyPassword, 
																	   keyStore != null ? 
																			   keyStore.getType().value()
																			   : null);
		String algorithm = signInfo.get("Algorithm") == null ? 
									null : signInfo.get("Algorithm").toString();
		String issuer = signInfo.get("Issuer") == null ? 
									null : signInfo.get("Issuer").toString();
		String subject = signInfo.get("Subject") == null ? 
									null : signInfo.get("Subject").toString();
		
		return new ExtractedCMSContent(data, algorithm, issuer, subject);
	}

	/**
	 * Шифрование данных с использованием публичного ключа получателя
	 *
	 * @param senderKey Закрытый ключ отправителя, необходимый для вычисления общего секрета
	 * @param recipientCert Сертификат получателя, по которому проверяется цель использования
	 * @param encryptAlgorithm Алгоритм шифрования
	 * @param data Данные для шифрования
	 * @return зашифрованные данные
	 * @throws CryptoProException В случае возникновении исключительной ситуации
	 */
	public byte[] encryptOnPublicKey(PbCryptoKey senderKey, 
									 PbCryptoCertificate recipientCert, 
									 PbCryptoEncryptAlgorithm encryptAlgorithm, 
									 byte[] data) {
		String senderAlias = obtainKeyAlias(senderKey);
		String senderPassword = obtainKeyPassword(senderKey);
		PbCryptoKeyStore senderStore = senderKey.getStore();
		String certificateAlias = recipientCert.getAlias();

		String containerName = null;
		String containerPassword = null;
		PbCryptoKeyStore containerLocator = recipientCert.getStore();
		if (containerLocator != null) {
			Path path = obtainStorePath(containerLocator);
			containerName = path == null ? null : path.toString();
			containerPassword = obtainStorePassword(containerLocator);
		}

		return PbCryptoProLogic.getInstance()
				.encryptOnPublicKey(senderAlias, 
									senderPassword, 
									senderStore != null ? 
											senderStore.getType().value() : null, 
									containerName, 
									certificateAlias, 
									containerPassword, 
									encryptAlgorithm, 
									data);
	}

	/**
	 * Шифрование данных по ключю получателя без использования секретного ключа отправителя
	 * 
	 * @param recipientCert Сертификат получателя, по которому проверяется цель использования
	 * @param data Данные для шифрования
	 * @return зашифрованные данные
	 * @throws CryptoProException В случае возникновении исключительной ситуации
	 */
	public byte[] encryptOnPublicKeyWithEphemeralKeyPair(PbCryptoCertificate recipientCert, byte[] data) {
		String certificateAlias = recipientCert.getAlias();

		String containerName = null;
		String containerPassword = null;
		PbCryptoKeyStore containerLocator = recipientCert.getStore();
		if (containerLocator != null) {
			Path path = obtainStorePath(containerLocator);
			containerName = path == null ? null : path.toString();
			containerPassword = obtainStorePassword(containerLocator);
		}

		return PbCryptoProLogic.getInstance().encryptOnPublicKeyWithEphemeralKeyPair(
										containerName,
										certificateAlias,
										containerPassword,
										data);
	}

	/**
	 * Шифрование данных по ключю получателя с использованием порто ключа
	 *
	 * @param data Данные для шифрования
	 * @param profileName Имя профиля, хранящего пароль на контейнер закрыто части ключа отправителя
	 * @return зашифрованные данные
	 * @throws CryptoProException В случае возникновении исключительной ситуации
	 */
	public byte[] encryptOnPublicKeyWithEphemeralKeyPairUseTrustedDesktop(
			byte[] data,
			String profileName) {

		Path temp = Paths.get(System.getProperty("java.io.tmpdir"));
		Path tdPath = temp.resolve("tdhelper.vbs");
		// The helper script is copied once and then reused. It is written to a file of its own and
		// then moved into place whole, so concurrent first calls never run a half-written script.
		if (!Files.exists(tdPath)) {
			try (InputStream tdHelperSource = getClass().getResourceAsStream("/META-INF/resources/tdhelper.vbs")) {
				// If the resource is absent from the classpath, the stream is null and Files.copy
				// fails, so this call depends on the script being packaged.
				Path tdTemp = Files.createTempFile(temp, "tdhelper", ".tmp");
				Files.copy(tdHelperSource, tdTemp, StandardCopyOption.REPLACE_EXISTING);
				Files.move(tdTemp, tdPath, StandardCopyOption.ATOMIC_MOVE);
			} catch (IOException e) {
				throw new CryptoProException("Не удалось скопировать во временную папку скрипт, необходимый для запуска Крипто АРМ",
						e);
			}
		}
		try {
			return PbCryptoProLogic.getInstance().encryptWithTrustedDesktop(
					tdPath.toString(),
					profileName,
					data);
		} catch (IOException e) {
			throw new CryptoProException("Ошибка при формировании подписи с использованием КриптоАРМ", e);
		}
	}

	/**
	 * Вызов внешней системы, основанный на взаимной TSL аутентификации
	 * 
	 * @param keyStore Хранилище клиентского сертификата
	 * @param trustStore Хранилище с корневым сертификатом того ресурса, к которому обращается клиент
	 * @param protocol Протокола TLS при обмене данными с веб сервером
	 * @param url Адрес ресурса для получения данных
	 * @param requestProperties Заголовки, которые необходимо добавить к исходному запросу
	 * @param requestBody Тело запроса
	 * @return ответ от сервиса
	 * @throws CryptoProException В случае возникновении исключительной ситуации
	 */
	public RemoteServerResponse callRemoteServer(PbCryptoKeyStore keyStore,
												 PbCryptoKeyStore trustStore,
												 PbCryptoTLSProtocol protocol,
												 String url,
												 Map<String, String> requestProperties,
												 byte[] requestBody) {
		// requestBody must not be null. Either store may be null, which leaves its name, type and
		// password unset.
		ByteArrayInputStream requestStream = new ByteArrayInputStream(requestBody);
		String keyStoreName = null; 
		String keyStoreType = null;
		String keyStorePassword = null;
		if (keyStore != null) {
			Path path = obtainStorePath(keyStore);
			keyStoreName = path == null ? null : path.toString();
			keyStoreType = keyStore.getType().value();
			keyStorePassword = obtainStorePassword(keyStore);
		}
		String trustStoreName = null; 
		String trustStoreType = null;
		String trustStorePassword = null;
		if (trustStore != null) {
			Path path = obtainStorePath(trustStore);
			trustStoreName = path == null ? null : path.toString();
			trustStoreType = trustStore.getType().value();
			trustStorePassword = obtainStorePassword(trustStore);
		}
		// Only these three headers are taken from requestProperties. Any other entries in the map
		// are not sent.
		String contentType = requestProperties.get("Content-Type");
		String userAgent = requestProperties.get("User-Agent");
		String contentCharset = requestProperties.get("Content-Charset");

		PbCryptoProLogic.PbHttpsConnection conn = PbCryptoProLogic.getInstance().connectHTTPS(
				url, 
				requestStream, 
				keyStoreType, 
				keyStoreName, 
				keyStorePassword, 
				trustStoreType, 
				trustStoreName, 
				trustStorePassword,
				null, 
				null, 
				contentType, 
				userAgent, 
				contentCharset,
				protocol.value());

		byte[] body;
		try {
			// The whole response body is buffered in memory.
			body = IOUtils.toByteArray(conn.getRespStream());
		} catch (IOException e) {
			throw new CryptoProException("Ошибка при получении данных с удаленного сервера", e);
		}
		return new RemoteServerResponse(conn.getRespCode(), conn.getRespMsg(), body);
	}

	private String convertKeyStoreType(PbCryptoKeyStoreType type) {
		switch (type) {
		case CERT_STORE :
			return "CertStore";
		case FLOPPY_STORE:
			return "FloppyStore";
		case HD_IMAGE_STORE:
			return "HDImageStore";
		case JKS:
			return "JKS";
		default:
			// A type without a mapping fails fast instead of passing an unknown name on.
			throw new CryptoProException("Неучтенный тип хранилища - '" + type + "'");
		}
	}

	private String obtainSignAlgorithmOID(PbCryptoSignAlgorithm algorithm) {
		switch (algorithm) {
			case GOST_EL_SIGN:
				return "1.2.643.2.2.3";
			case GOST_SIGN_2012_256:
				return "1.2.643.7.1.1.3.2";
			case GOST_SIGN_2012_512:
				return "1.2.643.7.1.1.3.3";
			default:
				throw new CryptoProException("Неучтенный алгоритм - '" + algorithm + "'");
		}
	}

	/**
	 * Resolves the store location. If the alias names an existing file, that file is used
	 * directly. Otherwise the path comes from the property pb-key-store.<alias>.path. For example,
	 * alias "main" reads pb-key-store.main.path. A blank alias, or a missing or blank property,
	 * yields null.
	 */
	private Path obtainStorePath(PbCryptoKeyStore keyStore) {
		String keyStoreAlias = keyStore.getAlias();
		if (isNoneBlank(keyStoreAlias)) {
			if (isPathToFile(keyStoreAlias)) {
				return Paths.get(keyStoreAlias);
			} else {
				Config config = ConfigProvider.getConfig();
				String pathPropertyName = PREFIX_KEY_STORE + "." + keyStoreAlias + ".path";
				String path = config.getOptionalValue(pathPropertyName, String.class).orElse(null);
				if (isNoneBlank(path)) {
					return Paths.get(path);
				}
			}
		}

		return null;
	}

	private String obtainStorePassword(PbCryptoKeyStore keyStore) {
		return obtainPassword(PREFIX_KEY_STORE, keyStore.getAlias(), keyStore.getPassword());
	}

	/**
	 * A configured pb-key.<alias>.alias overrides the caller's alias. When it is absent or blank,
	 * the caller's alias is used unchanged. A blank input alias gives null.
	 */
	private String obtainKeyAlias(PbCryptoKey key) {
		if (isNoneBlank(key.getAlias())) {
			String aliasPropertyName = PREFIX_KEY + "." + key.getAlias() + ".alias";
			Config config = ConfigProvider.getConfig();
			String alias = config.getOptionalValue(aliasPropertyName, String.class).orElse(null);
			if (isNoneBlank(alias)) {
				return alias;
			}
			return key.getAlias();
		}
		return null;
	}

	private String obtainKeyPassword(PbCryptoKey key) {
		return obtainPassword(PREFIX_KEY, key.getAlias(), key.getPassword());
	}
	
	/**
	 * A non-blank explicit password always wins. Otherwise <prefix>.<alias>.password is read from
	 * config, and null is returned when neither is set. For example, prefix "pb-key" with alias
	 * "main" reads pb-key.main.password.
	 */
	private String obtainPassword(String prefix, String alias, String passwordFromParam) {
		if (isNoneBlank(passwordFromParam)) {
			return passwordFromParam;
		}
		if (isNoneBlank(alias)) {
			String passwordPropertyName = prefix + "." + alias + ".password";
			Config config = ConfigProvider.getConfig();
			String passwordFromProp = config.getOptionalValue(passwordPropertyName, String.class).orElse(null);
			if (isNoneBlank(passwordFromProp)) {
				return passwordFromProp;
			}
		}
		return null;
	}

	/**
	 * Any failure to parse the string as a path counts as "not a file", so the alias then falls
	 * through to the config lookup instead of throwing.
	 */
	private boolean isPathToFile(String maybePath) {
		try {
			return Files.exists(Paths.get(maybePath));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Проверка CAdES "отсоединенной" подписи
	 * 
	 * @param signedData Подписанные данные
	 * @param signData Подпись
	 * @param certLocator Сертификат для проверки подписи
	 * 
	 * @return базовый контент подписи
	 * @throws CryptoProException В случае возникновении исключительной ситуации
	 */
	public String verifyCAdES(byte[] signedData, byte[] signData, PbCryptoCertificate certLocator) {
		String alias = null;
		String containerName = null;
		String containerPassword = null;
		// A null certLocator is allowed here. It leaves the alias, container name and password
		// null for the verification call.
		if (certLocator != null) {
			alias = certLocator.getAlias();
			PbCryptoKeyStore containerLocator = certLocator.getStore();
			if (containerLocator != null) {
				Path path = obtainStorePath(containerLocator);
				containerName = path == null ? null : path.toString();
				containerPassword = obtainStorePassword(containerLocator);
			}
		}
		return PbCryptoProLogic.getInstance().verifyCAdES(
				signedData, 
				signData, 
				alias, 
				containerName, 
				containerPassword);
	}

    /**
     * Зашифровать данные через внешнюю CryptoCP
     *
	 * @param data Данные для шифрования
	 * @param cmdTemplate команда для запуска CryptoCP - в нее будут подставлены имя входного и выходного файла
	 * @return зашифрованные данные
	 * @throws CryptoProException В случае возникновении исключительной ситуации
     */
    public byte[] encryptByCryptCP(byte[] data, String cmdTemplate) {
        return processCryptCpScript(data, cmdTemplate);
    }

    /**
     * Расшифровать данные через внешнюю CryptoCP
     *
	 * @param data Зашифрованные данные
	 * @param cmdTemplate команда для запуска CryptoCP - в нее будут подставлены имя входного и выходного файла
	 * @return расшифрованные данные
	 * @throws CryptoProException В случае возникновении исключительной ситуации
     */
    public byte[] decryptByCryptCP(byte[] data, String cmdTemplate) {
        return processCryptCpScript(data, cmdTemplate);
    }

    /**
     * The encrypt and decrypt methods share this routine. The direction is set entirely by
     * cmdTemplate, and the result is whatever the command wrote to out/fileout.
     */
    private byte[] processCryptCpScript(byte[] data, String cmdTemplate) {
        try {
            // Every call gets its own fresh directory, so concurrent calls never share the in/out
            // files.
            File root = Files.createTempDirectory("pbcrypto").toFile(); 
            String cmd = cmdTemplate;
            try {
                root.mkdir();
                File inFolder = new File(root, "in");
                inFolder.mkdir();
                File inFile = new File(inFolder, "filein");
                File outFolder = new File(root, "out");
                outFolder.mkdir();
                File outFile = new File(outFolder, "fileout");

                FileUtils.writeByteArrayToFile(inFile, data);
                if (SystemUtils.IS_OS_WINDOWS) {
                    // On Windows the file paths are quoted so that spaces in the temp directory
                    // survive. On other systems they are appended unquoted. For example, a
                    // template "cryptcp -encr" becomes "cryptcp -encr <root>/in/filein
                    // <root>/out/fileout".
                    cmd+=" \"" + inFile.getAbsolutePath() + "\" \"" + outFile.getAbsolutePath() + "\"";
                } else {
                    cmd+=" " + inFile.getAbsolutePath() + " " + outFile.getAbsolutePath();
                }
                Process process = Runtime.getRuntime().exec(cmd);
                InputStream in = process.getInputStream();
                InputStream err = process.getErrorStream();
                ByteArrayOutputStream stdout = new ByteArrayOutputStream();
                ByteArrayOutputStream stderr = new ByteArrayOutputStream();
                ExecutorService executorService = Executors.newFixedThreadPool(2);
                // Both stdout and stderr are drained on their own threads so the child process
                // cannot block on a full pipe while waitFor is pending.
                executorService.submit(() -> IOUtils.copy(in, stdout));
                executorService.submit(() -> IOUtils.copy(err, stderr));
                logger.log(Level.INFO, cmd);

                // The external command gets at most five minutes. A false result means it was
                // still running, and the timeout exception is thrown after destroy() has been
                // called.
                boolean finished = process.waitFor(5, TimeUnit.MINUTES);
                executorService.shutdown();
                // A finished process's output is read to its end before destroy() closes the streams.
                if (finished) {
                    executorService.awaitTermination(1, TimeUnit.MINUTES);
                }
                // destroy() runs on both paths, so a process that timed out is killed before the
                // exception leaves this method.
                process.destroy();

                String out = stdout.toString(obtainCharsetName());
                logger.log(Level.INFO, out);
                if (!finished) {
                    throw new CryptoProException("Превышен таймаут при выполнении команды '" + cmd + "'. Лог вывода: " + out);
                }
                // Only a positive exit code is treated as failure. The stderr text is preferred,
                // and stdout is used when stderr is blank.
                int exitVal = process.exitValue();
                if (exitVal > 0) {
                    String errorMsg = stderr.toString(obtainCharsetName());
                    logger.log(Level.SEVERE, errorMsg);
                    if (isBlank(errorMsg)) {
                        errorMsg = out;
                    }
                    throw new CryptoProException("Ошибка при выполнении команды '" + cmd + "': " + errorMsg);
                }
                return FileUtils.readFileToByteArray(outFile);

            } catch (CryptoProException e) {
                throw e;
            } catch (Exception e) {
                throw new CryptoProException("Ошибка при выполнении команды '" + cmd + "'", e);
            } finally {
                // The temporary directory is removed on every path, including failures, so the
                // input and output files do not outlive the call.
                FileUtils.deleteDirectory(root);
            }
        } catch (IOException e) {
            throw new CryptoProException("Ошибка при при работе с временной папкой", e);
        }
    }
    
    private static String obtainCharsetName() {
        String ret = UTF_8.name();
        // The process output is decoded as UTF-8 only when the JVM default charset is UTF-8. Any
        // other default charset makes the output be read as cp866, whatever the default actually
        // is.
        if (!UTF_8.equals(Charset.defaultCharset())) {
        	ret = "cp866";
        }
        return ret;
    }
	
}
