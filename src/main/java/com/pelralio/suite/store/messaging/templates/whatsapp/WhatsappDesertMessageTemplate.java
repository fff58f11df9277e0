/*
 * Supplies the content of one template message in French. getTemplate packs the stored strings
 * into a WhatsAppTemplateModel, while the name and language code are fixed constants. The model
 * holds one TemplateData with a HEADER carrying structure_name and a BODY carrying seven named
 * text parameters, which WhatsAppTemplateParser.extractBodyParameters turns into header and body
 * parameter lists. Field values are read afresh each time getTemplate runs.
 */
package com.pelralio.suite.store.messaging.templates.whatsapp;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * Fields left unset on the builder stay null, and the parser's sanitizing turns each null into an
 * empty text value rather than failing.
 */
@Data
@Builder
public class WhatsappDesertMessageTemplate implements WhatsAppTemplateInter {
    private String customerName;
    private String hour;
    private String date;
    /**
     * Sent twice under the same name: once as the header's only parameter and again as the body's
     * structure_name parameter.
     */
    private String structureName;
    private String tacheLabel;
    private String desertReason;
    private String structureAddress;


    /**
     * Builds a new model on every call from the current field values, so changes made through the
     * setters before the call are reflected.
     */
    @Override
    public WhatsAppTemplateModel getTemplate() {
        // The parser reads only the children's TEXT format and parameterName and ignores the
        // header's own format. Body children run customer_name, date, structure_name, hour,
        // structure_address, desert_reason, tache_label, and the parser keeps that order in its
        // parameter list. None is named summary_text, so no value goes through
        // RapportVenteQuotidienTextLimit.fit.
        return WhatsAppTemplateModel.builder()
                .data(List.of(
                        WhatsAppTemplateModel.TemplateData.builder()
                                .components(List.of(
                                        WhatsAppTemplateModel.Component.builder()
                                                .type(TemplateComponentType.HEADER)
                                                .format(HeaderFormat.TEXT)
                                                .components(List.of(WhatsAppTemplateModel.Component.builder()
                                                                .format(HeaderFormat.TEXT)
                                                                .parameterName("structure_name")
                                                                .value(structureName)
                                                        .build()
                                                ))
                                                .build(),
                                        WhatsAppTemplateModel.Component.builder()
                                                .type(TemplateComponentType.BODY)
                                                .components(List.of(
                                                        WhatsAppTemplateModel.Component.builder()
                                                                .format(HeaderFormat.TEXT)
                                                                .parameterName("customer_name")
                                                                .value(customerName)
                                                                .build(),
                                                        WhatsAppTemplateModel.Component.builder()
                                                                .format(HeaderFormat.TEXT)
                                                                .parameterName("date")
                                                                .value(date)
                                                                .build(),
                                                        WhatsAppTemplateModel.Component.builder()
                                                                .format(HeaderFormat.TEXT)
                                                                .parameterName("structure_name")
                                                                .value(structureName)
                                                                .build(),
                                                        WhatsAppTemplateModel.Component.builder()
                                                                .format(HeaderFormat.TEXT)
                                                                .parameterName("hour")
                                                                .value(hour)
                                                                .build(),
                                                        WhatsAppTemplateModel.Component.builder()
                                                                .format(HeaderFormat.TEXT)
                                                                .parameterName("structure_address")
                                                                .value(structureAddress)
                                                                .build(),
                                                        WhatsAppTemplateModel.Component.builder()
                                                                .format(HeaderFormat.TEXT)
                                                                .parameterName("desert_reason")
                                                                .value(desertReason)
                                                                .build(),
                                                        WhatsAppTemplateModel.Component.builder()
                                                                .format(HeaderFormat.TEXT)
                                                                .parameterName("tache_label")
                                                                .value(tacheLabel)
                                                        .build()
                                                        ))
                                                .build()
                                ))
                                .build()
                ))
                .build();
    }

    /**
     * Constant regardless of field values. The parser reads the name from
     * WhatsAppTemplateRequest.templateName, so this value reaches the output only if it is copied
     * there.
     */
    @Override
    public String getTemplateName() {
        return "annulation_de_rendez_vous";
    }

    /**
     * Fixed ISO language code; like the name, it is sent only once copied into the request's
     * languageCode.
     */
    @Override
    public String getTemplateLanguageCode() {
        return "fr";
    }
}
