package com.pelralio.suite.store.messaging.templates.whatsapp;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Paramètres d'un template WhatsApp : une liste de {@link TemplateData} dont les composants
 * (HEADER / BODY / BUTTONS) portent leurs paramètres comme composants enfants.
 * Lu par {@link WhatsAppTemplateParser}.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WhatsAppTemplateModel {

    private List<TemplateData> data;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TemplateData {
        private List<Component> components;
    }

    /** Composant de premier niveau (type) ou paramètre enfant (format, nom, valeur). */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Component {
        private TemplateComponentType type;
        private HeaderFormat format;
        private String parameterName;
        private String value;
        /**
         * Child parameters of a top-level component. Nothing here limits how deep they nest or
         * forbids a null list, so readers must allow for both.
         */
        private List<Component> components;
    }
}
