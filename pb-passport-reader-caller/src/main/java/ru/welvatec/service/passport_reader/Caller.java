/*
 * Command-line entry point, run in its own process, that drives a COM recognition engine through
 * JACOB and prints the engine's XML result. main reads nine positional arguments and builds a
 * Caller from the temp path, log mode and customer project id. Mode 0 recognizes an image file;
 * mode 1 optionally selects a scanner and applies settings, then scans and recognizes. Each
 * operation starts a freshly initialized engine. On failure the message and stack trace go to
 * stderr, and the process exits with the CallerException code or OTHER_ERROR.
 */
package ru.welvatec.service.passport_reader;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class Caller {

    /**
     * Values passed as GetXml's first argument: scans get the image embedded as Base64, while
     * recognized files get the file variant.
     */
    private static final Integer SAVE_TYPE_BASE64 = 0;
    private static final Integer SAVE_TYPE_FILE = 1;

    /**
     * Process exit codes; the client treats anything other than OK as failure and reports the
     * child's stderr text.
     */
    public static final Integer OK = 0;
    public static final Integer UNSUITABLE_IMAGE = 10;
    public static final Integer SCANNER_NOT_AVAILABLE = 11;
    public static final Integer OTHER_ERROR = 2;

    /**
     * Root for engine working data; initializeRecognitionEngine creates an SDK subfolder under it.
     */
    private final Path tempPath;
    private final int logMode;
    private final String customerProjectId;

    public Caller(Path tempPath, int logMode, String customerProjectId) {
        this.tempPath = tempPath;
        this.logMode = logMode;
        this.customerProjectId = customerProjectId;
    }

    public static void main(String[] args) {
        try {
            final String result = callPassportReader(args);
            // A UTF-8 writer fixes the output encoding regardless of platform default, matching
            // the client's UTF-8 decoding; closing it also closes System.out, which is fine
            // because exit follows.
            try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(System.out, StandardCharsets.UTF_8), true)) {
                writer.println(result);
            }
            System.exit(OK);
        } catch (Exception e) {
            System.err.print(ExceptionUtils.getMessage(e));
            System.err.print(ExceptionUtils.getStackTrace(e));
            // Argument errors such as too few args or a non-numeric mode surface as ordinary
            // exceptions and so exit with OTHER_ERROR (2).
            final int exitCode = e instanceof CallerException ? ((CallerException) e).getExitCode() : OTHER_ERROR;
            System.exit(exitCode);
        }
    }

    /**
     * Expected order: mode, temp path, log mode, project id, document type, image path, image
     * type, scanner code, scanner params; exactly the order CallerClient builds.
     */
    private static String callPassportReader(String[] args) {
        final int mode = Integer.parseInt(args[0]);
        final Path tempPath = Paths.get(args[1]);
        final int logMode = Integer.parseInt(args[2]);
        final String customerProjectId = args[3];
        final String documentTypeCode = args[4];
        // The literal "null" in any case stands for no path, because the client passes
        // Objects.toString(null); mode 0 needs a real path since recognize calls toString on it.
        final Path imagePath = "null".equalsIgnoreCase(args[5]) ? null : Paths.get(args[5]);
        final int imageType = Integer.parseInt(args[6]);
        final String scannerCode = args[7];
        final String scannerParams = args[8];

        final Caller caller = new Caller(tempPath, logMode, customerProjectId);
        switch (mode) {
            case 0:
                return caller.recognize(imagePath, documentTypeCode, imageType);
            case 1:
                return caller.scanAndRecognize(scannerCode, scannerParams, documentTypeCode, imageType);
            default:
                throw new CallerException(OTHER_ERROR, "Unknown method - '" + mode + "'");
        }
    }

    private String recognize(Path imagePath, String documentTypeCode, int imageType) {
        final ActiveXComponent engine = initializeRecognitionEngine();

        final Variant result = engine.invoke("Recognize",
                new Variant(imagePath.toString()),
                new Variant(documentTypeCode)
        );
        // false selects SAVE_TYPE_FILE, so a file-based recognition does not embed image bytes in
        // the XML.
        return readResult(result, false, imageType);
    }

    private String scanAndRecognize(String scannerCode, String scanParams, String documentTypeCode, int imageType) {
        ActiveXComponent engine = initializeRecognitionEngine();

        // A blank or "null" scanner code keeps the engine's current source; any other code must
        // match an available scanner or the process exits with 11.
        if (StringUtils.isNoneBlank(scannerCode) && !scannerCode.equalsIgnoreCase("null")) {
            final boolean scannerSelected = selectScanner(engine, scannerCode);
            if (!scannerSelected) {
                throw new CallerException(SCANNER_NOT_AVAILABLE, "Scanner not available");
            }
        }

        if (StringUtils.isNoneBlank(scanParams) && !scanParams.equalsIgnoreCase("null")) {
            // "key=value;key=value" -> <settings key="value" key="value"/>
            final String xmlScannerParams = "<settings " + scanParams.replace("=", "=\"").replace(";", "\" ") + "\"/>";
            // Settings are applied before ScanAndRecognize so the scan uses them; e.g.
            // "dpi=300;mode=gray" becomes <settings dpi="300" mode="gray"/>.
            engine.invoke("SetScanSettingsXml", new Variant(xmlScannerParams));
        }
        final Variant result = engine.invoke("ScanAndRecognize", new Variant(documentTypeCode));
        return readResult(result, true, imageType);
    }

    /**
     * Linear search by ordinal with case-sensitive equals; on the first match CurrentScanSource is
     * set to that index. ScannersCount is read on every pass, and zero scanners returns false at
     * once.
     */
    private boolean selectScanner(ActiveXComponent engine, String scannerCode) {
        for (int ord = 0; ord < Dispatch.get(engine, "ScannersCount").getInt(); ord++) {
            String availableScannerCode = Dispatch.call(engine, "ScannerName", new Variant(ord)).getString();
            if (availableScannerCode.equals(scannerCode)) {
                engine.setProperty("CurrentScanSource", ord);
                return true;
            }
        }
        return false;
    }

    /**
     * A null Variant means the engine produced no recognition object, reported as exit code 10;
     * otherwise GetXml gets the save type and the caller's image type.
     */
    private String readResult(Variant result, boolean returnImageContent, int imageType) {
        if (result.isNull()) {
            throw new CallerException(UNSUITABLE_IMAGE, "Unsuitable image");
        }
        final Dispatch recognized = result.toDispatch();
        return Dispatch.call(recognized, "GetXml",
                new Variant(returnImageContent ? SAVE_TYPE_BASE64 : SAVE_TYPE_FILE),
                new Variant(imageType)
        ).getString();
    }

    /**
     * Each call creates a new engine; the SDK folder is created only if absent, which needs
     * tempPath itself to exist. Init receives the parameters object before LogMode is set on the
     * ready engine.
     */
    private ActiveXComponent initializeRecognitionEngine() {
        final ActiveXComponent engine = new ActiveXComponent("ABBYY.PassportReaderSdk.RecognitionEngine");
        final ActiveXComponent initParams = new ActiveXComponent("ABBYY.PassportReaderSdk.InitParams");
        final Path appDataPath = tempPath.resolve("SDK");
        if (!Files.exists(appDataPath)) {
            try {
                Files.createDirectory(appDataPath);
            } catch (IOException e) {
                throw new RuntimeException("Ошибка при создании папки для временных файлов SDK", e);
            }
        }
        initParams.setProperty("AppDataPath", appDataPath.toString());
        initParams.setProperty("CustomerProjectId", customerProjectId);
        Dispatch.call(engine, "Init", initParams);
        engine.setProperty("LogMode", logMode);
        return engine;
    }

    /**
     * Builds an id-to-value map by reading each name by index, then its value by that name; a
     * repeated name keeps the last value.
     */
    private Map<String, String> getAllowedDocuments() {
        final ActiveXComponent engine = initializeRecognitionEngine();

        final Dispatch allowedDocuments = engine.invoke("AllowedDocuments").toDispatch();

        final Map<String, String> ret = new HashMap<>();
        for (int ord = 0; ord < Dispatch.get(allowedDocuments, "Count").getInt(); ord++) {
            final String id = Dispatch.call(allowedDocuments, "Name", new Variant(ord)).getString();
            final String name = Dispatch.call(allowedDocuments, "Value", new Variant(id)).getString();
            ret.put(id, name);
        }
        return ret;
    }

    /**
     * Same index-then-name walk as getAllowedDocuments, over the fields the engine lists for one
     * document type.
     */
    private Map<String, String> getDocumentFields(String documentTypeCode) {
        final ActiveXComponent engine = initializeRecognitionEngine();

        final Dispatch fields = engine.invoke("DocumentFields", new Variant(documentTypeCode)).toDispatch();

        final Map<String, String> ret = new HashMap<>();
        for (int ord = 0; ord < Dispatch.get(fields, "Count").getInt(); ord++) {
            final String id = Dispatch.call(fields, "Name", new Variant(ord)).getString();
            final String name = Dispatch.call(fields, "Value", new Variant(id)).getString();
            ret.put(id, name);
        }
        return ret;
    }

    /**
     * Names come back in engine ordinal order, the same indices selectScanner matches against.
     */
    public List<String> getAvailableScanners() {
        final ActiveXComponent engine = initializeRecognitionEngine();

        final List<String> ret = new ArrayList<>();
        for (int ord = 0; ord < Dispatch.get(engine, "ScannersCount").getInt(); ord++) {
            final String scannerName = Dispatch.call(engine, "ScannerName", new Variant(ord)).getString();
            ret.add(scannerName);
        }
        return ret;
    }

}
