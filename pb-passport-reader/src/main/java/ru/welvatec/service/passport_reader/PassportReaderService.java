/*
 * Runs passport recognition through CallerClient and Caller, passing a log mode and a customer
 * project id read from MicroProfile Config. Uploaded Base64 image content is first written to a
 * temporary file in CallerClient.CALLER_TEMP, and that file's path is handed on. The file is
 * deleted afterwards whether or not recognition succeeds.
 */
package ru.welvatec.service.passport_reader;

import jakarta.ejb.LocalBean;
import jakarta.ejb.Stateless;
import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.eclipse.microprofile.config.Config;

import ru.welvatec.passportreader.ImageType;

@LocalBean
@Stateless
public class PassportReaderService {

    @Inject
    private Config config;

    public String recognize(String documentTypeCode, String imageContentBase64, ImageType imageType) {

        Path imagePath = null;
        try {
            // Named with the prefix "pb" and the suffix "image"; I/O failures here or in the write
            // are rethrown as PassportReaderException.
            imagePath = Files.createTempFile(CallerClient.CALLER_TEMP, "pb", "image");
            // Malformed Base64 throws IllegalArgumentException, which is not caught here but still
            // reaches the cleanup below.
            byte[] imageData = Base64.getDecoder().decode(imageContentBase64);
            Files.write(imagePath, imageData);
            return new CallerClient().recognize(obtainLogMode(), obtainCustomerProjectId(), documentTypeCode, imagePath, imageType.getPassportReaderInternalIndex());
        } catch (IOException e) {
            throw new PassportReaderException("Ошибка при создании временного файла", e);
        } finally {
            if (imagePath != null && Files.exists(imagePath)) {
                // Deletion errors are swallowed so they cannot replace the result or the original
                // exception.
                try { Files.delete(imagePath); } catch (IOException _e) {}
            }
        }
    }

    public String scanAndRecognize(String documentTypeCode, ImageType imageType, String scannerCode, String scannerParams) {
        return new CallerClient().scanAndRecognize(obtainLogMode(), obtainCustomerProjectId(), documentTypeCode, scannerCode, scannerParams, imageType.getPassportReaderInternalIndex());
    }

    public List<String> getAvailableScanners() {
        return new Caller(CallerClient.CALLER_TEMP, obtainLogMode(), obtainCustomerProjectId()).getAvailableScanners();
    }

    private int obtainLogMode() {
        // Defaults to 0 when the property is absent.
        return config.getOptionalValue("passport-reader.log-mode", Integer.class).orElse(0);
    }

    private String obtainCustomerProjectId() {
        return config.getValue("passport-reader.customer-project-id", String.class);
    }
}
