/*
 * Integration tests for the loader-light verify-file endpoint. Each test writes a .cds file under
 * WORK, posts its path together with the WORK/loader output directory, and checks either the
 * report files that come back or the exact error message. The success case expects a summary and a
 * detail report, in that order; empty and missing input files each give HTTP 500 with a different
 * message.
 */
package ru.welvatec.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.welvatec.service.PbServicesServer.WORK;
import static ru.welvatec.service.PbServicesServer.element;
import static ru.welvatec.service.PbServicesServer.post;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class LoaderLightIT {

    /**
     * Sends the file to check as cds and the directory WORK/loader as path, which is where the
     * reports are expected to be written.
     */
    private static java.net.http.HttpResponse<String> verify(Path cds) throws Exception {
        return post("/services/loader-light/verify-file", "<LoaderLightVerifyFileRequest xmlns=\"http://welvatec.ru/service/loader-light\">"
                + "<cds>" + cds + "</cds><path>" + WORK.resolve("loader") + "</path></LoaderLightVerifyFileRequest>");
    }

    @Test
    void verifiedFileReturnsBothReports() throws Exception {
        // createDirectories is needed because this test may run before any other has created WORK.
        Path cds = Files.createDirectories(WORK).resolve("report.cds");
        Files.writeString(cds, "HEADER;2026\nROW;1;100\n");
        var response = verify(cds);
        assertEquals(200, response.statusCode(), response.body());
        // Collects the text of every reports element, with or without a namespace prefix, in
        // document order, so both the report paths and their order are asserted.
        var reports = Pattern.compile("<(?:\\w+:)?reports>([^<]*)<").matcher(response.body()).results()
                .map(match -> match.group(1)).toList();
        Path document = WORK.resolve("loader").resolve("report.cds");
        // Each report is named after the input file inside the output directory, with .sumrep.txt
        // or .detrep.txt appended.
        assertEquals(java.util.List.of(document + ".sumrep.txt", document + ".detrep.txt"), reports);
        assertTrue(Files.readString(Path.of(reports.get(0))).contains("lines: 2"));
        // The second line "ROW;1;100" is 9 characters, the count the detail report must give.
        assertTrue(Files.readString(Path.of(reports.get(1))).contains("line 2: 9 characters"));
    }

    @Test
    void emptyAndMissingFilesGiveTheErrorAnswer() throws Exception {
        Path empty = Files.createDirectories(WORK).resolve("empty.cds");
        Files.writeString(empty, "");
        var response = verify(empty);
        assertEquals(500, response.statusCode());
        assertEquals("LoaderLightException: Файл " + empty + " не прошел валидацию в Light Loader", element(response.body(), "message"));

        // A file that does not exist gives a different message from one that exists but is empty.
        response = verify(WORK.resolve("missing.cds"));
        assertEquals(500, response.statusCode());
        assertEquals("LoaderLightException: Не удалось загрузить файл " + WORK.resolve("missing.cds") + " в Light Loader", element(response.body(), "message"));
    }
}
