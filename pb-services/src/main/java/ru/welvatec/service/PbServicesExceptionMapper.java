package ru.welvatec.service;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Преобразует исключительную ситуацию в ответ на запрос.
 */
@Provider
public class PbServicesExceptionMapper implements ExceptionMapper<Exception> {

    private static final Logger logger = Logger.getLogger(PbServicesExceptionMapper.class.getName());

    /**
     * Handles every Exception that no more specific mapper claims: an HTTP status exception of the
     * framework (404, 400, 401, 403, ...) keeps its status and headers, any other answers 500.
     */
    @Override
    public Response toResponse(Exception exception) {
        // The full stack trace stays in the server log; the client receives only the message text.
        logger.log(Level.WARNING, "Ошибка при обработке запроса", exception);
        ServiceErrorResponse response = new ServiceErrorResponse()
                .withMessage(ExceptionUtils.getMessage(exception));
        return (exception instanceof WebApplicationException
                        ? Response.fromResponse(((WebApplicationException) exception).getResponse())
                        : Response.status(Response.Status.INTERNAL_SERVER_ERROR))
                .entity(response)
                .build();
    }

}
