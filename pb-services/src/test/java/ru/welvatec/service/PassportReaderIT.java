/*
 * Integration tests for the passport-reader endpoints: recognising a posted image, scanning and
 * recognising through a named scanner, and listing scanners. Images are blank PNGs of chosen
 * sizes, so the only recognised content checked is width and height. The result element holds
 * base64 XML, which decodedResult unpacks after requiring HTTP 200. The scan test writes desk.png
 * and second.png under WORK and expects the Second scanner to return the 20 by 10 image, plus the
 * scanner settings it was given.
 */
package ru.welvatec.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.welvatec.service.PbServicesServer.WORK;
import static ru.welvatec.service.PbServicesServer.b64;
import static ru.welvatec.service.PbServicesServer.element;
import static ru.welvatec.service.PbServicesServer.get;
import static ru.welvatec.service.PbServicesServer.post;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class PassportReaderIT {

    private static final String NS = " xmlns=\"http://welvatec.ru/service/passport-reader\"";

    /**
     * A blank RGB image of the given size encoded as PNG, so the measured width and height are
     * known exactly.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * The result element holds base64 of UTF-8 XML, which this decodes. A non-200 answer fails
     * here, with the body shown.
     */
    private static String decodedResult(java.net.http.HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        return new String(Base64.getDecoder().decode(element(response.body(), "result")), StandardCharsets.UTF_8);
    }

    /**
     * The bytes are PNG while imageType says JPEG. The image format in the result follows the
     * requested type, not the bytes.
     */
    private static java.net.http.HttpResponse<String> recognize(byte[] image) throws Exception {
        return post("/services/passport-reader/recognize", "<PassportReaderRecognizeRequest" + NS + "><documentTypeCode>passport</documentTypeCode>"
                + "<imageContent>" + b64(image) + "</imageContent><imageType>JPEG</imageType></PassportReaderRecognizeRequest>");
    }

    private static java.net.http.HttpResponse<String> scan(String scanner) throws Exception {
        return post("/services/passport-reader/scan-and-recognize", "<PassportReaderScanAndRecognizeRequest" + NS + ">"
                + "<documentTypeCode>passport</documentTypeCode><imageType>PNG</imageType><scannerCode>" + scanner
                + "</scannerCode><scannerParams>dpi=300;color=gray</scannerParams></PassportReaderScanAndRecognizeRequest>");
    }

    @Test
    void recognizeMeasuresTheImage() throws Exception {
        String xml = decodedResult(recognize(png(40, 30)));
        assertTrue(xml.startsWith("<document type=\"passport\">"), xml);
        assertTrue(xml.contains("<field name=\"Width\">40</field><field name=\"Height\">30</field>"), xml);
        assertTrue(xml.contains("<image format=\"jpeg\" file=\""), xml);
    }

    @Test
    void unreadableImageIsUnsuitable() throws Exception {
        var response = recognize("not an image".getBytes(StandardCharsets.UTF_8));
        assertEquals(500, response.statusCode());
        // Bytes that cannot be read as an image give HTTP 500 with "Unsuitable image" in the
        // message.
        assertTrue(element(response.body(), "message").contains("Unsuitable image"), response.body());
    }

    @Test
    void scanAndRecognizeFromANamedScanner() throws Exception {
        // Both PNGs are written before scanning: desk.png is 12 by 8 and second.png is 20 by 10,
        // so a width of 20 shows the Second scanner's image was used.
        Files.createDirectories(WORK);
        Files.write(WORK.resolve("desk.png"), png(12, 8));
        Files.write(WORK.resolve("second.png"), png(20, 10));
        String xml = decodedResult(scan("Second"));
        assertTrue(xml.contains("<field name=\"Width\">20</field>"), xml);
        // Each key=value pair of scannerParams, separated by semicolons, must come back as its own
        // scanSetting element.
        assertTrue(xml.contains("<scanSetting name=\"dpi\">300</scanSetting>"), xml);
        assertTrue(xml.contains("<scanSetting name=\"color\">gray</scanSetting>"), xml);
        // (?s) lets .* span lines, keeping only the base64 text inside the png image element. That
        // text is decoded to check the returned image is the 20-pixel-wide one.
        String image = xml.replaceAll("(?s).*<image format=\"png\">([^<]*)</image>.*", "$1");
        assertEquals(20, ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(image))).getWidth());

        // An unknown scanner name gives HTTP 500 with "Scanner not available".
        var response = scan("Nowhere");
        assertEquals(500, response.statusCode());
        assertTrue(element(response.body(), "message").contains("Scanner not available"), response.body());
    }

    @Test
    void availableScannersListsTheConfiguredNames() throws Exception {
        var response = get("/services/passport-reader/available-scanners");
        assertEquals(200, response.statusCode(), response.body());
        // The optional (\w+:)? prefix accepts the scanner names whether or not the elements carry
        // a namespace prefix. The order Desk Scanner, then Second, is part of the check.
        assertTrue(response.body().matches(".*<(\\w+:)?scanners>Desk Scanner</(\\w+:)?scanners><(\\w+:)?scanners>Second</.*"), response.body());
    }
}
