/*
 * Turns a WhatsAppTemplateRequest into nested maps for a template message: a name, a language code
 * and a list of header, body and button components, built from the first TemplateData of the
 * request's model. Text values pass through sanitizeTemplateTextParameter, and named ones go
 * through textParameter, which also sends summary_text through RapportVenteQuotidienTextLimit.fit.
 * Components come out in the model's order. Buttons are numbered by one counter shared by every
 * BUTTONS component in the request.
 */
package com.pelralio.suite.store.messaging.templates.whatsapp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WhatsAppTemplateParser {

    /**
     * Collapses each run of whitespace, including newlines and tabs, into one space and trims both
     * ends, so "  Hi\n\n there " becomes "Hi there". Null and empty both give "", which keeps text
     * values non-null for the Map.of calls below.
     */
    public static String sanitizeTemplateTextParameter(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        return value.replaceAll("\\s+", " ").trim();
    }

    /**
     * Only the name summary_text gets the extra RapportVenteQuotidienTextLimit.fit step, which
     * runs after sanitizing; any other name returns the sanitized value unchanged.
     */
    private static String textParameter(String parameterName, String value) {
        String sanitized = sanitizeTemplateTextParameter(value);
        if ("summary_text".equals(parameterName)) {
            return RapportVenteQuotidienTextLimit.fit(sanitized);
        }
        return sanitized;
    }

    public static Map<String, Object> extractBodyParameters(WhatsAppTemplateRequest request) {
        // getFirst throws if the model's data list is empty, and any later TemplateData entries
        // are ignored.
        WhatsAppTemplateModel.TemplateData templateData = request.getWhatsAppTemplate().getData().getFirst();

        List<Map<String, Object>> componentsResult = new ArrayList<>();
        Map<String, Object> templateMap = new HashMap<>();
        templateMap.put("name", request.getTemplateName());
        Map<String, Object> languageMap = new HashMap<>();
        languageMap.put("code", request.getLanguageCode());

        templateMap.put("language", languageMap);
        // Shared by all BUTTONS components, so two BUTTONS blocks of two children each get indices
        // "0" to "3" rather than restarting at "0".
        int buttonIndex=0;
        for (WhatsAppTemplateModel.Component component : templateData.getComponents()) {
            // Components with no type are dropped and produce no output.
            if (component.getType() == null) {
                continue;
            }

            if (component.getType() == TemplateComponentType.HEADER) {
                Map<String, Object> headerComponent = new HashMap<>();
                headerComponent.put("type", "header");

                List<Map<String, Object>> parameters = new ArrayList<>();

                for (WhatsAppTemplateModel.Component childComponent : component.getComponents()) {
                    // Only TEXT children become parameters and other formats are skipped. A header
                    // with no TEXT children still yields a header entry with an empty parameters
                    // list.
                    if (childComponent.getFormat() == HeaderFormat.TEXT) {
                        if (childComponent.getParameterName() !=null) {
                            parameters.add(Map.of("type", "text", "parameter_name", childComponent.getParameterName(),"text", textParameter(childComponent.getParameterName(), childComponent.getValue())));
                        }else {
                            parameters.add(Map.of("type", "text", "text", sanitizeTemplateTextParameter(childComponent.getValue())));
                        }
                    }
                }

                headerComponent.put("parameters", parameters);
                componentsResult.add(headerComponent);
            } else if (component.getType() == TemplateComponentType.BODY) {
                Map<String, Object> bodyComponent = new HashMap<>();
                bodyComponent.put("type", "body");

                List<Map<String, Object>> parameters = new ArrayList<>();

                for (WhatsAppTemplateModel.Component childComponent : component.getComponents()) {
                    // Same rule as the header: named TEXT children keep parameter_name and go
                    // through textParameter, unnamed ones are only sanitized, and the list follows
                    // the child order.
                    if (childComponent.getFormat() == HeaderFormat.TEXT) {
                        if (childComponent.getParameterName() !=null) {
                            parameters.add(Map.of("type", "text", "parameter_name", childComponent.getParameterName(),
                                    "text", textParameter(childComponent.getParameterName(), childComponent.getValue())));
                        }else {
                            parameters.add(Map.of("type", "text", "text", sanitizeTemplateTextParameter(childComponent.getValue())));
                        }
                    }
                }

                bodyComponent.put("parameters", parameters);
                componentsResult.add(bodyComponent);
            } else if (component.getType() == TemplateComponentType.BUTTONS) {
                for (WhatsAppTemplateModel.Component childComponent:component.getComponents()) {
                    Map<String, Object> buttonComponent = new HashMap<>();
                    buttonComponent.put("type", "button");
                    // The index is sent as a string and is taken before the format check. A child
                    // of an unrecognised format still uses up a number and yields a button holding
                    // only type and index.
                    buttonComponent.put("index", String.valueOf(buttonIndex));
                    buttonIndex++;
                    if (childComponent.getFormat() == HeaderFormat.COPY_CODE) {
                        buttonComponent.put("sub_type","copy_code");
                        List<Map<String, Object>> parameters = new ArrayList<>();
                        // Coupon codes and quick-reply payloads are passed unsanitized, and
                        // because Map.of rejects null values they must be non-null.
                        parameters.add(Map.of("type", "coupon_code","coupon_code", childComponent.getValue()));
                        buttonComponent.put("parameters", parameters);
                    }else if (childComponent.getFormat() == HeaderFormat.URL) {
                        buttonComponent.put("sub_type","url");
                        List<Map<String, Object>> parameters = new ArrayList<>();
                        parameters.add(Map.of("type", "text","text", sanitizeTemplateTextParameter(childComponent.getValue())));
                        buttonComponent.put("parameters", parameters);
                    }else if (childComponent.getFormat() == HeaderFormat.CALL) {
                        buttonComponent.put("sub_type","call");
                        List<Map<String, Object>> parameters = new ArrayList<>();
                        parameters.add(Map.of("type", "text","text", sanitizeTemplateTextParameter(childComponent.getValue())));
                        buttonComponent.put("parameters", parameters);
                    }else if (childComponent.getFormat() == HeaderFormat.QUICK_REPLY) {
                        buttonComponent.put("sub_type","quick_reply");
                        List<Map<String, Object>> parameters = new ArrayList<>();
                        parameters.add(Map.of("type", "payload","payload", childComponent.getValue()));
                        buttonComponent.put("parameters", parameters);
                    }
                    componentsResult.add(buttonComponent);
                }
            }
        }
        templateMap.put("components", componentsResult);
        return templateMap;
    }


}
