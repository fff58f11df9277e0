/*
 * Supplies the French WhatsApp template "rapport_vente_quotidien", whose body has one named
 * parameter holding the whole summary text. Lombok generates the accessors and the builder.
 * Callers set summaryText, then read the model, name and language code.
 */
package com.pelralio.suite.store.messaging.templates.whatsapp;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class DailyFinancialSummaryWhatsAppTemplate implements WhatsAppTemplateInter {
	private String summaryText;

	@Override
	public WhatsAppTemplateModel getTemplate() {
		// The model nests one TemplateData holding a BODY component, whose single TEXT
		// sub-component carries the parameter "summary_text".
		return WhatsAppTemplateModel
			.builder()
			.data(List.of(
				WhatsAppTemplateModel.TemplateData
					.builder()
					.components(List.of(
						WhatsAppTemplateModel.Component
							.builder()
							.type(TemplateComponentType.BODY)
							.components(List.of(
								WhatsAppTemplateModel.Component
									.builder()
									.format(HeaderFormat.TEXT)
									.parameterName("summary_text")
									.value(summaryText)
									.build()
							))
							.build()
					))
					.build()
			))
			.build();
	}

	@Override
	public String getTemplateName() {
		return "rapport_vente_quotidien";
	}

	@Override
	public String getTemplateLanguageCode() {
		return "fr";
	}
}
