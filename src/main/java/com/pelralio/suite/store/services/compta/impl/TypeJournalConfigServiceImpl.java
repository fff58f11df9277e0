/*
 * Manages journal configurations per structure: creating, updating, soft-deleting, listing and
 * validating them, plus seeding one default journal for each ComptaTypeJournal category. Most
 * entry points call requireStructureId first, and repository lookups pair structureId with
 * DeleteAtIsNull, so journals that are soft-deleted or belong to other structures stay out of
 * results. Codes pass through normaliserCode before validation or storage. Missing codes are built
 * by genererCodeUnique from a category default plus a numeric suffix. create and update share the
 * same format checks but use different uniqueness queries: the update variants exclude the
 * journal's own id.
 */
package com.pelralio.suite.store.services.compta.impl;

import com.pelralio.suite.store.models.compta.ComptaTypeJournal;
import com.pelralio.suite.store.models.compta.ComptaTypeJournalConfig;
import com.pelralio.suite.store.repositories.compta.TypeJournalConfigRepository;
import com.pelralio.suite.store.services.compta.TypeJournalConfigService;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implémentation du service de gestion des journaux comptables configurables.
 *
 * <p><strong>Règle clé</strong> : tous les appels sont scopés par {@code structureId}
 * pour garantir l'isolation multi-tenant.</p>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TypeJournalConfigServiceImpl implements TypeJournalConfigService {

    private final TypeJournalConfigRepository repository;

    // =========================================================================
    // Écriture
    // =========================================================================

    @Override
    @Transactional
    public ComptaTypeJournalConfig create(String structureId, ComptaTypeJournalConfig journal) {
        requireStructureId(structureId);

        // The structure from the argument overrides any structureId the incoming entity carries.
        journal.setStructureId(structureId);

        // Normalisation et génération du code unique
        journal.setCodeJournal(normaliserCode(journal.getCodeJournal()));
        // Null here means the code was absent or blank, so one is generated from the category's
        // default, or from OD's default when the category is null, and it is free at generation
        // time. A code the caller supplied is never renamed: if it is taken, validateJournal
        // rejects it.
        if (journal.getCodeJournal() == null) {
            journal.setCodeJournal(genererCodeUnique(structureId, codeDefautDe(journal.getCategorie()), null));
        }

        // Validation runs after normalisation, so an input of ' ca ' is checked and stored as
        // 'CA'.
        validateJournal(structureId, journal);

        // Journals are active by default unless the caller set actif explicitly.
        if (journal.getActif() == null) journal.setActif(true);
        // A blank account id is stored as null, so the journal has no linked account rather than
        // an empty one.
        if (journal.getComptePlanId() != null && journal.getComptePlanId().isBlank()) {
            journal.setComptePlanId(null);
        }
        // deleteAt is cleared so the new row is visible to the DeleteAtIsNull queries even if the
        // caller sent a deletion date.
        journal.setDeleteAt(null);

        ComptaTypeJournalConfig saved = repository.save(journal);
        log.info("[Journal] '{}' ({}) créé pour structure {}", saved.getNom(), saved.getCategorie(), structureId);
        return saved;
    }

    @Override
    @Transactional
    public ComptaTypeJournalConfig update(String structureId, String id, ComptaTypeJournalConfig data) {
        requireStructureId(structureId);
        // getById scopes by structure, so an id from another structure fails with
        // IllegalArgumentException before anything changes.
        ComptaTypeJournalConfig existing = getById(structureId, id);

        // Update is a partial merge: null fields in data keep the stored value, and a blank name
        // is ignored rather than rejected.
        if (data.getNom() != null && !data.getNom().isBlank()) {
            existing.setNom(data.getNom().trim());
        }

        // Code journal : normalisé, ou conservé si non fourni
        String nouveauCode = normaliserCode(data.getCodeJournal());
        // A null or blank code keeps the stored one; update never generates a code.
        if (nouveauCode != null) {
            existing.setCodeJournal(nouveauCode);
        }

        if (data.getCategorie() != null) {
            existing.setCategorie(data.getCategorie());
        }

        if (data.getActif() != null) {
            existing.setActif(data.getActif());
        }

        // Here a blank account id clears the link: '  ' trims to '' and stores null, while null
        // leaves the current link in place.
        if (data.getComptePlanId() != null) {
            String compte = data.getComptePlanId().trim();
            existing.setComptePlanId(compte.isEmpty() ? null : compte);
        }

        // Validation runs on the merged entity and excludes its own id, so keeping an unchanged
        // name or code does not count as a duplicate.
        validateJournalForUpdate(structureId, id, existing);

        ComptaTypeJournalConfig saved = repository.save(existing);
        log.info("[Journal] '{}' ({}) mis à jour pour structure {}", saved.getNom(), saved.getCategorie(), structureId);
        return saved;
    }

    @Override
    @Transactional
    public void delete(String structureId, String id) {
        requireStructureId(structureId);
        ComptaTypeJournalConfig journal = getById(structureId, id);
        // Soft delete: the row stays but vanishes from every DeleteAtIsNull query, and a second
        // delete fails in getById. Its name and code become reusable because the uniqueness checks
        // also skip deleted rows.
        journal.setDeleteAt(OffsetDateTime.now());
        repository.save(journal);
        log.info("[Journal] '{}' supprimé (soft) pour structure {}", journal.getNom(), structureId);
    }

    // =========================================================================
    // Lecture
    // =========================================================================

    @Override
    @Transactional(readOnly = true)
    public ComptaTypeJournalConfig getById(String structureId, String id) {
        requireStructureId(structureId);
        // Both id and structureId must match a row that is not deleted.
        return repository.findByIdAndStructureIdAndDeleteAtIsNull(id, structureId)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Journal introuvable [id=" + id + ", structure=" + structureId + "]"));
    }

    @Override
    @Transactional(readOnly = true)
    public Page<ComptaTypeJournalConfig> getAll(String structureId, String filter, Pageable pageable) {
        requireStructureId(structureId);
        // A blank filter becomes null and a non-blank one is trimmed before it reaches the
        // repository query.
        String f = (filter != null && !filter.isBlank()) ? filter.trim() : null;
        return repository.findByStructureIdAndFilter(structureId, f, pageable);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ComptaTypeJournalConfig> getAllList(String structureId) {
        requireStructureId(structureId);
        return repository.findByStructureIdAndDeleteAtIsNullOrderByNomAsc(structureId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ComptaTypeJournalConfig> findByCategorie(String structureId, ComptaTypeJournal categorie) {
        requireStructureId(structureId);
        // A null category is rejected here instead of being passed to the query.
        if (categorie == null) throw new IllegalArgumentException("La catégorie est requise");
        return repository.findByCategorieAndStructureIdAndDeleteAtIsNullOrderByNomAsc(categorie, structureId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ComptaTypeJournalConfig> findActifs(String structureId) {
        requireStructureId(structureId);
        return repository.findByStructureIdAndActifTrueAndDeleteAtIsNullOrderByNomAsc(structureId);
    }

    // =========================================================================
    // Validation
    // =========================================================================

    @Override
    public void validateJournal(String structureId, ComptaTypeJournalConfig journal) {
        // Checks run in a fixed order and the first failure throws: name present and at most 100
        // characters, category present, name free, code format, code free.
        assertNomValide(journal);
        assertCategorieValide(journal);

        // The name is trimmed before the case-insensitive lookup, so ' Ventes ' collides with an
        // existing 'ventes'.
        if (repository.existsByNomIgnoreCaseAndStructureIdAndDeleteAtIsNull(
                journal.getNom().trim(), structureId)) {
            throw new IllegalArgumentException(
                    "Un journal avec le nom '" + journal.getNom() + "' existe déjà dans cette structure");
        }

        assertCodeJournalValide(journal.getCodeJournal());
        // A null code skips both the format and the uniqueness check; create never gets here with
        // one because it generates a code first.
        if (journal.getCodeJournal() != null &&
                repository.existsByCodeJournalIgnoreCaseAndStructureIdAndDeleteAtIsNull(
                        journal.getCodeJournal(), structureId)) {
            throw new IllegalArgumentException(
                    "Un journal avec le code '" + journal.getCodeJournal() + "' existe déjà dans cette structure");
        }
    }

    @Override
    public void validateJournalForUpdate(String structureId, String id, ComptaTypeJournalConfig journal) {
        assertNomValide(journal);
        assertCategorieValide(journal);

        // Same checks as validateJournal, but both uniqueness queries leave out the journal
        // identified by id.
        if (repository.existsByNomIgnoreCaseAndStructureIdAndIdNotAndDeleteAtIsNull(
                journal.getNom().trim(), structureId, id)) {
            throw new IllegalArgumentException(
                    "Un autre journal avec le nom '" + journal.getNom() + "' existe déjà dans cette structure");
        }

        assertCodeJournalValide(journal.getCodeJournal());
        if (journal.getCodeJournal() != null &&
                repository.existsByCodeJournalIgnoreCaseAndStructureIdAndIdNotAndDeleteAtIsNull(
                        journal.getCodeJournal(), structureId, id)) {
            throw new IllegalArgumentException(
                    "Un autre journal avec le code '" + journal.getCodeJournal() + "' existe déjà dans cette structure");
        }
    }

    @Override
    public void assertExists(String structureId, String id) {
        requireStructureId(structureId);
        // Checks existence without loading the entity; journals that are deleted or belong to
        // other structures count as absent.
        if (!repository.existsByIdAndStructureIdAndDeleteAtIsNull(id, structureId)) {
            throw new IllegalArgumentException("Journal introuvable [id=" + id + "]");
        }
    }

    @Override
    @Transactional(readOnly = true)
    public ComptaTypeJournal getCategorieById(String structureId, String typeJournalConfigId) {
        // A missing config id returns null instead of an error, while a non-blank id that matches
        // nothing still throws through getById.
        if (typeJournalConfigId == null || typeJournalConfigId.isBlank()) return null;
        return getById(structureId, typeJournalConfigId).getCategorie();
    }

    // =========================================================================
    // Initialisation et helpers privés
    // =========================================================================

    /**
     * Crée les journaux standards (un par catégorie) pour une structure.
     * Si des journaux existent déjà pour une catégorie, ils sont conservés.
     *
     * @param structureId structure cible
     */
    @Override
    @Transactional
    public void initJournauxDefaut(String structureId) {
        requireStructureId(structureId);

        // Collects the categories already covered by any non-deleted journal, active or not;
        // journals without a category are ignored.
        Set<ComptaTypeJournal> existantes = repository
            .findByStructureIdAndDeleteAtIsNullOrderByNomAsc(structureId)
            .stream()
            .map(ComptaTypeJournalConfig::getCategorie)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());

        int crees = 0;
        // One journal is created per missing category, named after its label. Covered categories
        // are left alone, so a second run creates nothing.
        for (ComptaTypeJournal categorie : ComptaTypeJournal.values()) {
            if (!existantes.contains(categorie)) {
                ComptaTypeJournalConfig j = new ComptaTypeJournalConfig();
                j.setStructureId(structureId);
                j.setNom(categorie.getLabel());
                j.setCategorie(categorie);
                // The code starts from the category's default and gets a suffix if that code is
                // taken, e.g. CA1 when CA already exists.
                j.setCodeJournal(genererCodeUnique(structureId, categorie.getCodeDefaut(), null));
                j.setActif(true);
                repository.save(j);
                crees++;
            }
        }
        if (crees == 0) {
            log.info("[Journal] Déjà initialisés pour structure {}", structureId);
        } else {
            log.info("[Journal] {} journaux par défaut créés pour structure {}", crees, structureId);
        }
    }

    private void requireStructureId(String structureId) {
        if (structureId == null || structureId.isBlank()) {
            throw new IllegalArgumentException("Le structureId est obligatoire");
        }
    }

    private void assertNomValide(ComptaTypeJournalConfig journal) {
        // Length is measured after trimming, so surrounding spaces do not count toward the
        // 100-character limit.
        if (journal.getNom() == null || journal.getNom().isBlank()) {
            throw new IllegalArgumentException("Le nom du journal est obligatoire");
        }
        if (journal.getNom().trim().length() > 100) {
            throw new IllegalArgumentException("Le nom du journal ne peut pas dépasser 100 caractères");
        }
    }

    /** Borne stricte du code journal : 2 à 10 caractères, lettres/chiffres, sans espace ni accent. */
    private static final int CODE_JOURNAL_MAX = 10;
    /**
     * Only uppercase ASCII letters and digits match. Lowercase input passes because normaliserCode
     * upper-cases it first, while accented letters are still accented after upper-casing and are
     * rejected.
     */
    private static final Pattern CODE_JOURNAL_FORMAT = Pattern.compile("^[A-Z0-9]+$");

    /** Trim + uppercase, ou null si vide — le code journal doit toujours être stocké propre. */
    private String normaliserCode(String code) {
        if (code == null) return null;
        // Trimming and upper-casing make ' ca ' and 'CA' the same stored code; whitespace-only
        // input collapses to null, which callers treat as absent.
        String normalise = code.trim().toUpperCase();
        return normalise.isEmpty() ? null : normalise;
    }

    private void assertCodeJournalValide(String code) {
        // Examples: 'A' is below the minimum, 'JOURNALVENTE' has 12 characters and exceeds the
        // maximum, and 'BQ-1' fails the format.
        if (code == null) return; // Optionnel : généré si absent
        if (code.length() < 2) {
            throw new IllegalArgumentException("Le code journal doit comporter au moins 2 caractères");
        }
        if (code.length() > CODE_JOURNAL_MAX) {
            throw new IllegalArgumentException("Le code journal ne peut pas dépasser " + CODE_JOURNAL_MAX + " caractères");
        }
        if (!CODE_JOURNAL_FORMAT.matcher(code).matches()) {
            throw new IllegalArgumentException(
                    "Le code journal ne peut contenir que des lettres et des chiffres (sans espace ni accent)");
        }
    }

    /** Code par défaut proposé selon la catégorie (OD si aucune catégorie). */
    private String codeDefautDe(ComptaTypeJournal categorie) {
        return categorie != null ? categorie.getCodeDefaut() : ComptaTypeJournal.OD.getCodeDefaut();
    }

    /**
     * Produit un code journal <strong>unique</strong> dans la structure : la base normalisée,
     * ou une variante suffixée numériquement ("CA", "CA1", "CA2"…) si elle est déjà prise.
     *
     * @param idAExclure id du journal en cours de modification (null à la création)
     */
    private String genererCodeUnique(String structureId, String base, String idAExclure) {
        String candidat = normaliserCode(base);
        // A base that normalises to null falls back to OD's default code.
        if (candidat == null) candidat = ComptaTypeJournal.OD.getCodeDefaut();
        // Tries the base first, then suffixes 1 to 99, with one repository query per try: with CA
        // and CA1 taken, the loop returns CA2. Both callers here pass null for idAExclure, so the
        // query without id exclusion is used. If all 100 tries are taken, the method appends the
        // current milliseconds modulo 1000 without another lookup.
        for (int suffixe = 0; suffixe < 100; suffixe++) {
            String essai = (suffixe == 0) ? candidat : candidat + suffixe;
            boolean pris = (idAExclure == null)
                    ? repository.existsByCodeJournalIgnoreCaseAndStructureIdAndDeleteAtIsNull(essai, structureId)
                    : repository.existsByCodeJournalIgnoreCaseAndStructureIdAndIdNotAndDeleteAtIsNull(essai, structureId, idAExclure);
            if (!pris) return essai;
        }
        // Filet de sécurité si les 100 variantes sont prises
        return candidat + (System.currentTimeMillis() % 1000);
    }

    /** S'assure que la catégorie est non nulle — elle est obligatoire. */
    private void assertCategorieValide(ComptaTypeJournalConfig journal) {
        // A null category throws with the full list of accepted enum values in the message.
        if (journal.getCategorie() == null) {
            throw new IllegalArgumentException(
                    "La catégorie du journal est obligatoire. Valeurs acceptées : " +
                    Arrays.toString(ComptaTypeJournal.values()));
        }
    }
}
