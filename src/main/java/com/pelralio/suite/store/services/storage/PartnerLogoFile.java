package com.pelralio.suite.store.services.storage;

/** Bytes of a stored partner logo, ready to be served. */
public record PartnerLogoFile(byte[] bytes, String contentType, long lastModifiedEpochMilli) {
}
