/*
 * Serves HTTP endpoints under /api/print that list the printers known to LocalPrintService and
 * send a PDF to one of them. The two POST handlers differ only by request content type: a raw
 * application/pdf body or a multipart "file" part. Both converge on doPrint, which resolves the
 * printer name, checks the bytes and delegates to the service. Errors come back as a ReponseError
 * body: IllegalArgumentException gives 400, any other exception gives 500, and a successful print
 * returns 200 with an empty body.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.LocalPrintService;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/print")
@CrossOrigin(origins = "*")
public class LocalPrintController {

    /**
     * Injected once through the constructor and shared by every handler.
     */
    private final LocalPrintService localPrintService;

    public LocalPrintController(LocalPrintService localPrintService) {
        this.localPrintService = localPrintService;
    }

    /** Liste les imprimantes installees sur cette machine. */
    @GetMapping("/printers")
    public ResponseEntity<?> listPrinters() {
        // Any exception from the service, checked or not, becomes a 500 carrying only the
        // exception message.
        try {
            return ResponseEntity.ok(localPrintService.listPrinters());
        } catch (Exception e) {
            return serverError(e.getMessage());
        }
    }

    /** Envoie un PDF brut ({@code application/pdf}) sur une imprimante locale. */
    @PostMapping(consumes = MediaType.APPLICATION_PDF_VALUE)
    public ResponseEntity<?> printPdfBinary(
            @RequestBody byte[] pdfBytes,
            @RequestParam(value = "printerName", required = false) String printerName,
            @RequestParam(value = "printerURL", required = false) String printerURL,
            @RequestParam(value = "name", required = false) String jobName) {
        // No try block is needed here because doPrint catches and maps its own exceptions.
        return doPrint(pdfBytes, printerName, printerURL, jobName);
    }

    /** Envoie un PDF en multipart ({@code file}) sur une imprimante locale. */
    @PostMapping(consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<?> printPdfMultipart(
            @RequestParam("file") MultipartFile file,
            @RequestParam(value = "printerName", required = false) String printerName,
            @RequestParam(value = "printerURL", required = false) String printerURL,
            @RequestParam(value = "name", required = false) String jobName) {
        // The outer try covers file.getBytes(), so an IOException while reading the upload ends up
        // as a 500.
        try {
            // An empty upload is rejected before its bytes are read, with the same message doPrint
            // would give.
            if (file == null || file.isEmpty()) {
                return badRequest("Le fichier PDF est requis");
            }
            return doPrint(file.getBytes(), printerName, printerURL, jobName);
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (Exception e) {
            return serverError(e.getMessage());
        }
    }

    private ResponseEntity<?> doPrint(byte[] pdfBytes, String printerName, String printerURL, String jobName) {
        try {
            // printerName wins when both are given; printerURL is only a fallback name, e.g.
            // printerName=" " and printerURL="Office" resolves to "Office".
            String resolvedName = firstNonBlank(printerName, printerURL);
            if (resolvedName == null) {
                return badRequest("printerName (ou printerURL) est requis");
            }
            // The printer is checked before the bytes, so a request missing both gets the printer
            // error.
            if (pdfBytes == null || pdfBytes.length == 0) {
                return badRequest("Le fichier PDF est requis");
            }
            // jobName is passed through unchanged and may be null.
            localPrintService.printPdf(resolvedName, pdfBytes, jobName);
            return ResponseEntity.ok().build();
        } catch (IllegalArgumentException e) {
            return badRequest(e.getMessage());
        } catch (Exception e) {
            return serverError(e.getMessage());
        }
    }

    /**
     * Returns the first argument that is neither null nor blank, trimmed; ("  ", " HP ") gives
     * "HP", and two null or blank values give null.
     */
    private static String firstNonBlank(String first, String second) {
        if (first != null && !first.isBlank()) {
            return first.trim();
        }
        if (second != null && !second.isBlank()) {
            return second.trim();
        }
        return null;
    }

    /**
     * Wraps the message in a ReponseError whose status matches the HTTP status.
     */
    private ResponseEntity<?> badRequest(String message) {
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(new ReponseError(HttpStatus.BAD_REQUEST, message));
    }

    private ResponseEntity<?> serverError(String message) {
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, message));
    }
}
