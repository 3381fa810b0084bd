/*
 * Converts DOCX and XLSX bytes to PDF with documents4j's LocalConverter. Each call builds a new
 * converter and shuts it down afterwards. Only the DOCX path applies the
 * word-to-pdf.temp.directory setting as the converter's base folder.
 */
package ru.welvatec.service.wordtopdf.microsoft;

import com.documents4j.api.DocumentType;
import com.documents4j.api.IConverter;
import com.documents4j.job.LocalConverter;

import jakarta.enterprise.inject.spi.CDI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.microprofile.config.Config;

import ru.welvatec.service.wordtopdf.DocxToPdfConverter;
import ru.welvatec.service.wordtopdf.WordToPdfException;

/**
 * Class wrapping documents4j
 */
public class MicrosoftOfficeConverter implements DocxToPdfConverter {

  @Override
  public byte[] convertDocxToPdf(byte[] data) {
    try (
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      Config config = CDI.current().select(Config.class).get();
      LocalConverter.Builder builder = LocalConverter.builder();
      String tempDirectorySettings =
          config.getOptionalValue("word-to-pdf.temp.directory", String.class).orElse(null);
      if (StringUtils.isNotBlank(tempDirectorySettings)) {
        File tempDir = new File(tempDirectorySettings);
        // The folder is used only when it already exists as a directory. Otherwise the setting is
        // ignored and the builder keeps its default.
        if (tempDir.isDirectory() && tempDir.exists()) {
          builder.baseFolder(tempDir);
        }
      }
      IConverter converter = builder.build();
      try {
        converter.convert(in).as(DocumentType.DOCX).to(out).as(DocumentType.PDF).execute();
      } finally {
        // Also when execute throws, so no converter process outlives a failed conversion.
        converter.shutDown();
      }
      return out.toByteArray();
    } catch (IOException e) {
      throw new WordToPdfException("Ошибка при конвертации Word в PDF через MicrosoftOffice", e);
    }
  }

  @Override
  public byte[] convertXlsxToPdf(byte[] data) {
    try (
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      // Built without a base folder, so the temp directory setting does not apply to spreadsheet
      // conversion.
      IConverter converter = LocalConverter.builder().build();
      try {
        converter.convert(in).as(DocumentType.XLSX).to(out).as(DocumentType.PDF).execute();
      } finally {
        // Runs even when execute throws, as in the DOCX path.
        converter.shutDown();
      }
      return out.toByteArray();
    } catch (IOException e) {
      throw new WordToPdfException("Ошибка при конвертации Word в PDF через MicrosoftOffice", e);
    }
  }
}
