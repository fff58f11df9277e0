/*
 * Manages CustomPrise records tied to an Equipement: create, update, hard and soft delete, lookups
 * by id or by one or many equipement ids, and an existence check. saveOrUpdateCustomPrise takes a
 * whole Equipement rather than a CustomPrise.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.CustomPrise;
import com.pelralio.suite.store.models.Equipement;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface CustomPriseService {

    CustomPrise createCustomPrise(final CustomPrise customPrise);

    CustomPrise updateCustomPrise(final CustomPrise customPrise);

    void deleteCustomPrise(final String id);

    void softDeleteCustomPrise(final String id);

    Optional<CustomPrise> getCustomPriseById(final String id);

    Page<CustomPrise> findAllCustomPrisesByEquipement(final String equipementId, final Pageable pageable);

    List<CustomPrise> getAllCustomPrisesByEquipementId(final String equipementId);

    List<CustomPrise> getAllCustomPrisesByEquipementIds(final List<String> equipementIds);

    /**
     * Takes a quantity and an equipement id and returns a boxed Double, whose type allows null.
     */
    Double returCustomPrisesByQte(final Double qte, final String equipementId);

    boolean existsById(final String id);

    void saveOrUpdateCustomPrise(final Equipement equipement);
}
