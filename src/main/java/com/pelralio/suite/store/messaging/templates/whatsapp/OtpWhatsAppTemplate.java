/*
 * Supplies the French WhatsApp template "otp_code", which carries one code in two places: the
 * message body and a button. Lombok generates the builder and accessors. Callers set code and then
 * read the model along with the fixed name and language.
 */
package com.pelralio.suite.store.messaging.templates.whatsapp;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class OtpWhatsAppTemplate implements WhatsAppTemplateInter{
	private String code;

	@Override
	public WhatsAppTemplateModel getTemplate() {
		// Unlike the other templates here, neither sub-component sets a parameterName. The same
		// code value fills a TEXT entry under BODY and a URL entry under a separate BUTTONS
		// component.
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
									.value(code)
									.build()
							))
							.build(),
						WhatsAppTemplateModel.Component
							.builder()
							.type(TemplateComponentType.BUTTONS)
							.components(List.of(
								WhatsAppTemplateModel.Component
									.builder()
									.format(HeaderFormat.URL)
									.value(code)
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
		return "otp_code";
	}

	@Override
	public String getTemplateLanguageCode() {
		return "fr";
	}
	
}
