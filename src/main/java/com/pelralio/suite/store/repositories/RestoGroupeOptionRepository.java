/*
 * Looks up option groups within a structureId and apiObjetId pair, among rows without deleteAt: by
 * id, by case-insensitive name, all sorted by name, or a batch of ids.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.RestoGroupeOption;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface RestoGroupeOptionRepository extends JpaRepository<RestoGroupeOption, String> {

    Optional<RestoGroupeOption> findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
            String id, String structureId, String apiObjetId);

    /**
     * The name match ignores case, so Sauces and SAUCES find the same group. If several active
     * groups share the name, the derived Optional query fails rather than picking one.
     */
    Optional<RestoGroupeOption> findByNomIgnoreCaseAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
            String nom, String structureId, String apiObjetId);

    List<RestoGroupeOption> findAllByStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByNomAsc(
            String structureId, String apiObjetId);

    /**
     * Groupes d'options actifs parmi les identifiants donnés, filtrés par
     * {@code structureId} et {@code apiObjetId}.
     */
    List<RestoGroupeOption> findByIdInAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
            List<String> ids, String structureId, String apiObjetId);
}
