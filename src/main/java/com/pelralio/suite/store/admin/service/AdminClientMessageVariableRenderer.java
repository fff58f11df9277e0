/*
 * Fills {{key}} placeholders in message text with values taken from a recipient row. variables
 * builds the key-to-value map, render applies it, and previews show it.
 */
package com.pelralio.suite.store.admin.service;

import com.pelralio.suite.store.admin.dto.AdminClientMessageRecipientRow;

import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class AdminClientMessageVariableRenderer {

    /**
     * Two-digit day and month, four-digit year, separated by slashes.
     */
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    // Replaces each {{key}} placeholder with the recipient's value for that key.
    public String render(String input, AdminClientMessageRecipientRow recipient) {
        // Null input gives "". Blank input, or a null recipient, returns the text unchanged with
        // its placeholders left in place.
        if (input == null || input.isBlank() || recipient == null) return input == null ? "" : input;
        String out = input;
        // Each key is replaced literally, every occurrence. For example, "Bonjour {{firstName}}"
        // with firstName "Amina" becomes "Bonjour Amina". Placeholders not in the map are left as
        // written.
        for (Map.Entry<String, String> e : variables(recipient).entrySet()) {
            out = out.replace("{{" + e.getKey() + "}}", e.getValue());
        }
        return out;
    }

    /**
     * Null recipient fields map to "", so a placeholder for a missing value disappears instead of
     * printing "null".
     */
    public Map<String, String> variables(AdminClientMessageRecipientRow r) {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("firstName", safe(r.firstName()));
        map.put("lastName", safe(r.lastName()));
        map.put("fullName", safe(r.fullName()));
        map.put("email", safe(r.email()));
        map.put("phone", safe(r.phone()));
        map.put("structureName", safe(r.structureName()));
        map.put("structureVille", safe(r.structureVille()));
        map.put("structurePays", safe(r.structurePays()));
        map.put("subscriptionMode", safe(r.subscriptionMode()));
        map.put("licenceKey", safe(r.licenceKey()));
        // A null expiry date gives "".
        map.put("expireAt", r.expireAt() != null ? r.expireAt().format(DATE_FMT) : "");
        return map;
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }
}
