/*
 * Supplies the French WhatsApp template "licence_key_2" with two named TEXT body parameters, a
 * recipient name and a licence. Lombok generates the builder and accessors. getTemplate copies the
 * current field values into a new model on each call.
 */
package com.pelralio.suite.store.messaging.templates.whatsapp;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class LicenceKeyWhatsAppTemplate implements WhatsAppTemplateInter{
	/**
	 * Sent as the body parameter "nom".
	 */
	private String nom;
	/**
	 * Sent as the body parameter "licence".
	 */
	private String licence;
	@Override
	public WhatsAppTemplateModel getTemplate() {
		// The body sub-components are listed in the order nom, then licence, each under the
		// parameter name the template expects.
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
									.parameterName("nom")
									.value(nom)
									.build(),
								WhatsAppTemplateModel.Component
									.builder()
									.format(HeaderFormat.TEXT)
									.parameterName("licence")
									.value(licence)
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
		return "licence_key_2";
	}

	@Override
	public String getTemplateLanguageCode() {
		return "fr";
	}
}
