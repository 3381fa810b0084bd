/*
 * Contract for engines that turn DOCX or XLSX bytes into PDF bytes.
 */
package ru.welvatec.service.wordtopdf;

public interface DocxToPdfConverter {

  byte[] convertDocxToPdf(byte[] data);

  byte[] convertXlsxToPdf(byte[] data);

}
