/*
 * Lists the formats a template component can declare; the templates shown use TEXT and URL.
 */
package com.pelralio.suite.store.messaging.templates.whatsapp;

public enum HeaderFormat {
	TEXT,
	IMAGE,
	VIDEO,
	DOCUMENT,
	QUICK_REPLY,
	URL,
	CALL,
	COPY_CODE,
	LOCATION
}
