/*
 * Maps each business type to an ordered list of app keys, read back either as whole rows or as
 * keys only.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.BusinessTypeAppPreset;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Rows are identified by the composite BusinessTypeAppPreset.Pk rather than by a single string id.
 */
public interface BusinessTypeAppPresetRepository extends JpaRepository<BusinessTypeAppPreset, BusinessTypeAppPreset.Pk> {

    List<BusinessTypeAppPreset> findByBusinessTypeIdOrderBySortOrderAsc(String businessTypeId);

    /**
     * Returns only the appKey values, in the same sortOrder as the full-row lookup above.
     */
    @Query("select p.appKey from BusinessTypeAppPreset p where p.businessTypeId = :businessTypeId order by p.sortOrder asc")
    List<String> findAppKeysByBusinessTypeId(@Param("businessTypeId") String businessTypeId);

    void deleteByBusinessTypeId(String businessTypeId);

    boolean existsByBusinessTypeId(String businessTypeId);
}
