/*
 * Forwards GET, POST and PUT requests that arrive under a /gost/<alias> path to an HTTPS host
 * configured for that alias, over a TLS connection built with the CryptoPro GOST providers
 * registered when the class loads. processRequest pulls the alias out of the URI, obtainSettings
 * reads that alias's system properties, buildUrl joins the host with the remaining encoded path
 * and query, and buildSSLContext makes the key and trust managers; headers and bodies are then
 * copied in both directions. The shared instance holds only static constants, and settings, SSL
 * context and connection are built anew on each request, so changed properties take effect on the
 * next call. Any failure replaces the response with a plain-text 500 message.
 */
package ru.welvatec.service.crypto_pro.gost;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Security;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;


import ru.CryptoPro.Crypto.CryptoProvider;
import ru.CryptoPro.JCP.JCP;
import ru.CryptoPro.reprov.RevCheck;
import ru.CryptoPro.ssl.Provider;
import ru.welvatec.service.crypto_pro.CryptoProException;
import ru.welvatec.service.crypto_pro.PbCryptoKeyStoreType;
import ru.welvatec.service.crypto_pro.PbCryptoTLSProtocol;

/**
 * Concurrent requests share only the immutable static fields below, so the single instance needs
 * no locking.
 */
public class GostServletLogic {

    private static final Logger LOGGER = Logger.getLogger(GostServletLogic.class.getName());

    private static final GostServletLogic INSTANCE = new GostServletLogic();

    /**
     * Examples: "/app/gost/SOD/api/v1" gives alias "SOD" and path "/api/v1"; "/app/gost/SOD" gives
     * path null. The greedy prefix makes the last "/gost/" segment win, so "/a/gost/x/gost/y/z"
     * gives alias "y".
     */
    private static final Pattern PATH_PATTERN = Pattern.compile(".*/gost/(?<alias>[^/]+)(?<path>/.*)?");
    // Размер буффера для чтения данных из потоков
    private static final int BUFFER_SIZE = 1024;

    /**
     * Names are stored upper-case because lookups upper-case the incoming header name, making the
     * match case-insensitive.
     */
    private static final Set<String> IGNORED_REQUEST_HEADERS;
    private static final Set<String> IGNORED_RESPONSE_HEADERS;

    // Добавление сервис-провайдеров во время загрузки класса
    static {
        IGNORED_REQUEST_HEADERS = Collections.unmodifiableSet(
                new HashSet<>(
                        Arrays.asList(
                                // не переносим запрашиваемый домен клиента
                                "HOST",
                                // не переносим user-agent клиента
                                "USER-AGENT",
                                // не переносим заголовок CONNECTION
                                "CONNECTION",
                                // не переносим заголовок CONTENT-LENGTH
                                "CONTENT-LENGTH"
                        )));

        // Left empty, so every response header with a non-blank name is copied.
        IGNORED_RESPONSE_HEADERS = Collections.unmodifiableSet(
                new HashSet<>(
                        Arrays.asList(
                        )));

        // Each provider is added only if none with that name is installed yet. This has to happen
        // before buildSSLContext asks for "JCP" key stores and "GostX509" factories.
        if (Security.getProvider("JCP") == null) {
            Security.addProvider(new JCP());
        }
        if (Security.getProvider("JTLS") == null) {
            Security.addProvider(new Provider());
        }
        if (Security.getProvider("Crypto") == null) {
            Security.addProvider(new CryptoProvider());
        }
        if (Security.getProvider("RevCheck") == null) {
            Security.addProvider(new RevCheck());
        }
    }

    /**
     * Скрываем конструктор за приватностью, класс по своей сути Singleton
     */
    private GostServletLogic() {
    }

    public static GostServletLogic getInstance() {
        return INSTANCE;
    }

    /**
     * Инициация запроса методом GET
     *
     * @param request  исходный запрос
     * @param response ответ на запрос
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        // No request body is copied for GET; the body step runs only for POST and PUT.
        processRequest(request, response, "GET");
    }

    /**
     * Инициация запроса методом POST
     *
     * @param request  исходный запрос
     * @param response ответ на запрос
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        processRequest(request, response, "POST");
    }

    /**
     * Инициация запроса методом PUT
     *
     * @param request  исходный запрос
     * @param response ответ на запрос
     */
    public void doPut(HttpServletRequest request, HttpServletResponse response) {
        processRequest(request, response, "PUT");
    }

    /**
     * Steps run in order: parse the alias, read settings, build the URL and SSL context, open the
     * connection, copy request headers and body, read the status, then copy response headers and
     * body. The catch covers every step.
     */
    private void processRequest(HttpServletRequest request, HttpServletResponse response, String method) {
        // Declared outside the try so the error message can name the URL. It stays null, and
        // prints as "null", when the failure comes before buildUrl. The finally block needs the
        // connection.
        URL targetUrl = null;
        HttpsURLConnection connection = null;
        try {
            String requestURI = request.getRequestURI();
            LOGGER.fine("Начата обработка запроса '" + requestURI + "'");

            // Декодируем ссылку
            String decodedPath = URLDecoder.decode(requestURI, StandardCharsets.UTF_8);
            // The decoded form is used only in log and error text; matching and forwarding use the
            // raw URI.
            LOGGER.fine("Декодируем запрос '" + decodedPath + "'");

            // Получаем код сервиса; путь передается дальше в исходном (закодированном) виде
            Matcher matcher = PATH_PATTERN.matcher(requestURI);
            // An empty alias, as in "/app/gost/", fails here because the alias group needs at
            // least one character.
            if (!matcher.matches()) {
                throw new CryptoProException("Не удалось получить код сервиса из ссылки '" + decodedPath + "'");
            }
            // Only the alias is decoded, so "S%4FD" finds the settings for "SOD".
            String alias = URLDecoder.decode(matcher.group("alias"), StandardCharsets.UTF_8);
            Settings settings = obtainSettings(alias);

            // Stays percent-encoded, and is null when the URI ends at the alias.
            String path = matcher.group("path");
            String query = request.getQueryString();

            // Формируем целевую ссылку
            targetUrl = buildUrl(path, query, settings);
            LOGGER.fine("Сформирована целевая ссылка '" + targetUrl + "'");

            // Инициализация SSLContext
            SSLContext sslContext = buildSSLContext(settings);
            LOGGER.fine("Инициализирован SSLContext");

            // Подключаемся к целевому серверу
            connection = (HttpsURLConnection) targetUrl.openConnection(obtainProxy());
            // The GOST socket factory is set on this connection only, not as the JVM default.
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
            connection.setDoInput(true);
            // Set for every method, but the output stream is opened only for POST and PUT.
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            // Both timeouts are milliseconds and default to 60000.
            connection.setConnectTimeout(settings.connectTimeout);
            connection.setReadTimeout(settings.readTimeout);

            // Переносим заголовки
            Enumeration<String> headerNames = request.getHeaderNames();
            while (headerNames.hasMoreElements()) {
                String headerName = headerNames.nextElement();
                // Content-Length is dropped so the connection works out its own from the bytes
                // actually written.
                if (StringUtils.isNotBlank(headerName) && !IGNORED_REQUEST_HEADERS.contains(headerName.toUpperCase())) {
                    // getHeader returns only the first value of a repeated header, and
                    // setRequestProperty replaces any earlier one, so each name is forwarded with
                    // a single value.
                    connection.setRequestProperty(headerName, request.getHeader(headerName));
                }
            }

            // Переносим тело запроса, если в этом есть необходимость
            if ("POST".equals(method) || "PUT".equals(method)) {
                // Closing the upstream output stream here finishes the request body before
                // getResponseCode is called.
                try (InputStream inputStream = request.getInputStream();
                     OutputStream outputStream = connection.getOutputStream()
                ) {
                    IOUtils.copy(inputStream, outputStream, BUFFER_SIZE);
                } catch (Exception e) {
                    throw new CryptoProException("Ошибка при передаче тела запроса", e);
                }
            }

            // This call sends the request if nothing has been sent yet, as for GET, and waits for
            // the status line within the read timeout.
            int status = connection.getResponseCode();
            LOGGER.fine("Получен статус '" + status + "'");
            response.setStatus(status);

            // Переносим заголовки
            Map<String, List<String>> headerFields = connection.getHeaderFields();
            // HttpURLConnection keys the status line under a null name, which the blank check
            // skips.
            for (String headerName : headerFields.keySet()) {
                if (StringUtils.isNotBlank(headerName) && !IGNORED_RESPONSE_HEADERS.contains(headerName.toUpperCase())) {
                    // Each value is added on its own, so repeated headers such as Set-Cookie keep
                    // all their values.
                    for (String headerValue : headerFields.get(headerName)) {
                        LOGGER.fine("Получен заголовок '" + headerName + "':'" + headerValue + "'");
                        response.addHeader(headerName, headerValue);
                    }
                }
            }

            // Переносим тело ответа
            LOGGER.fine("Получение тела ответа ...");
            try (OutputStream outputStream = response.getOutputStream()) {
                // Only 2xx bodies are read from getInputStream, since for error statuses that call
                // throws instead of returning the body.
                if (status >= 200 && status < 300) {
                    try (InputStream inputStream = connection.getInputStream()) {
                        IOUtils.copy(inputStream, outputStream, BUFFER_SIZE);
                    }
                } else {
                    // Поток ошибки отсутствует, если у ответа нет тела
                    try (InputStream inputStream = connection.getErrorStream()) {
                        // getErrorStream gives null when there is no body to read, and then an
                        // empty body is sent.
                        if (inputStream != null) {
                            IOUtils.copy(inputStream, outputStream, BUFFER_SIZE);
                        }
                    }
                }
            }

            LOGGER.fine("Обработка запроса успешно завершена");
        } catch (Exception e) {
            // Only the URL and method go to the client; the exception itself is only logged.
            String message = "Ошибка при отправке запроса. URL: " + targetUrl + " Метод: " + method;
            LOGGER.log(Level.SEVERE, message, e);
            try {
                // Clears the status, headers and buffered body. If output was already committed
                // this throws, and the throw is wrapped below.
                response.reset();
                response.setHeader("Content-type", "application/text; charset=UTF-8");
                IOUtils.write(message.getBytes(StandardCharsets.UTF_8), response.getOutputStream());
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            } catch (Exception ex) {
                // Unchecked, so it reaches the servlet container, which then produces its own
                // error response.
                throw new CryptoProException("Ошибка при формировании ответа с ошибкой", ex);
            }
        } finally {
            // Runs on success and failure alike; connection is null when the failure came before
            // openConnection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Path and query are added only when non-blank: host "H", path "/api/x", query "a=1" gives
     * "H/api/x?a=1". The host must carry an https scheme, because processRequest casts the
     * connection to HttpsURLConnection.
     */
    private URL buildUrl(String path, String query, Settings settings) {
        String spec = settings.host;
        if (StringUtils.isNotBlank(path)) {
            spec += path;
        }
        if (StringUtils.isNotBlank(query)) {
            spec += "?" + query;
        }
        try {
            return new URL(spec);
        } catch (MalformedURLException e) {
            throw new CryptoProException("Неверный url-адрес", e);
        }
    }

    private SSLContext buildSSLContext(Settings settings) {
        KeyManagerFactory kmf;
        try {
            // With one-way auth no key store is opened and the client presents no certificate.
            if (settings.twoWayAuthRequired) {
                // Инициализация хранилища ключей
                char[] keyStorePassword = toCharArray(settings.keystorePassword);
                KeyStore keyStore = KeyStore.getInstance(settings.keystoreType, "JCP");
                // Loaded without an input stream, so the keys come from the store type itself; no
                // key-store path property is read.
                keyStore.load(null, keyStorePassword);
                kmf = KeyManagerFactory.getInstance("GostX509");
                kmf.init(keyStore, keyStorePassword);
            } else {
                // A null here becomes null key managers in sslContext.init.
                kmf = null;
            }
        } catch (Exception e) {
            throw new CryptoProException("Ошибка при инициализации ключевого хранилища", e);
        }
        // Инициализация доверительного хранилища
        TrustManagerFactory tmf;
        // A missing trust-store.path property makes Paths.get throw, and that is reported as a
        // trust-store error.
        try (InputStream stream = Files.newInputStream(Paths.get(settings.truststorePath))) {
            KeyStore trustedKeyStore = KeyStore.getInstance(settings.truststoreType, "JCP");
            trustedKeyStore.load(stream, toCharArray(settings.truststorePassword));
            tmf = TrustManagerFactory.getInstance("GostX509");
            tmf.init(trustedKeyStore);
        } catch (Exception e) {
            throw new CryptoProException("Ошибка при инициализации доверенного хранилища", e);
        }

        // Инициализация SSLContext
        try {
            // The protocol name defaults to the value of PbCryptoTLSProtocol.GOST_TL_SV_1_2 when
            // the alias sets none.
            SSLContext sslContext = SSLContext.getInstance(settings.protocolTLS);
            // The null SecureRandom lets the context use its default source.
            sslContext.init(kmf != null ? kmf.getKeyManagers() : null, tmf.getTrustManagers(), null);
            return sslContext;
        } catch (Exception e) {
            throw new CryptoProException("Ошибка инициализации SSLContext", e);
        }
    }

    /**
     * Null, empty or blank input gives null rather than an empty array, so "  " is treated as no
     * password.
     */
    private char[] toCharArray(String str) {
        return StringUtils.isNotBlank(str) ? str.toCharArray() : null;
    }

    /**
     * Uses the JVM-wide https.proxyHost property rather than per-alias settings. With it set and
     * no port, port 80 is used; a non-numeric port throws, and the request ends with a 500.
     */
    private Proxy obtainProxy() {
        String proxyHost = System.getProperty("https.proxyHost");
        if (!StringUtils.isBlank(proxyHost)) {
            int proxyPort = Integer.parseInt(System.getProperty("https.proxyPort", "80"));
            return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
        } else {
            // NO_PROXY forces a direct connection and bypasses any ProxySelector.
            return Proxy.NO_PROXY;
        }
    }

    /**
     * For alias "SOD" every key starts with "pb-gost.SOD", e.g. "pb-gost.SOD.read-timeout". A
     * missing or unparsable boolean property reads as false.
     */
    private Settings obtainSettings(String alias) {
        String prefix = "pb-gost." + alias;
        // Хост целевого сервиса
        String host = System.getProperty(prefix + ".host");
        // Проверяем, что хост не пустой
        if (StringUtils.isBlank(host)) {
            // The host is the only required property; the others have defaults or may be null.
            throw new CryptoProException("Не удалось определить хост по ключу '" + alias + "'");
        }
        // Версия протокола TLS
        String protocolTLS = System.getProperty(prefix + ".protocol-tls", PbCryptoTLSProtocol.GOST_TL_SV_1_2.value());
        // Нужна двусторонняя аутентификация или только односторонняя
        boolean twoWayAuthRequired = Boolean.parseBoolean(System.getProperty(prefix + ".two-way-auth"));
        // Настройки ключевого хранилища
        String keystoreType = System.getProperty(prefix + ".key-store.type", PbCryptoKeyStoreType.HD_IMAGE_STORE.value());
        // No default; when unset or blank the key store is opened with a null password.
        String keystorePassword = System.getProperty(prefix + ".key-store.password");
        // Настройки доверительного хранилища
        String truststoreType = System.getProperty(prefix + ".trust-store.type", PbCryptoKeyStoreType.CERT_STORE.value());
        // No default, so every alias must name its trust-store file.
        String truststorePath = System.getProperty(prefix + ".trust-store.path");
        String truststorePassword = System.getProperty(prefix + ".trust-store.password");
        // Таймаут на установку соединения
        int connectTimeout = Integer.parseInt(System.getProperty(prefix + ".connect-timeout", "60000"));
        // Таймаут на получение ответа
        int readTimeout = Integer.parseInt(System.getProperty(prefix + ".read-timeout", "60000"));
        return new Settings(host, protocolTLS, twoWayAuthRequired, keystoreType, keystorePassword,
                truststoreType, truststorePath, truststorePassword, connectTimeout, readTimeout);
    }

    /**
     * Immutable snapshot of one alias's properties, built fresh for each request and passed to
     * buildUrl, buildSSLContext and the timeout setup.
     */
    private static final class Settings {
        private final String host;
        private final String protocolTLS;
        private final boolean twoWayAuthRequired;

        private final String keystoreType;
        private final String keystorePassword;

        private final String truststoreType;
        private final String truststorePath;
        private final String truststorePassword;

        private final int connectTimeout;
        private final int readTimeout;

        public Settings(String host, String protocolTLS, boolean twoWayAuthRequired, String keystoreType, String keystorePassword,
                        String truststoreType, String truststorePath, String truststorePassword, int connectTimeout, int readTimeout) {
            this.host = host;
            this.protocolTLS = protocolTLS;
            this.twoWayAuthRequired = twoWayAuthRequired;
            this.keystoreType = keystoreType;
            this.keystorePassword = keystorePassword;
            this.truststoreType = truststoreType;
            this.truststorePath = truststorePath;
            this.truststorePassword = truststorePassword;
            this.connectTimeout = connectTimeout;
            this.readTimeout = readTimeout;
        }
    }
}
