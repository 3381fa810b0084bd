package ru.welvatec.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.welvatec.service.PbServicesServer.get;
import static ru.welvatec.service.PbServicesServer.post;

import org.junit.jupiter.api.Test;

class ServiceIT {

    @Test
    void pingAnswersWithoutCredentials() throws Exception {
        var response = get("/services/info/ping", null);
        assertEquals(200, response.statusCode());
        assertEquals("Application is running", response.body());
    }

    @Test
    void versionComesFromTheManifest() throws Exception {
        assertEquals(System.getProperty("pb.version"), get("/services/info/version", null).body());
    }

    @Test
    void guardedServiceRefusesMissingAndWrongCredentials() throws Exception {
        String path = "/services/word-to-pdf/convert-docx";
        String xml = "<WordToPdfConvertFileRequest xmlns=\"http://welvatec.ru/service/pb-word-to-pdf\"/>";
        assertEquals(401, post(path, xml, null).statusCode());
        assertEquals(401, post(path, xml, "wrong").statusCode());
        assertNotEquals(401, post(path, xml).statusCode());
    }

    @Test
    void frameworkErrorsKeepTheirStatus() throws Exception {
        assertEquals(404, get("/services/no-such-service").statusCode());
        var response = post("/services/crypto-pro/sign", "<PbCryptoSignRequest xmlns=\"http://welvatec.ru/service/crypto-pro\"><data>");
        assertEquals(400, response.statusCode());
        assertTrue(response.body().contains("ServiceErrorResponse"), response.body());
    }
}
