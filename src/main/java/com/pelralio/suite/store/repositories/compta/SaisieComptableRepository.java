/*
 * Reads accounting entries for a structure, skipping soft-deleted ones. It supports a paged,
 * filtered listing within one exercise and lookups by id. It can also find an entry by its origin
 * key, which is how callers tell whether a source such as a sale has already been posted.
 */
package com.pelralio.suite.store.repositories.compta;

import com.pelralio.suite.store.models.compta.SaisieComptable;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface SaisieComptableRepository extends JpaRepository<SaisieComptable, String> {

    /**
     * Scoped to the structure, so an id belonging to another structure returns empty.
     */
    Optional<SaisieComptable> findByIdAndStructureIdAndDeleteAtIsNull(String id, String structureId);

    /**
     * The exercise is always required. A null date bound leaves that side open, and both bounds
     * are inclusive. A null or empty filter disables the text match; otherwise it matches
     * reference or numeroDossier anywhere, ignoring case. An entry whose reference is null can
     * still match through its numeroDossier.
     */
    @Query("""
            SELECT s FROM SaisieComptable s
            WHERE s.structureId = :structureId
              AND s.exerciceId = :exerciceId
              AND s.deleteAt IS NULL
              AND (:dateDebut IS NULL OR s.dateOperation >= :dateDebut)
              AND (:dateFin IS NULL OR s.dateOperation <= :dateFin)
              AND (:filter IS NULL OR :filter = ''
                   OR LOWER(s.reference) LIKE LOWER(CONCAT('%', :filter, '%'))
                   OR LOWER(s.numeroDossier) LIKE LOWER(CONCAT('%', :filter, '%')))
            """)
    Page<SaisieComptable> findWithFilters(
            @Param("structureId") String structureId,
            @Param("exerciceId") String exerciceId,
            @Param("dateDebut") OffsetDateTime dateDebut,
            @Param("dateFin") OffsetDateTime dateFin,
            @Param("filter") String filter,
            Pageable pageable);

    boolean existsByIdAndStructureIdAndDeleteAtIsNull(String id, String structureId);

    /**
     * The origin key links an entry to the record that produced it. If several live entries share
     * a key, the query has no ordering, so which one comes back is not fixed.
     */
    Optional<SaisieComptable> findFirstByStructureIdAndOrigineCleAndDeleteAtIsNull(
            String structureId, String origineCle);

    /**
     * Vrai si le dossier a déjà une écriture comptable non supprimée sans origine,
     * ou d'origine {@code FACTURE_VENTE:} ou {@code ECART_VENTE:}.
     */
    @Query("""
            SELECT COUNT(s) > 0 FROM SaisieComptable s
            WHERE s.structureId = :structureId
              AND s.numeroDossier = :numeroDossier
              AND s.deleteAt IS NULL
              AND (s.origineCle IS NULL
                   OR s.origineCle LIKE 'FACTURE_VENTE:%'
                   OR s.origineCle LIKE 'ECART_VENTE:%')
            """)
    boolean existsVenteComptabilisee(@Param("structureId") String structureId,
                                     @Param("numeroDossier") String numeroDossier);
}
