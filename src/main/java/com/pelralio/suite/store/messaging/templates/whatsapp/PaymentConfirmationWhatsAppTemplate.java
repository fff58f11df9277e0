/*
 * Supplies the French WhatsApp template "confirmation_de_payment_abonnement" with two named TEXT
 * body parameters, the amount and the duration. Lombok generates the builder and accessors. Both
 * values are plain strings, so any currency or duration formatting happens before they are set.
 */
package com.pelralio.suite.store.messaging.templates.whatsapp;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class PaymentConfirmationWhatsAppTemplate implements WhatsAppTemplateInter {
	/**
	 * Passed unchanged as the body parameter "montant".
	 */
	private String montant;
	/**
	 * Passed unchanged as the body parameter "duree".
	 */
	private String duree;
	@Override
	public WhatsAppTemplateModel getTemplate() {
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
									.parameterName("montant")
									.value(montant)
									.build(),
								WhatsAppTemplateModel.Component
									.builder()
									.format(HeaderFormat.TEXT)
									.parameterName("duree")
									.value(duree)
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
		return "confirmation_de_payment_abonnement";
	}

	@Override
	public String getTemplateLanguageCode() {
		return "fr";
	}
}
