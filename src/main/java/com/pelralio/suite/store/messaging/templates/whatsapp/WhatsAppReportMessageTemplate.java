/*
 * Builds a French-language WhatsApp template payload from six string fields set through a Lombok
 * builder. getTemplate packs them into one TemplateData with two components: a HEADER component
 * holding the structure name, and a BODY component holding six named TEXT parameters.
 * getTemplateName and getTemplateLanguageCode supply the fixed name and language code that go with
 * it. Every call creates a new model from the current field values, and nothing is cached between
 * calls.
 */
package com.pelralio.suite.store.messaging.templates.whatsapp;

import java.util.List;

import com.pelralio.suite.store.messaging.templates.whatsapp.WhatsAppTemplateModel.Component;
import com.pelralio.suite.store.messaging.templates.whatsapp.WhatsAppTemplateModel.TemplateData;

import lombok.Builder;
import lombok.Data;

/**
 * Created through builder(). Fields left unset stay null and reach the payload as null values
 * rather than causing an error here.
 */
@Builder
@Data
public class WhatsAppReportMessageTemplate implements WhatsAppTemplateInter {

    /**
     * Sent as customer_name. The field name is spelled differently from the parameter name.
     */
    private String costumerName;
    private String structureName;
    /**
     * newDate and newHour travel as two separate body parameters, new_date and new_hour. Both are
     * plain strings, so any date or time formatting must be done before building.
     */
    private String newDate;
    private String newHour;
    /**
     * Sent under the parameter name structure_address, spelled exactly as written in getTemplate.
     */
    private String structureAdresse;
    /**
     * Sent as tache_label, the last body parameter.
     */
    private String tacheLabel;



    @Override
    public WhatsAppTemplateModel getTemplate() {
        // The header's single parameter is structure_name. The body's six parameters follow this
        // order: customer_name, new_date, new_hour, structure_name, structure_address,
        // tache_label. So structureName appears in both components. Only the outer HEADER and BODY
        // components set a type; the inner parameter components set just a TEXT format, a
        // parameter name and a value. Changing a parameterName literal changes what the payload
        // sends, independent of the Java field names.
        return WhatsAppTemplateModel.builder()
                .data(
                        List.of(TemplateData.builder()
                                .components(
                                            List.of(
                                                    Component.builder()
                                                            .type(TemplateComponentType.HEADER)
                                                            .format(HeaderFormat.TEXT)
                                                            .components(
                                                                    List.of(
                                                                            Component.builder()
                                                                                    .format(HeaderFormat.TEXT)
                                                                                    .parameterName("structure_name")
                                                                                    .value(structureName)
                                                                                    .build()
                                                                    )
                                                            )
                                                            .build(),
                                                    Component.builder()
                                                            .type(TemplateComponentType.BODY)
                                                            .components(
                                                                    List.of(
                                                                            Component.builder()
                                                                                    .format(HeaderFormat.TEXT)
                                                                                    .parameterName("customer_name")
                                                                                    .value(costumerName)
                                                                                    .build(),
                                                                            Component.builder()
                                                                                    .format(HeaderFormat.TEXT)
                                                                                    .parameterName("new_date")
                                                                                    .value(newDate)
                                                                                    .build(),
                                                                            Component.builder()
                                                                                    .format(HeaderFormat.TEXT)
                                                                                    .parameterName("new_hour")
                                                                                    .value(newHour)
                                                                                    .build(),
                                                                            Component.builder()
                                                                                    .format(HeaderFormat.TEXT)
                                                                                    .parameterName("structure_name")
                                                                                    .value(structureName)
                                                                                    .build(),
                                                                            Component.builder()
                                                                                    .format(HeaderFormat.TEXT)
                                                                                    .parameterName("structure_address")
                                                                                    .value(structureAdresse)
                                                                                    .build(),
                                                                            Component.builder()
                                                                                    .format(HeaderFormat.TEXT)
                                                                                    .parameterName("tache_label")
                                                                                    .value(tacheLabel)
                                                                                    .build()
                                                            )
                                                    )
                                                    .build()
                                            )
                                ).build()
                        )
                ).build();
    }

    @Override
    public String getTemplateName() {
        // A fixed template name, returned regardless of field values.
        return "report_de_rendez_vous";
    }
    @Override
    public String getTemplateLanguageCode() {
        // The language code is always "fr", whatever the field contents.
        return "fr";
    }

}
