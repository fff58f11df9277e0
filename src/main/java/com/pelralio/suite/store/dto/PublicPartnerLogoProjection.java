/*
 * Read-only row view whose lowercase getter names differ from PublicPartnerLogoDto's components.
 */
package com.pelralio.suite.store.dto;

public interface PublicPartnerLogoProjection {
    String getId();

    String getCode();

    String getDisplayname();

    String getVille();

    String getPays();

    String getRawlogo();
}
