/*
 * Serves two plain-text endpoints under /info. The version endpoint finds this class's own .class
 * file on disk, walks up to a META-INF or WEB-INF folder, and reads the version attribute from
 * MANIFEST.MF. The ping endpoint returns a fixed liveness string.
 */
package ru.welvatec.service;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.jar.Manifest;

/**
 * Общий контроллер для выполнения части операций для приложения.
 */
@Path("/info")
public class PbServicesController {

    /**
     * Получение версии приложения.
     */
    @GET
    @Path("/version")
    @Produces(MediaType.TEXT_PLAIN)
    public Response version() {
        try {
            Manifest manifest = null;
            // Turns the class name into its resource path, e.g.
            // ru.welvatec.service.PbServicesController becomes
            // ru/welvatec/service/PbServicesController.class; only the first match is used.
            Enumeration<URL> resources = getClass().getClassLoader().getResources(
                    getClass().getName().replaceAll("\\.", "/") + ".class");
            if (resources.hasMoreElements()) {
                URL classUrl = resources.nextElement();
                // A URI that cannot be turned into a file path throws and ends in the catch below.
                File classFile = Paths.get(classUrl.toURI()).toFile();
                String classPath = classFile.getAbsolutePath();
                File metaInfFolder = null;
                String webinfFolderName = "WEB-INF";
                String metaInfFolderName = "META-INF";
                // META-INF is checked before WEB-INF, and the path is cut after its first
                // occurrence, e.g. /app/META-INF/x/Y.class gives /app/META-INF.
                if (classPath.contains(metaInfFolderName)) {
                    metaInfFolder = new File(
                            classPath.substring(0, classPath.indexOf(metaInfFolderName) + metaInfFolderName.length()));
                } else if (classPath.contains(webinfFolderName)) {
                    File webInfFolder = new File(
                            classPath.substring(0, classPath.indexOf(webinfFolderName) + webinfFolderName.length()));
                    // For /srv/app/WEB-INF/classes/... this gives /srv/app/META-INF, the sibling
                    // of WEB-INF.
                    metaInfFolder = new File(webInfFolder.getParentFile(), metaInfFolderName);
                }
                if (metaInfFolder != null) {
                    File manifestFile = new File(metaInfFolder, "MANIFEST.MF");
                    if (manifestFile.exists()) {
                        try (InputStream inputStream = new FileInputStream(manifestFile)) {
                            manifest = new Manifest(inputStream);
                        }
                    }
                }
            }
            String version;
            // If no resource, folder or manifest file was found, this fixed text is still sent
            // with status 200.
            if (manifest == null) {
                version = "Failed to get application version";
            } else {
                // The value is null if the manifest lacks this attribute.
                version = manifest.getMainAttributes().getValue("pb-services-app-version");
            }
            return Response.ok(version).build();
        } catch (Exception ex) {
            // Any failure, including URI and I/O errors, becomes a 500 response whose body is the
            // exception message.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ex.getMessage()).build();
        }
    }

    /**
     * Метод, проверяющий функционирование приложения.
     */
    @GET
    @Path("/ping")
    @Produces(MediaType.TEXT_PLAIN)
    public Response ping() {
        return Response.ok("Application is running").build();
    }
}
