/*
 * Converts DOCX and XLSX bytes to PDF through LibreOffice processes managed by JODConverter. A
 * lazily created shared instance builds and starts the office manager once from MicroProfile
 * Config settings, and every later conversion reuses it. destroyInstance stops the manager and is
 * called both from a JVM shutdown hook and from LibreOfficeService. The constructor reads its
 * settings through CDI, so it must run where CDI is active.
 */
package ru.welvatec.service.wordtopdf.libre;

import jakarta.enterprise.inject.spi.CDI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.microprofile.config.Config;
import org.jodconverter.core.document.DefaultDocumentFormatRegistry;
import org.jodconverter.core.office.OfficeException;
import org.jodconverter.core.office.OfficeUtils;
import org.jodconverter.local.LocalConverter;
import org.jodconverter.local.office.LocalOfficeManager;

import ru.welvatec.service.wordtopdf.DocxToPdfConverter;
import ru.welvatec.service.wordtopdf.WordToPdfException;

public class LibreOfficeConverter implements DocxToPdfConverter {

  /**
   * Shared instance, read and written only under the class lock in getInstance and
   * destroyInstance; it is null before first use and after shutdown.
   */
  private static LibreOfficeConverter instance;

  private final LocalOfficeManager officeManager;

  static {
    // Registered once when the class loads, so the office processes are stopped when the JVM
    // exits.
    Runtime.getRuntime().addShutdownHook(new Thread(LibreOfficeConverter::destroyInstance));
  }

  public LibreOfficeConverter() {
    LocalOfficeManager.Builder officeManagerBuilder = LocalOfficeManager.builder();
    Config config = CDI.current().select(Config.class).get();
    // Each optional setting is applied only when non-blank; otherwise the builder keeps its own
    // default.
    String officeHomeSetting =
        config.getOptionalValue("word-to-pdf.libre.office-home", String.class).orElse(null);
    if (StringUtils.isNotBlank(officeHomeSetting)) {
      officeManagerBuilder.officeHome(officeHomeSetting);
    }
    String tempDirectorySettings =
        config.getOptionalValue("word-to-pdf.temp.directory", String.class).orElse(null);
    if (StringUtils.isNotBlank(tempDirectorySettings)) {
      officeManagerBuilder.workingDir(tempDirectorySettings);
    }
    String portNumbersSetting =
        config.getOptionalValue("word-to-pdf.libre.port-numbers", String.class).orElse(null);
    if (StringUtils.isNotBlank(portNumbersSetting)) {
      int[] portNumbers;
      try {
        // The regex drops whitespace around commas, so "2002 , 2003" gives ports 2002 and 2003.
        String[] parts = portNumbersSetting.split("\\s*,\\s*");
        portNumbers = new int[parts.length];
        for (int ind = 0; ind < parts.length; ind++) {
          portNumbers[ind] = Integer.parseInt(parts[ind]);
        }
      } catch (Exception e) {
        // Any parse failure is reported as a configuration error, for example an empty part from
        // "2002,,2003" or a non-numeric part.
        throw new WordToPdfException("Ошибка при разборе значения настройки " +
            "'word-to-pdf.libre.port-numbers'", e);
      }
      officeManagerBuilder.portNumbers(portNumbers);
    }
    officeManager = officeManagerBuilder.build();
    try {
      // Starting launches the office processes. If this throws, the constructor fails, instance
      // stays null in getInstance and the next call tries again.
      officeManager.start();
    } catch (OfficeException e) {
      throw new WordToPdfException("Ошибка при запуске процессов LibreOffice", e);
    }
  }

  /**
   * Synchronized so that concurrent first calls create only one office manager and one set of
   * processes.
   */
  public static synchronized LibreOfficeConverter getInstance() {
    if (instance == null) {
      instance = new LibreOfficeConverter();
    }
    return instance;
  }

  public static synchronized void destroyInstance() {
    if (instance != null) {
      // Stops the processes quietly so that shutdown does not throw. Clearing the field lets a
      // later getInstance start a fresh manager.
      OfficeUtils.stopQuietly(instance.officeManager);
      instance = null;
    }
  }

  @Override
  public byte[] convertDocxToPdf(byte[] data) {
    ByteArrayInputStream in = new ByteArrayInputStream(data);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      // A new LocalConverter is made per call over the shared manager, with the input format
      // stated explicitly as DOCX.
      LocalConverter.make(officeManager).
          convert(in).as(DefaultDocumentFormatRegistry.DOCX).
          to(out).as(DefaultDocumentFormatRegistry.PDF).
          execute();
    } catch (OfficeException e) {
      throw new WordToPdfException("Ошибка конвертации docx в pdf", e);
    }
    // The output bytes are read only after execute has completed.
    return out.toByteArray();
  }

  @Override
  public byte[] convertXlsxToPdf(byte[] data) {
    ByteArrayInputStream in = new ByteArrayInputStream(data);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      // Same flow as the DOCX path, with the input format stated as XLSX.
      LocalConverter.make(officeManager).
          convert(in).as(DefaultDocumentFormatRegistry.XLSX).
          to(out).as(DefaultDocumentFormatRegistry.PDF).
          execute();
    } catch (OfficeException e) {
      throw new WordToPdfException("Ошибка конвертации xlsx в pdf", e);
    }
    return out.toByteArray();
  }

}
