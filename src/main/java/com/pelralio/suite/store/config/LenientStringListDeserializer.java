package com.pelralio.suite.store.config;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lit une List&lt;String&gt; depuis un tableau JSON, mais aussi depuis une chaîne virgulée (format de
 * StringListConverter), un scalaire seul ou un objet (ses valeurs).
 */
public class LenientStringListDeserializer extends JsonDeserializer<List<String>> {

    private static final StringListConverter CONVERTER = new StringListConverter();

    @Override
    public List<String> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        JsonToken token = p.currentToken();
        // A JSON string is split like the database column, so "a, b" and "{a,b}" both give [a, b],
        // and "" gives an empty list.
        if (token == JsonToken.VALUE_STRING) {
            return CONVERTER.convertToEntityAttribute(p.getText());
        }
        // Any other token is read as one tree, which consumes the whole value.
        JsonNode node = p.readValueAsTree();
        List<String> out = new ArrayList<>();
        // JSON null gives an empty list, never null.
        if (node == null || node.isNull() || node.isMissingNode()) {
            return out;
        }
        if (node.isArray() || node.isObject()) {
            // Arrays keep their elements in order; an object contributes its field values.
            for (JsonNode element : node) {
                add(out, element);
            }
        } else {
            add(out, node);
        }
        return out;
    }

    /** Null and blank elements are dropped; nested arrays/objects are kept as their JSON text. */
    private static void add(List<String> out, JsonNode element) {
        if (element == null || element.isNull()) {
            return;
        }
        // Numbers and booleans become their text: 12 gives "12" and true gives "true".
        String text = element.isValueNode() ? element.asText() : element.toString();
        if (text != null && !text.isBlank()) {
            out.add(text.trim());
        }
    }
}
