/*
 * Builds the WhatsApp payload for the expiry alert by turning the four builder fields into named
 * TEXT parameters. They sit under a single BODY component, inside one TemplateData entry of a
 * WhatsAppTemplateModel. getTemplateName and getTemplateLanguageCode supply the template
 * identifier and language that go with this payload.
 */
package com.pelralio.suite.store.messaging.templates.whatsapp;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * Alerte de peremption des produits. Le template {@code alerte_peremption} comporte quatre
 * slots nommes tous places dans le composant BODY : {@link #structureName},
 * {@link #alertType}, {@link #totalProducts} et {@link #topProducts}.
 */
@Data
@Builder
public class PeremptionWhatsAppTemplate implements WhatsAppTemplateInter {

    /**
     * None of these fields is checked, so any field left unset on the builder reaches its
     * parameter as a null value.
     */
    private String structureName;
    private String alertType;
    private String totalProducts;
    private String topProducts;

    @Override
    public WhatsAppTemplateModel getTemplate() {
        // The model nests one TemplateData, which holds one BODY component, which holds the four
        // parameters in the order structure_name, alert_type, total_products and top_products. The
        // parameterName strings, not the Java field names, link each value to its slot, so
        // renaming a field leaves the payload unchanged.
        return WhatsAppTemplateModel.builder()
                .data(List.of(WhatsAppTemplateModel.TemplateData.builder()
                        .components(List.of(
                                WhatsAppTemplateModel.Component.builder()
                                        .type(TemplateComponentType.BODY)
                                        .components(List.of(
                                                WhatsAppTemplateModel.Component.builder()
                                                        .format(HeaderFormat.TEXT)
                                                        .parameterName("structure_name")
                                                        .value(structureName)
                                                        .build(),
                                                WhatsAppTemplateModel.Component.builder()
                                                        .format(HeaderFormat.TEXT)
                                                        .parameterName("alert_type")
                                                        .value(alertType)
                                                        .build(),
                                                WhatsAppTemplateModel.Component.builder()
                                                        .format(HeaderFormat.TEXT)
                                                        .parameterName("total_products")
                                                        .value(totalProducts)
                                                        .build(),
                                                WhatsAppTemplateModel.Component.builder()
                                                        .format(HeaderFormat.TEXT)
                                                        .parameterName("top_products")
                                                        .value(topProducts)
                                                        .build()))
                                        .build()))
                        .build()))
                .build();
    }

    @Override
    public String getTemplateName() {
        // This name and the language returned below are paired with the parameter names above, so
        // the three must change together.
        return "alerte_peremption";
    }

    @Override
    public String getTemplateLanguageCode() {
        // Returns "fr" as the language code of the template version this payload fills.
        return "fr";
    }

}
