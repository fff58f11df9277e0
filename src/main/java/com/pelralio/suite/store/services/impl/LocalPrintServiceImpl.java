/*
 * Lists the print services the JVM can see and sends PDF bytes to one of them by name.
 * listPrinters turns each named service into a small ordered map and flags the system default.
 * printPdf validates its input, finds the printer through resolvePrinter, loads the bytes with
 * PDFBox and hands the document to a java.awt PrinterJob. Both paths query PrintServiceLookup
 * again on every call, so nothing about printers is cached between calls.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.services.LocalPrintService;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;
import org.springframework.stereotype.Service;

@Service
public class LocalPrintServiceImpl implements LocalPrintService {

    @Override
    public List<Map<String, Object>> listPrinters() {
        // A null flavor and null attributes ask for every available service, not only the ones
        // that support a particular format.
        PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
        PrintService defaultService = PrintServiceLookup.lookupDefaultPrintService();
        String defaultName = defaultService != null ? defaultService.getName() : null;

        List<Map<String, Object>> result = new ArrayList<>();
        if (services == null) {
            return result;
        }
        for (PrintService service : services) {
            String name = service.getName();
            // Services with a null or blank name are skipped, because the name is the only key
            // printPdf can later use to find a printer.
            if (name == null || name.isBlank()) {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("name", name);
            // The url key carries the same value as name, so either value resolves to the same
            // printer through resolvePrinter.
            row.put("url", name);
            row.put("selected", defaultName != null && defaultName.equals(name));
            result.add(row);
        }
        return result;
    }

    @Override
    public void printPdf(String printerName, byte[] pdfBytes, String jobName) {
        if (printerName == null || printerName.isBlank()) {
            throw new IllegalArgumentException("printerName est requis");
        }
        if (pdfBytes == null || pdfBytes.length == 0) {
            throw new IllegalArgumentException("Le fichier PDF est vide");
        }
        // Only the five-byte header is checked here. A file with a correct header but a broken
        // body passes this check and fails later in PDDocument.load, where it surfaces through the
        // generic IllegalStateException handler.
        if (!looksLikePdf(pdfBytes)) {
            throw new IllegalArgumentException("Le corps n'est pas un PDF valide (attendu: %PDF-…)");
        }

        // The name is trimmed before the lookup, but the error message below shows the untrimmed
        // input.
        PrintService printer = resolvePrinter(printerName.trim());
        if (printer == null) {
            throw new IllegalArgumentException("Imprimante introuvable: " + printerName);
        }

        String resolvedJobName = (jobName != null && !jobName.isBlank()) ? jobName : "Document";
        // try-with-resources closes the PDFBox document whether print returns or throws.
        // PrinterException is caught first so printer-side failures get their own message.
        // Anything else, including load errors, falls through to the second handler.
        try (PDDocument document = PDDocument.load(pdfBytes)) {
            PrinterJob job = PrinterJob.getPrinterJob();
            job.setPrintService(printer);
            job.setJobName(resolvedJobName);
            job.setPageable(new PDFPageable(document));
            job.print();
        } catch (PrinterException e) {
            throw new IllegalStateException("Échec impression sur " + printer.getName() + ": " + e.getMessage(), e);
        } catch (Exception e) {
            throw new IllegalStateException("Impossible de lire/imprimer le PDF: " + e.getMessage(), e);
        }
    }

    private static boolean looksLikePdf(byte[] bytes) {
        // For example, the bytes of "%PDF-1.7" pass. A four-byte array "%PDF" fails the length
        // test before any index is read.
        return bytes.length >= 5
                && bytes[0] == '%'
                && bytes[1] == 'P'
                && bytes[2] == 'D'
                && bytes[3] == 'F'
                && bytes[4] == '-';
    }

    private PrintService resolvePrinter(String printerName) {
        PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
        if (services == null || services.length == 0) {
            return null;
        }
        for (PrintService service : services) {
            if (printerName.equals(service.getName())) {
                return service;
            }
        }
        // When no name matches exactly and case-sensitively, the first service whose lowercased
        // name contains the lowercased request is used, so "office" reaches "Office Printer 2". If
        // several services match partially, the first one in the lookup array wins.
        String needle = printerName.toLowerCase(Locale.ROOT);
        for (PrintService service : services) {
            String name = service.getName();
            if (name != null && name.toLowerCase(Locale.ROOT).contains(needle)) {
                return service;
            }
        }
        return null;
    }
}
