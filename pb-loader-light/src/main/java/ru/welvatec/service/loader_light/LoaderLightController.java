/*
 * REST endpoint, open only to the PbServiceUser role, that takes an XML request naming a CDS file
 * and a loader path. It passes both to LoaderLightService and returns the found report paths
 * wrapped in an XML response.
 */
package ru.welvatec.service.loader_light;

import jakarta.annotation.security.RolesAllowed;
import jakarta.enterprise.inject.spi.CDI;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

@Path("/loader-light")
@RolesAllowed({"PbServiceUser"})
public class LoaderLightController {

    // The field is looked up through CDI.current() when the controller is constructed, so a CDI
    // container must already be active then.
    private final LoaderLightService ejbService =
            CDI.current()
                    .select(LoaderLightService.class)
                    .get();

    @POST
    @Path("/verify-file")
    @Produces({MediaType.APPLICATION_XML})
    @Consumes({MediaType.APPLICATION_XML})
    public LoaderLightVerifyFileResponse verifyFile(LoaderLightVerifyFileRequest request) {
        String cdsFileName = request.getCds();
        String loaderPath = request.getPath();
        // LoaderLightException is unchecked, so an import or verification failure propagates out
        // of this method uncaught.
        var reports = ejbService.verifyFile(cdsFileName, loaderPath);
        return new LoaderLightVerifyFileResponse().withReports(reports);
    }

}
