/*
 * Builds the payload for the "confirmation" template. structureName fills the single HEADER
 * parameter. Six BODY parameters carry the customer name, date, hour, structure name again,
 * address and task label. The two parameter lists are built first, then nested as HEADER followed
 * by BODY inside one TemplateData.
 */
package com.pelralio.suite.store.messaging.templates.whatsapp;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class WhatsAppConfirmMessageTemplate implements WhatsAppTemplateInter{

    /**
     * Sent under the parameter name customer_name; the field's spelling does not reach the
     * payload.
     */
    private String costumerName;
    /**
     * Hour and date are sent exactly as given, so any formatting must happen before they are set.
     */
    private String hour;
    private String date;
    /**
     * Used twice, once in the HEADER and once in the BODY, so one value fills both slots.
     */
    private String structureName;
    private String structureAdresse;
    private String tacheLabel;


    @Override
    public WhatsAppTemplateModel getTemplate() {

        // The HEADER holds one parameter, structure_name.
        var headerComp = List.of(WhatsAppTemplateModel.Component.builder()
                .format(HeaderFormat.TEXT)
                .parameterName("structure_name")
                .value(structureName)
                .build());
        // BODY parameters are listed as customer_name, date, hour, structure_name,
        // structure_adresse, tache_label; date precedes hour here, unlike the field order.
        var bodyComp = List.of(WhatsAppTemplateModel.Component.builder()
                        .format(HeaderFormat.TEXT)
                        .parameterName("customer_name")
                        .value(costumerName)
                        .build(),

                WhatsAppTemplateModel.Component.builder()
                        .format(HeaderFormat.TEXT)
                        .parameterName("date")
                        .value(date)
                        .build(),

                WhatsAppTemplateModel.Component.builder()
                        .format(HeaderFormat.TEXT)
                        .parameterName("hour")
                        .value(hour)
                        .build(),
                WhatsAppTemplateModel.Component.builder()
                        .format(HeaderFormat.TEXT)
                        .parameterName("structure_name")
                        .value(structureName)
                        .build(),
                WhatsAppTemplateModel.Component.builder()
                        .format(HeaderFormat.TEXT)
                        .parameterName("structure_adresse")
                        .value(structureAdresse)
                        .build(),
                WhatsAppTemplateModel.Component.builder()
                        .format(HeaderFormat.TEXT)
                        .parameterName("tache_label")
                        .value(tacheLabel)
                        .build()
                );
        // Unlike the BODY component, the HEADER component sets its own format to TEXT in addition
        // to holding its parameter list.
        return  WhatsAppTemplateModel.builder()
                .data(List
                        .of(WhatsAppTemplateModel.TemplateData.builder()
                                .components(List.of(WhatsAppTemplateModel.Component.builder()
                                                .type(TemplateComponentType.HEADER)
                                                .format(HeaderFormat.TEXT)
                                        .components(headerComp)
                                        .build(),

                                        WhatsAppTemplateModel.Component.builder()
                                        .type(TemplateComponentType.BODY)
                                        .components(bodyComp)
                                        .build()))
                                .build()))
                .build();
    }

    @Override
    public String getTemplateName() {
        // Template identifier matched with the parameter names above.
        return "confirmation";
    }

    @Override
    public String getTemplateLanguageCode() {
        // Returns "fr" as the language code.
        return "fr";
    }
}
