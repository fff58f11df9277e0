/*
 * Builds a French-language WhatsApp template payload from five string fields set through a Lombok
 * builder. getTemplate nests the values into one TemplateData that holds a HEADER component and a
 * BODY component, and each of those carries named TEXT parameters. getTemplateName and
 * getTemplateLanguageCode return fixed strings that go with that payload. The model is rebuilt on
 * every call, so a field changed through a setter shows up in the next getTemplate result.
 */
package com.pelralio.suite.store.messaging.templates.whatsapp;

import java.util.List;

import com.pelralio.suite.store.messaging.templates.whatsapp.WhatsAppTemplateModel.Component;
import com.pelralio.suite.store.messaging.templates.whatsapp.WhatsAppTemplateModel.TemplateData;

import lombok.Builder;
import lombok.Data;

/**
 * Instances come from builder(). Any field not set on the builder stays null and is passed into
 * the payload as a null parameter value, with no check here.
 */
@Builder
@Data
public class WhatsAppRemindMessageTemplate implements WhatsAppTemplateInter{

    /**
     * Sent as the body parameter customer_name. The field name is spelled differently from the
     * parameter name, so search for both when renaming.
     */
    private String costumerName;
    /**
     * A plain string, sent as given. Any time formatting must happen before it is set.
     */
    private String hour;
    private String structureName;
    private String structureAdresse;
    private String tacheLabel;

    @Override
    public WhatsAppTemplateModel getTemplate() {
        // The header has one parameter, structure_name. The body has five, in this order:
        // customer_name, hour, structure_name, structure_adresse, tache_label. As a result,
        // structureName is sent twice. Only the outer HEADER and BODY components set a type; each
        // inner parameter sets only a TEXT format, a name and a value. The parameterName literals,
        // not the Java field names, decide what the payload carries.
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
                                                                .parameterName("hour")
                                                                .value(hour)
                                                                .build(),
                                                        Component.builder()
                                                                .format(HeaderFormat.TEXT)
                                                                .parameterName("structure_name")
                                                                .value(structureName)
                                                                .build(),
                                                        Component.builder()
                                                                .format(HeaderFormat.TEXT)
                                                                .parameterName("structure_adresse")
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
        // A fixed name returned for this payload, whatever the field values are.
        return "confirmation_de_rendez_vous";
    }
    @Override
    public String getTemplateLanguageCode() {
        // The language code is always "fr". The field values are not translated or checked against
        // it.
        return "fr";
    }

}
