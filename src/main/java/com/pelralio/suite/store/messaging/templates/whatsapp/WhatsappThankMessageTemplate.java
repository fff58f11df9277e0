/*
 * Describes a French-language WhatsApp thank-you message template as a data model. The builder
 * fills the customer and structure names, and getTemplate turns them into one template data entry
 * with a header component and a body component, each holding named text parameters. The name and
 * language code are returned by separate methods, so a sender needs all three calls to identify
 * the template and fill it.
 */
package com.pelralio.suite.store.messaging.templates.whatsapp;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class WhatsappThankMessageTemplate implements WhatsAppTemplateInter{

    /**
     * Fields stay null when the builder does not set them, and getTemplate copies them unchanged
     * into parameter values.
     */
    private String customerName;
    private String structureName;
    private String structureAddress;

    @Override
    public WhatsAppTemplateModel getTemplate() {
        // List.of builds immutable lists, so callers cannot add components to the returned model.
        // The header carries only structure_name while the body carries customer_name and
        // structure_name, so the structure name is sent twice.
        return WhatsAppTemplateModel.builder()
                .data(
                        List.of(WhatsAppTemplateModel.TemplateData.builder()
                                .components(List.of(
                                        WhatsAppTemplateModel.Component.builder()
                                                .type(TemplateComponentType.HEADER)
                                                .format(HeaderFormat.TEXT)
                                                .components(List.of(
                                                        WhatsAppTemplateModel.Component.builder()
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
                                                                .parameterName("structure_name")
                                                                .value(structureName)
                                                                .build()
                                                ))
                                                .build()
                                ))
                                .build())
                )
                .build();
    }

    /**
     * Fixed template name, returned alongside the "fr" code below; together they identify which
     * template the parameters built above fill.
     */
    @Override
    public String getTemplateName() {
        return "message_de_remerciement";
    }

    @Override
    public String getTemplateLanguageCode() {
        return "fr";
    }
}
