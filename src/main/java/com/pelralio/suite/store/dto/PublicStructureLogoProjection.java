/*
 * Read-only structure row view; every getter returns an object type, including both Double
 * amounts, so each may yield null.
 */
package com.pelralio.suite.store.dto;

import java.time.OffsetDateTime;

public interface PublicStructureLogoProjection {
    String getId();

    String getName();

    String getVille();

    String getPays();

    String getCommercetype();

    String getRawlogo();

    String getLicensekey();

    Double getStructureca();

    Double getLicenseca();

    OffsetDateTime getCreateat();

    String getAbonnementid();
}
