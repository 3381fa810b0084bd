/*
 * Stateless bean that picks a conversion engine from the word-to-pdf.engine setting on every call
 * and hands the bytes to it. The Microsoft Office engine gets a fresh converter each time. The
 * LibreOffice engine reuses one shared instance backed by running office processes.
 */
package ru.welvatec.service.wordtopdf;

import jakarta.ejb.LocalBean;
import jakarta.ejb.Stateless;
import jakarta.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.microprofile.config.Config;

import ru.welvatec.service.wordtopdf.libre.LibreOfficeConverter;
import ru.welvatec.service.wordtopdf.microsoft.MicrosoftOfficeConverter;

@Stateless
@LocalBean
public class WordToPdfService {

  @Inject
  private Config config;

  public byte[] convertToPdf(byte[] data) {
    DocxToPdfConverter converter = obtainConverter();
    return converter.convertDocxToPdf(data);
  }

  public byte[] convertDocxtoPdf(byte[] data) {
    DocxToPdfConverter converter = obtainConverter();
    return converter.convertDocxToPdf(data);
  }

  public byte[] convertXlsxtoPdf(byte[] data) {
    DocxToPdfConverter converter = obtainConverter();
    return converter.convertXlsxToPdf(data);
  }

  private DocxToPdfConverter obtainConverter() {
    String engine = config.getValue("word-to-pdf.engine", String.class);
    // A blank value or microsoft-office selects documents4j, and libre-office selects the shared
    // LibreOffice converter. Any other value, for example "libreoffice", fails with
    // WordToPdfException before any conversion starts.
    if (StringUtils.isBlank(engine) || "microsoft-office".equals(engine)) {
      return new MicrosoftOfficeConverter();
    } else if ("libre-office".equals(engine)) {
      return LibreOfficeConverter.getInstance();
    } else {
      throw new WordToPdfException("Некорректное значение '" + engine + "' настройки 'word-to-pdf.engine'");
    }
  }

}
