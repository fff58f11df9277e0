/*
 * Persists a small update status (Java version, phase and message) as one JSON object in
 * update-state.json in the application directory. It is written with string formatting and read
 * back with a regular expression, without a JSON parser. read always returns all three keys and
 * falls back to defaults when the directory is null or the file is absent or unreadable.
 * writePhase rewrites the file while keeping the Java version already stored.
 */
package com.pelralio.suite.store.services.impl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * État de mise à jour persisté dans le répertoire de l'application.
 */
public final class InstalledUpdateState {

    public static final String FILE_NAME = "update-state.json";

    /**
     * Captures only the three named string fields, and a quoted value may contain backslash
     * escapes; updatedAt is written but never read back.
     */
    private static final Pattern FIELD = Pattern.compile(
            "\"(javaVersion|phase|message)\"\\s*:\\s*\"((?:\\\\.|[^\"])*)\"");

    private InstalledUpdateState() {
    }

    public static Path file(Path appDir) {
        return appDir.resolve(FILE_NAME);
    }

    public static Map<String, String> read(Path appDir) {
        Map<String, String> state = new LinkedHashMap<>();
        state.put("javaVersion", "");
        state.put("phase", "idle");
        state.put("message", "");
        if (appDir == null) {
            return state;
        }
        Path path = file(appDir);
        // A missing file yields the defaults: an empty version, phase idle and an empty message.
        if (!Files.isRegularFile(path)) {
            return state;
        }
        try {
            String json = Files.readString(path, StandardCharsets.UTF_8);
            Matcher matcher = FIELD.matcher(json);
            while (matcher.find()) {
                // A key that appears more than once keeps the value of its last occurrence.
                state.put(matcher.group(1), unescape(matcher.group(2)));
            }
        } catch (IOException ignored) {
            // état illisible — retour des valeurs neutres
        }
        return state;
    }

    public static String readJavaVersion(Path appDir) {
        return read(appDir).getOrDefault("javaVersion", "");
    }

    public static void write(Path appDir, String javaVersion, String phase, String message) throws IOException {
        if (appDir == null) {
            return;
        }
        Files.createDirectories(appDir);
        // updatedAt is the current offset time, and each write replaces the whole file.
        String json = """
                {"javaVersion":"%s","phase":"%s","message":"%s","updatedAt":"%s"}
                """.formatted(
                escape(javaVersion),
                escape(phase),
                escape(message),
                OffsetDateTime.now());
        // strip drops the trailing newline that the text block adds.
        Files.writeString(file(appDir), json.strip(), StandardCharsets.UTF_8);
    }

    /**
     * Write errors are swallowed, so a caller never sees a failure from this call.
     */
    public static void writePhase(Path appDir, String phase, String message) {
        try {
            write(appDir, readJavaVersion(appDir), phase, message);
        } catch (IOException ignored) {
            // best-effort
        }
    }

    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        // Backslashes are doubled before quotes are escaped, otherwise the backslash added to each
        // quote would be doubled as well; line breaks become spaces so the value stays on one
        // line.
        return value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\r", " ")
                .replace("\n", " ");
    }

    private static String unescape(String value) {
        return value.replace("\\\"", "\"").replace("\\\\", "\\");
    }
}
