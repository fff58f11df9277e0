package com.pelralio.suite.store.admin.service;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;

import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

/**
 * Exports of the admin lists as CSV files (UTF-8 with BOM, ";" separator, so Excel in French opens
 * them directly). Only CSV is produced, whatever format is asked.
 */
@Service
public class AdminExportService {

    /**
     * Minute precision only: seconds and fractions are dropped from exported timestamps.
     */
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ISO_LOCAL_DATE;
    /**
     * Filename stamp in server local time, to the minute, so two exports of one list in the same
     * minute get the same name.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmm");

    /**
     * The format argument is ignored. Null rows give a header-only file, and null headers give an
     * empty first line.
     */
    public ResponseEntity<byte[]> download(String baseName, String format, List<String> headers, List<List<String>> rows) {
        // The BOM comes first so Excel reads the bytes as UTF-8 rather than the local code page.
        StringBuilder csv = new StringBuilder("\uFEFF");
        appendLine(csv, headers);
        if (rows != null) {
            for (List<String> row : rows) {
                appendLine(csv, row);
            }
        }
        // A null or blank base name becomes "export", e.g. orders → orders-yyyyMMdd-HHmm.csv.
        String fileName = (baseName == null || baseName.isBlank() ? "export" : baseName)
                + "-" + LocalDateTime.now().format(STAMP) + ".csv";
        return ResponseEntity.ok()
                .contentType(new MediaType("text", "csv", StandardCharsets.UTF_8))
                .header(HttpHeaders.CONTENT_DISPOSITION,
                        ContentDisposition.attachment().filename(fileName).build().toString())
                .body(csv.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Text of a cell: "" for null. */
    public static String str(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /** Date cell in the server's zone: "yyyy-MM-dd HH:mm", or "yyyy-MM-dd" for a plain date. */
    public static String fmt(Object value) {
        if (value == null) {
            return "";
        }
        // Instant-based values are converted to the JVM default zone; LocalDateTime and LocalDate
        // are printed as stored, with no conversion.
        ZoneId zone = ZoneId.systemDefault();
        if (value instanceof OffsetDateTime o) {
            return o.atZoneSameInstant(zone).format(DATE_TIME);
        }
        if (value instanceof ZonedDateTime z) {
            return z.withZoneSameInstant(zone).format(DATE_TIME);
        }
        if (value instanceof Instant i) {
            return i.atZone(zone).format(DATE_TIME);
        }
        if (value instanceof LocalDateTime l) {
            return l.format(DATE_TIME);
        }
        if (value instanceof LocalDate d) {
            return d.format(DATE);
        }
        if (value instanceof Date d) {
            return d.toInstant().atZone(zone).format(DATE_TIME);
        }
        // Any other type falls back to its toString.
        return String.valueOf(value);
    }

    private static void appendLine(StringBuilder out, List<String> cells) {
        if (cells != null) {
            for (int i = 0; i < cells.size(); i++) {
                if (i > 0) {
                    out.append(';');
                }
                out.append(escape(cells.get(i)));
            }
        }
        // CRLF ends every row, the last one included.
        out.append("\r\n");
    }

    /**
     * Cells holding the separator, quotes or line breaks are quoted; a leading =, +, - or @ is
     * prefixed with a quote so a spreadsheet does not run it as a formula.
     */
    private static String escape(String cell) {
        String v = cell == null ? "" : cell;
        // Plain numbers such as -12 or -3,5 stay unprefixed so they remain numeric; "+5" does not
        // match the pattern and becomes "'+5".
        if (!v.isEmpty() && "=+-@".indexOf(v.charAt(0)) >= 0 && !v.matches("-?\\d+([.,]\\d+)?")) {
            v = "'" + v;
        }
        // Quoting runs after the prefix, so the added ' sits inside the quotes; inner quotes are
        // doubled, e.g. a"b → "a""b".
        if (v.indexOf(';') >= 0 || v.indexOf('"') >= 0 || v.indexOf('\n') >= 0 || v.indexOf('\r') >= 0) {
            return "\"" + v.replace("\"", "\"\"") + "\"";
        }
        return v;
    }
}
