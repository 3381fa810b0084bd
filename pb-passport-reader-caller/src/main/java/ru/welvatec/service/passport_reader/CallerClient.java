/*
 * Runs Caller in a child JVM for each request and returns what it printed on stdout. Class loading
 * resolves the current runtime's java launcher, deletes and recreates a shared folder under
 * java.io.tmpdir, and fixes the jar's path inside it. Each public call creates its own temp
 * folder, passes the nine arguments in the order Caller parses them, and deletes the folder
 * afterwards. callMethodInNewProcess copies the bundled jar on first use, runs java -jar, collects
 * both output streams, and turns a nonzero exit into a CallerClientException carrying the child's
 * stderr.
 */
package ru.welvatec.service.passport_reader;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class CallerClient {

    /**
     * Buffer size in bytes for reading each child stream.
     */
    private static final Integer READ_BATCH_SIZE = 1000;

    private static final Path JAVA;
    /**
     * Shared root for the jar and all per-call folders; it is emptied on every class load.
     */
    public static final Path CALLER_TEMP;

    private static final String CALLER_JAR_NAME = "pb-passport-reader-caller.jar";
    private static final Path CALLER_JAR;

    static {
        // java.home is the running Java runtime itself (Java 9 and later), so bin/java lies in it.
        JAVA = Paths.get(System.getProperty("java.home")).resolve("bin").resolve("java");
        try {
            final Path temp = Paths.get(System.getProperty("java.io.tmpdir"));
            CALLER_TEMP = temp.resolve("pb-passport-reader-caller");
            // Clearing leftovers also removes an earlier jar, so copyJar writes a fresh one from
            // this build's resources.
            if (Files.exists(CALLER_TEMP)) {
                FileUtils.deleteDirectory(CALLER_TEMP.toFile());
            }
            Files.createDirectory(CALLER_TEMP);
        } catch (IOException e) {
            throw new CallerClientException("Ошибка при создании временной папки", e);
        }

        CALLER_JAR = CALLER_TEMP.resolve(CALLER_JAR_NAME);
    }

    /**
     * Mode 0; scanner code and params become the string "null", which Caller treats as absent.
     */
    public String recognize(int logMode, String customerProjectId, String documentTypeCode, Path imagePath, int imageType) {
        try {
            final Path tempPath = Files.createTempDirectory(CALLER_TEMP, "recognize");
            try {
                String[] args = new String[] {
                        Objects.toString(0),
                        tempPath.toString(),
                        Objects.toString(logMode),
                        Objects.toString(customerProjectId),
                        Objects.toString(documentTypeCode),
                        Objects.toString(imagePath),
                        Objects.toString(imageType),
                        Objects.toString(null),
                        Objects.toString(null)
                };
                return callMethodInNewProcess(args);
            } finally {
                // Runs whether or not the child succeeded, also removing the SDK subfolder the
                // child created.
                FileUtils.deleteDirectory(tempPath.toFile());
            }
        } catch (IOException e) {
            throw new CallerClientException("Ошибка при создании или удалении временной папки", e);
        }
    }

    /**
     * Mode 1; the image path goes as "null" because a scan needs no input file.
     */
    public String scanAndRecognize(int logMode, String customerProjectId, String documentTypeCode,
                                   String scannerCode, String scanParams, int imageType) {
        try {
            final Path tempPath = Files.createTempDirectory(CALLER_TEMP, "scanAndRecognize");
            try {
                String[] args = new String[] {
                        Objects.toString(1),
                        tempPath.toString(),
                        Objects.toString(logMode),
                        Objects.toString(customerProjectId),
                        Objects.toString(documentTypeCode),
                        Objects.toString(null),
                        Objects.toString(imageType),
                        Objects.toString(scannerCode),
                        Objects.toString(scanParams)
                };
                return callMethodInNewProcess(args);
            } finally {
                FileUtils.deleteDirectory(tempPath.toFile());
            }
        } catch (IOException e) {
            throw new CallerClientException("Ошибка при создании или удалении временной папки", e);
        }
    }

    private String callMethodInNewProcess(String[] args) {
        Process process = null;
        try {
            copyJar();
            final String[] command = buildCommand(args);
            // The array form starts the program without a shell, so a path with spaces stays a
            // single argument.
            process  = Runtime.getRuntime().exec(command);
            final StringWriter dataWriter = new StringWriter();
            final StringWriter errorWriter = new StringWriter();
            final BufferedInputStream errorStream = new BufferedInputStream(process.getErrorStream(), READ_BATCH_SIZE);
            final BufferedInputStream dataStream = new BufferedInputStream(process.getInputStream(), READ_BATCH_SIZE);

            // Stderr is drained on its own thread while stdout is read, so a child that fills
            // either pipe buffer does not block.
            final Thread errorReader = new Thread(() -> {
                try {
                    IOUtils.copy(errorStream, errorWriter, StandardCharsets.UTF_8);
                } catch (IOException e) {
                    errorWriter.write(e.toString());
                }
            });
            errorReader.start();
            // Reads stdout on this thread until the child closes it; join then ensures stderr is
            // fully captured before errorWriter is read.
            IOUtils.copy(dataStream, dataWriter, StandardCharsets.UTF_8);
            errorReader.join();

            // Waited for only after both streams are drained, so a child with large output cannot
            // stall here.
            final int exitCode = process.waitFor();
            // The specific code (10, 11 or 2) is not kept; only the stderr text with message and
            // stack trace reaches the caller.
            if (exitCode != Caller.OK) {
                final String errorMessage = "Утилита распознавания вернула ошибку: " + errorWriter.toString();
                throw new CallerClientException(errorMessage);
            }
            return dataWriter.toString();
        } catch (IOException | InterruptedException e) {
            // A child that is still running when reading or waiting fails is not left behind.
            if (process != null) {
                process.destroy();
            }
            throw new CallerClientException("Ошибка при вызове утилиты распознавания", e);
        }
    }

    /**
     * Prefixes the launcher: nine args become twelve entries, e.g. [java, -jar,
     * <temp>/pb-passport-reader-caller.jar, "0", tempPath, …].
     */
    private static String[] buildCommand(String[] args) {
        final String[] command = new String[args.length + 3];
        command[0] = JAVA.toString();
        command[1] = "-jar";
        command[2] = CALLER_JAR.toString();
        System.arraycopy(args, 0, command, 3, args.length);
        return command;
    }

    /**
     * The jar is copied only once per CALLER_TEMP lifetime, by one thread at a time, so no child
     * starts on a half-written jar. The resource name is read from a properties file bundled in the
     * same archive.
     */
    private static synchronized void copyJar() {
        try {
            // Once the jar exists it is reused by all later calls until the next class load clears
            // the folder.
            if (!Files.exists(CALLER_JAR)) {
                final Properties properties = new Properties();
                try (InputStream propertiesStream = Caller.class.getResourceAsStream(
                        "/META-INF/resources/pb-passport-reader-caller.properties"
                )) {
                    properties.load(propertiesStream);
                }
                final String resourceName = properties.getProperty("caller-jar-name");
                try (InputStream sourceStream = Caller.class.getResourceAsStream(
                        "/META-INF/resources/" + resourceName
                ); OutputStream targetStream = new FileOutputStream(CALLER_JAR.toFile())) {
                    IOUtils.copy(sourceStream, targetStream);
                }
            }
        } catch (IOException e) {
            throw new CallerClientException("Не удалось скопировать jar файл во временную папку", e);
        }
    }
}
