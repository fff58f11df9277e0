/*
 * Spring Data JPA repository for EquipementDeclinaison variants. It lists variants by parent
 * equipment ordered by ordre, looks them up by id, finds them by barcode within a structure and
 * counts them per equipment. Every declared query ignores rows whose deleteAt is set.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.EquipementDeclinaison;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface EquipementDeclinaisonRepository extends JpaRepository<EquipementDeclinaison, String> {

    /**
     * Derived query: the variants of one equipment, sorted by ordre ascending.
     */
    List<EquipementDeclinaison> findByEquipementIdAndDeleteAtIsNullOrderByOrdreAsc(String equipementId);

    /**
     * Batch form that fetches the variants of many equipments in one query; the ordre sort spans
     * the whole result rather than each equipment, so rows of different equipments come
     * interleaved.
     */
    List<EquipementDeclinaison> findByEquipementIdInAndDeleteAtIsNullOrderByOrdreAsc(Collection<String> equipementIds);

    /**
     * Empty when the id is absent or the variant's deleteAt is set.
     */
    Optional<EquipementDeclinaison> findByIdAndDeleteAtIsNull(String id);

    /**
     * Déclinaisons actives d’une structure portant le même code-barres (insensible à la casse, espaces ignorés).
     */
    @Query("SELECT d FROM EquipementDeclinaison d\n" +
            "WHERE d.structureId = :structureId\n" +
            "  AND d.deleteAt IS NULL\n" +
            "  AND d.codeBar IS NOT NULL\n" +
            "  AND TRIM(d.codeBar) <> ''\n" +
            "  AND LOWER(TRIM(d.codeBar)) = LOWER(TRIM(:codeBar))\n")
    List<EquipementDeclinaison> findActiveByStructureAndCodeBar(
            @Param("structureId") String structureId,
            @Param("codeBar") String codeBar);

    /** Nombre de déclinaisons actives pour un équipement. */
    @Query("SELECT COUNT(d) FROM EquipementDeclinaison d\n" +
            "WHERE d.equipementId = :equipementId AND d.deleteAt IS NULL\n")
    long countActiveByEquipementId(@Param("equipementId") String equipementId);
}
