/*
 * Manages third-party accounts within one structure: create, partial update, soft delete, lookup
 * and paged search. Create and update trim the text, run validate and then copy the linked
 * general-ledger account's number and label onto the record through appliquerCompteCollectif, in
 * that order. Deletion only sets deleteAt, and every query filters on deleteAt being null, so
 * deleted records vanish from lookups and duplicate checks. Two resolver methods return null
 * instead of throwing when given blank ids.
 */
package com.pelralio.suite.store.services.compta.impl;

import com.pelralio.suite.store.models.compta.ComptaComptePlan;
import com.pelralio.suite.store.models.compta.ComptaCompteTiers;
import com.pelralio.suite.store.models.enums.ComptaTypeTiers;
import com.pelralio.suite.store.repositories.compta.ComptaCompteTiersRepository;
import com.pelralio.suite.store.repositories.compta.ComptaEcritureRepository;
import com.pelralio.suite.store.repositories.compta.ComptaPlanComptableOhadaRepository;
import com.pelralio.suite.store.services.compta.ComptaCompteTiersService;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
@RequiredArgsConstructor
public class ComptaCompteTiersServiceImpl implements ComptaCompteTiersService {

    private final ComptaCompteTiersRepository tiersRepository;
    private final ComptaPlanComptableOhadaRepository planRepository;
    /**
     * Used only to block deletion of a third party that still appears in non-deleted entries.
     */
    private final ComptaEcritureRepository ecritureRepository;

    @Override
    @Transactional
    public ComptaCompteTiers create(String structureId, ComptaCompteTiers tiers) {
        // Trimming happens before validate so an account number made only of spaces becomes empty
        // and is rejected.
        requireStructureId(structureId);
        tiers.setStructureId(structureId);
        tiers.setNumeroCompte(trim(tiers.getNumeroCompte()));
        tiers.setIntitule(trim(tiers.getIntitule()));
        // Passing null as the excluded id makes the duplicate check cover every non-deleted record
        // of the structure.
        validate(structureId, tiers, null);
        // Runs after validate, which guarantees compteCollectifId is set; an id not found among
        // the structure's non-deleted plan accounts throws.
        appliquerCompteCollectif(structureId, tiers);
        // Any id sent by the caller is replaced by a fresh random UUID.
        tiers.setId(UUID.randomUUID().toString());
        tiers.setDeleteAt(null);
        // Accounts default to active when the caller leaves actif unset, but an explicit false is
        // kept.
        if (tiers.getActif() == null) {
            tiers.setActif(true);
        }
        ComptaCompteTiers saved = tiersRepository.save(tiers);
        log.info("[ComptaTiers] Compte tiers {} créé pour structure {}",
                saved.getNumeroCompte(), structureId);
        return saved;
    }

    @Override
    @Transactional
    public ComptaCompteTiers update(String structureId, String id, ComptaCompteTiers data) {
        requireStructureId(structureId);
        ComptaCompteTiers existing = getById(structureId, id);
        // Only non-null fields overwrite the stored record, so a field cannot be cleared to null
        // here; a blank number becomes empty after trimming and validate rejects it.
        if (data.getNumeroCompte() != null) existing.setNumeroCompte(trim(data.getNumeroCompte()));
        if (data.getTypeTiers() != null) existing.setTypeTiers(data.getTypeTiers());
        if (data.getCompteCollectifId() != null) existing.setCompteCollectifId(data.getCompteCollectifId());
        if (data.getIntitule() != null) existing.setIntitule(trim(data.getIntitule()));
        if (data.getTelephone() != null) existing.setTelephone(data.getTelephone().trim());
        if (data.getEmail() != null) existing.setEmail(data.getEmail().trim());
        if (data.getAdresse() != null) existing.setAdresse(data.getAdresse().trim());
        if (data.getVille() != null) existing.setVille(data.getVille().trim());
        if (data.getPays() != null) existing.setPays(data.getPays().trim());
        if (data.getActif() != null) existing.setActif(data.getActif());
        if (data.getApiObjetId() != null) existing.setApiObjetId(data.getApiObjetId());
        // Excluding the record's own id lets it keep its number without being flagged as a
        // duplicate.
        validate(structureId, existing, id);
        // Rerun even when the ledger account is unchanged, so the copied number and label follow
        // any change to that plan account.
        appliquerCompteCollectif(structureId, existing);
        ComptaCompteTiers saved = tiersRepository.save(existing);
        log.info("[ComptaTiers] Compte tiers {} mis à jour pour structure {}",
                saved.getNumeroCompte(), structureId);
        return saved;
    }

    @Override
    @Transactional
    public void delete(String structureId, String id) {
        requireStructureId(structureId);
        // A missing or already deleted record throws IllegalArgumentException here, so a second
        // delete fails.
        ComptaCompteTiers tiers = getById(structureId, id);
        // Only non-deleted entries count, so a third party whose entries were all soft-deleted can
        // be deleted.
        if (ecritureRepository.existsByStructureIdAndCompteTiersIdAndDeleteAtIsNull(structureId, id)) {
            throw new IllegalStateException("Le compte tiers " + tiers.getNumeroCompte()
                    + " est utilisé dans des écritures et ne peut pas être supprimé.");
        }
        tiers.setDeleteAt(OffsetDateTime.now());
        tiersRepository.save(tiers);
        log.info("[ComptaTiers] Compte tiers {} supprimé (soft) pour structure {}",
                tiers.getNumeroCompte(), structureId);
    }

    @Override
    @Transactional(readOnly = true)
    public ComptaCompteTiers getById(String structureId, String id) {
        requireStructureId(structureId);
        // Filtering on structureId keeps one structure from reading another's record by id.
        return tiersRepository.findByIdAndStructureIdAndDeleteAtIsNull(id, structureId)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Compte tiers introuvable [id=" + id + ", structure=" + structureId + "]"));
    }

    @Override
    @Transactional(readOnly = true)
    public Page<ComptaCompteTiers> search(String structureId, String search, ComptaTypeTiers typeTiers,
                                          String compteCollectifId, Pageable pageable) {
        requireStructureId(structureId);
        // Only the search text is trimmed; null filters are passed through as given.
        return tiersRepository.search(structureId, trim(search), typeTiers, compteCollectifId, pageable);
    }

    @Override
    @Transactional(readOnly = true)
    public ComptaCompteTiers resoudrePourEcriture(String structureId, String compteTiersId, String compteId) {
        // Entries without a third party are allowed, so a blank id yields null rather than an
        // error.
        if (compteTiersId == null || compteTiersId.isBlank()) {
            return null;
        }
        // Unlike getById, the structureId is not checked for blank first; a blank one is handed to
        // the repository as is.
        ComptaCompteTiers tiers = tiersRepository.findByIdAndStructureIdAndDeleteAtIsNull(compteTiersId, structureId)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Compte tiers introuvable [id=" + compteTiersId + "]"));
        String collectifId = tiers.getCompteCollectifId();
        // The ledger-account rule is enforced only when both the third party's ledger account and
        // the entry's account are set; for example ledger account A and entry account B throws,
        // while an entry with no account passes.
        if (collectifId != null && !collectifId.isBlank() && compteId != null && !compteId.isBlank()
                && !collectifId.equals(compteId)) {
            throw new IllegalArgumentException("Le compte tiers " + tiers.getNumeroCompte()
                    + " doit être imputé sur son compte collectif " + tiers.getCompteRattachement() + ".");
        }
        return tiers;
    }

    @Override
    @Transactional(readOnly = true)
    public ComptaCompteTiers resoudreParObjetMetier(String structureId, String entiteMetierId) {
        // Returns null for missing input or no match, leaving the caller to decide what to do.
        if (structureId == null || structureId.isBlank()
                || entiteMetierId == null || entiteMetierId.isBlank()) {
            return null;
        }
        // findFirst returns a single record even if several non-deleted ones share the business
        // entity id.
        return tiersRepository
                .findFirstByStructureIdAndEntiteMetierIdAndDeleteAtIsNull(structureId, entiteMetierId)
                .orElse(null);
    }

    private void validate(String structureId, ComptaCompteTiers tiers, String idExclu) {
        // Checks run in order, so the first missing field decides the error message.
        if (tiers.getNumeroCompte() == null || tiers.getNumeroCompte().isEmpty()) {
            throw new IllegalArgumentException("Le numéro du compte tiers est obligatoire");
        }
        if (tiers.getTypeTiers() == null) {
            throw new IllegalArgumentException("Le type du compte tiers est obligatoire");
        }
        if (tiers.getCompteCollectifId() == null || tiers.getCompteCollectifId().isBlank()) {
            throw new IllegalArgumentException("Le compte collectif est obligatoire");
        }
        // The duplicate test ignores case and deleted records, so "411a" clashes with "411A",
        // while a soft-deleted number can be reused.
        boolean doublon = idExclu == null
                ? tiersRepository.existsByStructureIdAndNumeroCompteIgnoreCaseAndDeleteAtIsNull(
                structureId, tiers.getNumeroCompte())
                : tiersRepository.existsByStructureIdAndNumeroCompteIgnoreCaseAndIdNotAndDeleteAtIsNull(
                structureId, tiers.getNumeroCompte(), idExclu);
        if (doublon) {
            throw new IllegalArgumentException(
                    "Le compte tiers " + tiers.getNumeroCompte() + " existe déjà");
        }
    }

    private void appliquerCompteCollectif(String structureId, ComptaCompteTiers tiers) {
        ComptaComptePlan collectif = planRepository
                .findByIdAndStructureIdAndDeleteAtIsNull(tiers.getCompteCollectifId(), structureId)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Compte collectif introuvable dans le plan comptable"));
        // Copies the ledger account's number and label onto the third party, and
        // resoudrePourEcriture quotes this number in its error.
        tiers.setCompteRattachement(collectif.getNumeroCompte());
        tiers.setIntituleCompteCollectif(collectif.getIntituleCompte());
    }

    private void requireStructureId(String structureId) {
        if (structureId == null || structureId.isBlank()) {
            throw new IllegalArgumentException("Le structureId est obligatoire");
        }
    }

    /**
     * Null-safe trim used for the fields whose null has meaning: update skips null fields, and
     * search passes null through.
     */
    private static String trim(String value) {
        return value == null ? null : value.trim();
    }
}
