/*
 * Exposes passport reading over XML REST endpoints limited to the PbServiceUser role, handing each
 * call to the stateless service bean and wrapping its answer in a response object. Both
 * recognition endpoints Base64-encode the service's string result as UTF-8 before returning it.
 * The scanner list is passed through unchanged.
 */
package ru.welvatec.service.passport_reader;

import jakarta.annotation.security.RolesAllowed;
import jakarta.enterprise.inject.spi.CDI;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

@Path("/passport-reader")
@RolesAllowed({"PbServiceUser"})
public class PassportReaderController {

    // Looked up through CDI when the controller is constructed, so a container context must be
    // active at that moment.
    private final PassportReaderService ejbService = CDI.current().select(PassportReaderService.class).get();

    @POST
    @Path("/recognize")
    @Produces(MediaType.APPLICATION_XML)
    @Consumes(MediaType.APPLICATION_XML)
    public PassportReaderRecognizeResponse recognize(PassportReaderRecognizeRequest request) {
        String result = ejbService.recognize(request.getDocumentTypeCode(), request.getImageContent(), request.getImageType());
        // Encodes the UTF-8 bytes so any text survives the XML response; for example, a result of
        // "ok" becomes "b2s=".
        String encodedResult = new String(Base64.getEncoder().encode(result.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        return new PassportReaderRecognizeResponse().withResult(encodedResult);
    }

    @POST
    @Path("/scan-and-recognize")
    @Produces(MediaType.APPLICATION_XML)
    @Consumes(MediaType.APPLICATION_XML)
    public PassportReaderScanAndRecognizeResponse scanAndRecognize(PassportReaderScanAndRecognizeRequest request) {
        String result = ejbService.scanAndRecognize(request.getDocumentTypeCode(), request.getImageType(), request.getScannerCode(), request.getScannerParams());
        // Uses the same encoding as recognize, so clients decode the results of both endpoints the
        // same way.
        String encodedResult = new String(Base64.getEncoder().encode(result.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        return new PassportReaderScanAndRecognizeResponse().withResult(encodedResult);
    }

    @GET
    @Path("/available-scanners")
    @Produces(MediaType.APPLICATION_XML)
    public PassportReaderAvailableScannersResponse getAvailableScanners() {
        List<String> availableScanners = ejbService.getAvailableScanners();
        return new PassportReaderAvailableScannersResponse().withScanners(availableScanners);
    }
}
