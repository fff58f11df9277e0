/*
 * Manages accounting entries as a header (SaisieComptable) plus its lines (ComptaEcriture). Every
 * query is scoped by structureId, and deletion is soft: records get a deleteAt timestamp and are
 * not removed. Lines are added only as BROUILLON, take their exercice and defaults from the
 * header, and go through third-party account resolution before a local check. validerSaisie is the
 * entry point for validation: it loads the live lines, does nothing when every line is already
 * VALIDE, and otherwise calls the validation service and then the posting service, in that order.
 * Once any line is VALIDE, the header can no longer gain lines or be deleted.
 */
package com.pelralio.suite.store.services.compta.impl;

import com.pelralio.suite.store.models.compta.ComptaCompteTiers;
import com.pelralio.suite.store.models.compta.ComptaEcriture;
import com.pelralio.suite.store.models.compta.SaisieComptable;
import com.pelralio.suite.store.repositories.compta.ComptaEcritureRepository;
import com.pelralio.suite.store.repositories.compta.SaisieComptableRepository;
import com.pelralio.suite.store.services.compta.ComptaCompteTiersService;
import com.pelralio.suite.store.services.compta.ComptaEcriturePostingService;
import com.pelralio.suite.store.services.compta.ComptaEcritureService;
import com.pelralio.suite.store.services.compta.ComptaEcritureValidationService;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implémentation de {@link ComptaEcritureService}.
 *
 * <p>
 * Orchestre le cycle de vie des saisies comptables :
 * création → ajout de lignes en BROUILLON → validation → poste.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ComptaEcritureServiceImpl implements ComptaEcritureService {

	private final ComptaEcritureRepository ecritureRepository;
	private final SaisieComptableRepository saisieRepository;
	private final ComptaEcritureValidationService validationService;
	/**
	 * Decides whether an existing line may be edited (assertModifiable) and performs the posting
	 * step once a saisie has passed validation.
	 */
	private final ComptaEcriturePostingService postingService;
	/**
	 * Resolves the third-party account attached to a line; see appliquerCompteTiers.
	 */
	private final ComptaCompteTiersService compteTiersService;

	// ════════════════════════════════════════════════════════════
	// CRUD SAISIE (en-tête)
	// ════════════════════════════════════════════════════════════

	@Override
	@Transactional
	public SaisieComptable createSaisie(String structureId, String exerciceId, OffsetDateTime dateOperation,
			String reference, String numeroDossier) {
		requireStructureId(structureId);
		requireNonBlank(exerciceId, "L'exerciceId est obligatoire");

		SaisieComptable saisie = new SaisieComptable();
		saisie.setStructureId(structureId);
		saisie.setExerciceId(exerciceId);
		// A missing operation date defaults to the current time; null reference and dossier number
		// are stored as empty strings, and other values are trimmed.
		saisie.setDateOperation(dateOperation != null ? dateOperation : OffsetDateTime.now());
		saisie.setReference(reference != null ? reference.trim() : "");
		saisie.setNumeroDossier(numeroDossier != null ? numeroDossier.trim() : "");

		SaisieComptable saved = saisieRepository.save(saisie);
		log.info("[Ecriture] Saisie {} créée pour structure {}", saved.getId(), structureId);
		return saved;
	}

	@Override
	@Transactional(readOnly = true)
	public SaisieComptable getSaisieById(String structureId, String id) {
		requireStructureId(structureId);
		// A header that is soft-deleted or belongs to another structure counts as not found, so
		// every method that goes through here rejects a saisie from another structure.
		return saisieRepository.findByIdAndStructureIdAndDeleteAtIsNull(id, structureId)
				.orElseThrow(() -> new IllegalArgumentException("Saisie introuvable [id=" + id + "]"));
	}

	@Override
	@Transactional
	public void deleteSaisie(String structureId, String id) {
		requireStructureId(structureId);
		SaisieComptable saisie = getSaisieById(structureId, id);

		List<ComptaEcriture> lignes =
				ecritureRepository.findBySaisieIdAndStructureIdAndDeleteAtIsNullOrderByCreateAtAsc(id, structureId);

		// One VALIDE line is enough to block deletion, even if the other lines are still
		// BROUILLON.
		boolean hasValide = lignes.stream().anyMatch(e -> "VALIDE".equals(e.getStatut()));
		if (hasValide) {
			throw new IllegalStateException(
					"Impossible de supprimer une saisie contenant des écritures validées. Utilisez la contre-passation.");
		}

		OffsetDateTime now = OffsetDateTime.now();
		// Lines and header get the same timestamp, so a single deletion can be matched across
		// them; each line is saved one by one.
		lignes.forEach(e -> {
			e.setDeleteAt(now);
			ecritureRepository.save(e);
		});

		saisie.setDeleteAt(now);
		saisieRepository.save(saisie);
		log.info("[Ecriture] Saisie {} supprimée (soft) pour structure {}", id, structureId);
	}

	// ════════════════════════════════════════════════════════════
	// CRUD LIGNES
	// ════════════════════════════════════════════════════════════

	@Override
	@Transactional
	public ComptaEcriture addLigne(String structureId, String saisieId, ComptaEcriture ligne) {
		requireStructureId(structureId);
		SaisieComptable saisie = getSaisieById(structureId, saisieId);

		List<ComptaEcriture> existantes =
				ecritureRepository.findBySaisieIdAndStructureIdAndDeleteAtIsNullOrderByCreateAtAsc(saisieId, structureId);

		// Same guard as deleteSaisie: a header with any VALIDE line accepts no new lines.
		boolean hasValide = existantes.stream().anyMatch(e -> "VALIDE".equals(e.getStatut()));
		if (hasValide) {
			throw new IllegalStateException(
					"La saisie " + saisieId + " est déjà validée. Elle ne peut plus être modifiée.");
		}

		// The caller's object is changed in place: structure, saisie and exercice always come from
		// the header and override what the caller set, while date, reference and dossier number
		// are filled only when missing or blank.
		ligne.setStructureId(structureId);
		ligne.setSaisieId(saisieId);
		ligne.setExerciceId(saisie.getExerciceId());
		if (ligne.getDateOperation() == null) {
			ligne.setDateOperation(saisie.getDateOperation());
		}
		if (ligne.getReference() == null || ligne.getReference().isBlank()) {
			ligne.setReference(saisie.getReference());
		}
		if (ligne.getNumeroDossier() == null || ligne.getNumeroDossier().isBlank()) {
			ligne.setNumeroDossier(saisie.getNumeroDossier());
		}
		// The status is forced to BROUILLON whatever the caller passed, so this method never
		// stores a line as VALIDE.
		ligne.setStatut("BROUILLON");

		// Tiers resolution must run before the local check, because a line carrying only a
		// compteTiersId gets its compteId from the tiers' collective account, and the check then
		// requires that compteId.
		appliquerCompteTiers(structureId, ligne);
		assertLigneValide(ligne);

		ComptaEcriture saved = ecritureRepository.save(ligne);
		log.info("[Ecriture] Ligne {} ajoutée à saisie {} (compte={})", saved.getId(), saisieId, ligne.getCompteId());
		return saved;
	}

	@Override
	@Transactional
	public ComptaEcriture updateLigne(String structureId, String id, ComptaEcriture data) {
		requireStructureId(structureId);
		// The posting service decides whether the line may change, before the line is even loaded;
		// this method does not look at statut itself.
		postingService.assertModifiable(structureId, id);

		ComptaEcriture existing = getLigneById(structureId, id);

		// Partial update: any null field in data is ignored, so this method can replace a value
		// but cannot clear it.
		if (data.getCompteId() != null) existing.setCompteId(data.getCompteId());
		if (data.getDebit() != null) existing.setDebit(data.getDebit());
		if (data.getCredit() != null) existing.setCredit(data.getCredit());
		if (data.getLibele() != null) existing.setLibele(data.getLibele().trim());
		if (data.getReference() != null) existing.setReference(data.getReference().trim());
		if (data.getNumeroPiece() != null) existing.setNumeroPiece(data.getNumeroPiece().trim());
		if (data.getTypeJournal() != null) existing.setTypeJournal(data.getTypeJournal());
		if (data.getCompteTiersId() != null) existing.setCompteTiersId(data.getCompteTiersId());
		if (data.getDateOperation() != null) existing.setDateOperation(data.getDateOperation());

		// Re-resolving the tiers keeps numeroCompteTiers in step with a changed compteTiersId; an
		// existing compteId stays even if the new tiers has another collective account, because
		// that account only fills a blank compteId.
		appliquerCompteTiers(structureId, existing);
		assertLigneValide(existing);

		return ecritureRepository.save(existing);
	}

	@Override
	@Transactional
	public void deleteLigne(String structureId, String id) {
		requireStructureId(structureId);
		postingService.assertModifiable(structureId, id);
		ComptaEcriture ligne = getLigneById(structureId, id);
		ligne.setDeleteAt(OffsetDateTime.now());
		ecritureRepository.save(ligne);
		log.info("[Ecriture] Ligne {} supprimée (soft) pour structure {}", id, structureId);
	}

	@Override
	@Transactional(readOnly = true)
	public ComptaEcriture getLigneById(String structureId, String id) {
		requireStructureId(structureId);
		return ecritureRepository.findByIdAndStructureIdAndDeleteAtIsNull(id, structureId)
				.orElseThrow(() -> new IllegalArgumentException("Écriture introuvable [id=" + id + "]"));
	}

	@Override
	@Transactional(readOnly = true)
	public List<ComptaEcriture> getLignesBySaisie(String structureId, String saisieId) {
		requireStructureId(structureId);
		// Called only for its check: an unknown or deleted saisie throws here instead of returning
		// an empty list.
		getSaisieById(structureId, saisieId);
		return ecritureRepository.findBySaisieIdAndStructureIdAndDeleteAtIsNullOrderByCreateAtAsc(saisieId, structureId);
	}

	// ════════════════════════════════════════════════════════════
	// VALIDATION & POINT D'ENTREE CANONIQUE
	// ════════════════════════════════════════════════════════════

	@Override
	@Transactional
	public void validerSaisie(String structureId, String saisieId) {
		requireStructureId(structureId);

		// Goes through getLignesBySaisie, so a missing saisie fails before the empty-lines check.
		List<ComptaEcriture> lignes = getLignesBySaisie(structureId, saisieId);
		if (lignes.isEmpty()) {
			throw new IllegalStateException("La saisie " + saisieId + " ne contient aucune ligne.");
		}

		// Idempotence — si déjà entièrement validée, no-op
		boolean toutesValidees = lignes.stream().allMatch(e -> "VALIDE".equals(e.getStatut()));
		if (toutesValidees) {
			log.info("[Ecriture] validerSaisie no-op (toutes lignes déjà VALIDE) pour saisie {} / structure {}",
					saisieId, structureId);
			return;
		}

		// 1. Validation métier (exercice, comptes, journal, équilibre, …)
		validationService.validateSaisie(structureId, saisieId, lignes);

		// 2. Poste
		postingService.poster(structureId, saisieId);

		log.info("[Ecriture] Saisie {} validée ({} lignes) pour structure {}", saisieId, lignes.size(), structureId);
	}

	@Override
	@Transactional
	public SaisieComptable createAndValidate(String structureId, String exerciceId, OffsetDateTime dateOperation,
			String reference, String numeroDossier, List<ComptaEcriture> lignes) {
		requireStructureId(structureId);
		// Empty input is rejected before anything is saved. A single line passes this check but
		// later fails the two-line minimum in validation; since all steps run in this one
		// transaction, that runtime exception rolls back the header and lines created here.
		if (lignes == null || lignes.isEmpty()) {
			throw new IllegalArgumentException("Au moins une ligne d'écriture est requise.");
		}
		SaisieComptable saisie = createSaisie(structureId, exerciceId, dateOperation, reference, numeroDossier);
		for (ComptaEcriture ligne : lignes) {
			addLigne(structureId, saisie.getId(), ligne);
		}
		validerSaisie(structureId, saisie.getId());
		// Returns the header object from createSaisie; it is not reloaded after validation.
		return saisie;
	}

	// ── Helpers ─────────────────────────────────────────────────

	private void requireStructureId(String structureId) {
		if (structureId == null || structureId.isBlank()) {
			throw new IllegalArgumentException("Le structureId est obligatoire");
		}
	}

	private void requireNonBlank(String value, String message) {
		if (value == null || value.isBlank()) {
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * When the tiers service resolves nothing, both tiers fields are cleared, so an unresolvable
	 * compteTiersId is dropped here rather than rejected.
	 */
	private void appliquerCompteTiers(String structureId, ComptaEcriture ligne) {
		ComptaCompteTiers tiers =
				compteTiersService.resoudrePourEcriture(structureId, ligne.getCompteTiersId(), ligne.getCompteId());
		if (tiers == null) {
			ligne.setCompteTiersId(null);
			ligne.setNumeroCompteTiers(null);
			return;
		}
		// The collective account only fills a blank compteId; a compteId already on the line is
		// never overwritten.
		if ((ligne.getCompteId() == null || ligne.getCompteId().isBlank()) && tiers.getCompteCollectifId() != null) {
			ligne.setCompteId(tiers.getCompteCollectifId());
		}
		ligne.setNumeroCompteTiers(tiers.getNumeroCompte());
	}

	/**
	 * Valide localement une ligne d'écriture (compte obligatoire, montants non négatifs, sens unique).
	 *
	 * @param ligne la ligne
	 * @throws IllegalArgumentException si la ligne viole une règle de base
	 */
	private void assertLigneValide(ComptaEcriture ligne) {
		if (ligne.getCompteId() == null || ligne.getCompteId().isBlank()) {
			throw new IllegalArgumentException("Le compte est obligatoire sur chaque ligne d'écriture");
		}
		// Null amounts count as 0: a debit of 100 with a null credit passes, while 0/0, 50/50 and
		// a debit of -5 are each rejected.
		double debit = ligne.getDebit() != null ? ligne.getDebit() : 0.0;
		double credit = ligne.getCredit() != null ? ligne.getCredit() : 0.0;
		if (debit < 0 || credit < 0) {
			throw new IllegalArgumentException("Les montants débit/crédit ne peuvent pas être négatifs");
		}
		if (debit == 0.0 && credit == 0.0) {
			throw new IllegalArgumentException("Une ligne d'écriture doit avoir un montant (débit ou crédit) non nul");
		}
		if (debit > 0.0 && credit > 0.0) {
			throw new IllegalArgumentException("Une ligne ne peut pas avoir à la fois un débit et un crédit non nuls");
		}
	}
}
