package com.pelralio.suite.store.services.storage;

/** A stored partner logo; {@code reference} is what the partner row keeps (db://local_partner_logo/…). */
public record StoredPartnerLogo(String reference, String fileId) {
}
