package stubs.com;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NamedNodeMap;

/**
 * Plain stand-in for the passport recognition engine, COM class
 * "ABBYY.PassportReaderSdk.RecognitionEngine" (a Windows SDK with its scanners). It "recognizes"
 * what it can measure of an image: its document type, width and height, and hands the image on in
 * the format asked for. Its scanners come from the environment variable PASSPORT_READER_SCANNERS,
 * "name=image file;name=image file", each scanner "scanning" its image file.
 */
public class RecognitionEngine {

    /** Image formats by the engine's index (see ru.welvatec.passportreader.ImageType). */
    private static final String[] IMAGE_FORMATS = {"bmp", "jpeg", "png", "tiff"};

    private final List<String[]> scanners = new ArrayList<>();
    private final Map<String, String> scanSettings = new LinkedHashMap<>();
    private Path appDataPath;
    private int logMode;
    private int currentScanSource;

    public RecognitionEngine() {
        String setting = System.getenv("PASSPORT_READER_SCANNERS");
        if (setting != null) {
            for (String scanner : setting.split(";")) {
                String[] nameAndFile = scanner.split("=", 2);
                if (nameAndFile.length == 2 && !nameAndFile[0].isBlank()) {
                    scanners.add(new String[]{nameAndFile[0].trim(), nameAndFile[1].trim()});
                }
            }
        }
    }

    public void Init(InitParams params) {
        if (params.getAppDataPath() == null || !new File(params.getAppDataPath()).isDirectory()) {
            throw new IllegalArgumentException("AppDataPath is not a folder: " + params.getAppDataPath());
        }
        if (params.getCustomerProjectId() == null || params.getCustomerProjectId().isBlank()) {
            throw new IllegalArgumentException("CustomerProjectId is not set");
        }
        appDataPath = Path.of(params.getAppDataPath());
    }

    public void setLogMode(int logMode) {
        this.logMode = logMode;
    }

    public int getScannersCount() {
        return scanners.size();
    }

    public String ScannerName(int index) {
        return scanners.get(index)[0];
    }

    public void setCurrentScanSource(int index) {
        if (index < 0 || index >= scanners.size()) {
            throw new IllegalArgumentException("No scanner " + index);
        }
        currentScanSource = index;
    }

    /** Takes the settings as the attributes of one element, e.g. {@code <settings dpi="300"/>}. */
    public void SetScanSettingsXml(String xml) throws Exception {
        NamedNodeMap attributes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(java.nio.charset.StandardCharsets.UTF_8)))
                .getDocumentElement().getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            scanSettings.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
    }

    /** The result, or null for an image that can't be read. */
    public Result Recognize(String imagePath, String documentType) throws IOException {
        BufferedImage image = ImageIO.read(new File(imagePath));
        return image == null ? null : new Result(documentType, image);
    }

    public Result ScanAndRecognize(String documentType) throws IOException {
        if (scanners.isEmpty()) {
            throw new IllegalStateException("No scanner available");
        }
        return Recognize(scanners.get(currentScanSource)[1], documentType);
    }

    public Names AllowedDocuments() {
        return new Names(Map.of("passport", "Passport"));
    }

    public Names DocumentFields(String documentType) {
        return new Names(Map.of("Width", "Image width, pixels", "Height", "Image height, pixels"));
    }

    /** A named list, read by index (Name) and by name (Value). */
    public static class Names {

        private final List<Map.Entry<String, String>> entries;

        Names(Map<String, String> entries) {
            this.entries = new ArrayList<>(entries.entrySet());
        }

        public int getCount() {
            return entries.size();
        }

        public String Name(int index) {
            return entries.get(index).getKey();
        }

        public String Value(String name) {
            return entries.stream().filter(e -> e.getKey().equals(name)).map(Map.Entry::getValue).findFirst().orElse(null);
        }
    }

    /** One recognized document. */
    public class Result {

        private final String documentType;
        private final BufferedImage image;

        Result(String documentType, BufferedImage image) {
            this.documentType = documentType;
            this.image = image;
        }

        /** saveType 0 puts the image in Base64 into the XML, 1 writes it into AppDataPath. */
        public String GetXml(int saveType, int imageType) throws IOException {
            String format = IMAGE_FORMATS[imageType];
            BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            rgb.getGraphics().drawImage(image, 0, 0, null);
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            ImageIO.write(rgb, format, encoded);
            StringBuilder xml = new StringBuilder("<document type=\"").append(documentType).append("\">")
                    .append("<field name=\"Width\">").append(image.getWidth()).append("</field>")
                    .append("<field name=\"Height\">").append(image.getHeight()).append("</field>");
            scanSettings.forEach((name, value) ->
                    xml.append("<scanSetting name=\"").append(name).append("\">").append(value).append("</scanSetting>"));
            if (saveType == 0) {
                xml.append("<image format=\"").append(format).append("\">")
                        .append(Base64.getEncoder().encodeToString(encoded.toByteArray())).append("</image>");
            } else {
                Path file = Files.createTempFile(appDataPath, "image", "." + format);
                Files.write(file, encoded.toByteArray());
                xml.append("<image format=\"").append(format).append("\" file=\"").append(file).append("\"/>");
            }
            return xml.append("</document>").toString();
        }
    }
}
