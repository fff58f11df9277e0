/*
 * Spring Data JPA repository for TenantStorefrontSettings with String ids, offering derived
 * lookups by exact tenant slug, by case-insensitive slug (which can return several rows) and by
 * tenant id.
 */
package com.pelralio.suite.store.catalogue.service;

import com.pelralio.suite.store.catalogue.entity.TenantStorefrontSettings;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TenantStorefrontSettingsRepository extends JpaRepository<TenantStorefrontSettings, String> {
    Optional<TenantStorefrontSettings> findByTenantSlug(String tenantSlug);

    List<TenantStorefrontSettings> findByTenantSlugIgnoreCase(String tenantSlug);

    Optional<TenantStorefrontSettings> findByTenantId(String tenantId);
}
