/*
 * Exposes three XML endpoints under /word-to-pdf, open only to the PbServiceUser role. Each
 * endpoint takes document bytes from the request, passes them to WordToPdfService and wraps the
 * returned PDF bytes in a WordToPdfConvertFileResponse with status 200. Any exception from the
 * service becomes a 500 response whose body is just the exception message.
 */
package ru.welvatec.service.wordtopdf;

import jakarta.annotation.security.RolesAllowed;
import jakarta.enterprise.inject.spi.CDI;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import ru.welvatec.service.pb_word_to_pdf.WordToPdfConvertFileRequest;
import ru.welvatec.service.pb_word_to_pdf.WordToPdfConvertFileResponse;

@Path("/word-to-pdf")
@RolesAllowed("PbServiceUser")
public class WordToPdfController {

  /**
   * Looked up through CDI when the controller instance is constructed, so a CDI container must
   * already be active at that point.
   */
  private final WordToPdfService ejbService = CDI.current().select(WordToPdfService.class).get();

  @POST
  @Path("/convert")
  @Produces({MediaType.APPLICATION_XML})
  @Consumes({MediaType.APPLICATION_XML})
  public Response convertToPdf(WordToPdfConvertFileRequest request) {
    // This generic endpoint reads the docx field and takes the same DOCX path as /convert-docx.
    byte[] data = request.getDocx();
    try {
      byte[] convertedData = ejbService.convertToPdf(data);
      return Response
          .status(Status.OK)
          .entity(new WordToPdfConvertFileResponse().withPdf(convertedData))
          .build();
    } catch (Exception e) {
      String responseBody = e.getMessage();
      // Only the message text is returned; the exception type and stack trace are not sent to the
      // caller.
      return Response
          .status(Status.INTERNAL_SERVER_ERROR)
          .entity(responseBody)
          .build();
    }
  }

  @POST
  @Path("/convert-docx")
  @Produces({MediaType.APPLICATION_XML})
  @Consumes({MediaType.APPLICATION_XML})
  public Response convertDocxToPdf(WordToPdfConvertFileRequest request) {
    byte[] data = request.getDocx();
    try {
      byte[] convertedData = ejbService.convertDocxtoPdf(data);
      return Response
          .status(Status.OK)
          .entity(new WordToPdfConvertFileResponse().withPdf(convertedData))
          .build();
    } catch (Exception e) {
      String responseBody = e.getMessage();
      return Response
          .status(Status.INTERNAL_SERVER_ERROR)
          .entity(responseBody)
          .build();
    }
  }

  @POST
  @Path("/convert-xlsx")
  @Produces({MediaType.APPLICATION_XML})
  @Consumes({MediaType.APPLICATION_XML})
  public Response convertXlsxToPdf(WordToPdfConvertFileRequest request) {
    // Reads the xlsx field of the shared request type, not docx, so callers of this endpoint must
    // fill that field.
    byte[] data = request.getXlsx();
    try {
      byte[] convertedData = ejbService.convertXlsxtoPdf(data);
      return Response
          .status(Status.OK)
          .entity(new WordToPdfConvertFileResponse().withPdf(convertedData))
          .build();
    } catch (Exception e) {
      String responseBody = e.getMessage();
      return Response
          .status(Status.INTERNAL_SERVER_ERROR)
          .entity(responseBody)
          .build();
    }
  }

}
