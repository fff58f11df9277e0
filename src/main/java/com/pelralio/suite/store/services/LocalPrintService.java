/*
 * Contract for listing printers as maps and printing PDF bytes on a named printer.
 */
package com.pelralio.suite.store.services;

import java.util.List;
import java.util.Map;

public interface LocalPrintService {

    List<Map<String, Object>> listPrinters();

    void printPdf(String printerName, byte[] pdfData, String fileName);
}
