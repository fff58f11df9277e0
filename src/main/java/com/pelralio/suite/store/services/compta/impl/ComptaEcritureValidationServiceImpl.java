/*
 * Checks a saisie's lines before posting and throws on the first rule broken. validateSaisie runs
 * the checks in this order: at least two lines with some debit and some credit; an exercice, taken
 * from the first line, that exists, belongs to the structure and is OUVERT; the same exerciceId on
 * every line; movable accounts; a balance within 0.01; and at most one journal type, which the
 * journal service then checks. Bad input throws IllegalArgumentException, while an imbalance or an
 * exercice that is not open throws IllegalStateException.
 */
package com.pelralio.suite.store.services.compta.impl;

import com.pelralio.suite.store.models.compta.ComptaComptePlan;
import com.pelralio.suite.store.models.compta.ComptaEcriture;
import com.pelralio.suite.store.models.compta.ExerciceComptable;
import com.pelralio.suite.store.repositories.compta.ExerciceComptableRepository;
import com.pelralio.suite.store.services.compta.ComptaEcritureJournalService;
import com.pelralio.suite.store.services.compta.ComptaEcritureValidationService;
import com.pelralio.suite.store.services.compta.ComptaPlanComptableService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
class ComptaEcritureValidationServiceImpl implements ComptaEcritureValidationService {

	private final ComptaPlanComptableService planService;
	private final ComptaEcritureJournalService journalService;
	private final ExerciceComptableRepository exerciceRepository;

	@Override
	public void validateSaisie(String structureId, String saisieId, List<ComptaEcriture> lignes) {
		assertLignesMinimales(lignes);

		// The first line sets the expected exerciceId, and the loop below compares every line to
		// it, including the first.
		String exerciceId = lignes.get(0).getExerciceId();
		assertExerciceValide(exerciceId);
		assertExerciceValidePourStructure(structureId, exerciceId);

		for (ComptaEcriture ligne : lignes) {
			if (ligne.getExerciceId() == null || !exerciceId.equals(ligne.getExerciceId())) {
				throw new IllegalArgumentException(
						"Toutes les lignes doivent référencer le même exerciceId (attendu=" + exerciceId + ")");
			}
		}

		assertComptesValides(structureId, lignes);
		assertEquilibre(lignes);

		// Un seul typeJournal distinct autorisé parmi les lignes
		String journalDeclare = lignes.stream()
				.map(ComptaEcriture::getTypeJournal)
				.filter(j -> j != null && !j.isBlank())
				.map(j -> j.trim().toUpperCase())
				.distinct()
				.toList()
				.stream()
				.reduce((first, second) -> { throw new IllegalArgumentException(
						"typeJournal incohérent entre lignes de la saisie " + saisieId + " : '" + first + "' vs '" + second + "'"); })
				.orElse(null);

		// Journal types are trimmed and upper-cased before comparison, so 've' and ' VE ' count as
		// one type. reduce calls its function only when a second distinct value exists, and that
		// function throws, as with 'VE' and 'AC'. When no line declares a type, the journal check
		// is skipped.
		if (journalDeclare != null) {
			journalService.assertJournalValide(journalDeclare, lignes, structureId);
		}
	}

	@Override
	public void assertEquilibre(List<ComptaEcriture> lignes) {
		// Each amount goes through BigDecimal.valueOf, which uses the double's shortest decimal
		// string, so 60.1 is summed as 60.1 and not as its binary expansion; a null amount counts
		// as zero.
		BigDecimal totalDebit = lignes.stream()
				.map(l -> BigDecimal.valueOf(l.getDebit() != null ? l.getDebit() : 0.0))
				.reduce(BigDecimal.ZERO, BigDecimal::add);
		BigDecimal totalCredit = lignes.stream()
				.map(l -> BigDecimal.valueOf(l.getCredit() != null ? l.getCredit() : 0.0))
				.reduce(BigDecimal.ZERO, BigDecimal::add);

		BigDecimal diff = totalDebit.subtract(totalCredit).abs();
		BigDecimal epsilon = new BigDecimal("0.01");

		// The tolerance includes its bound: a debit of 100.00 against credits of 60.00 and 39.99
		// leaves a gap of 0.01 and passes, while 39.98 leaves 0.02 and throws.
		if (diff.compareTo(epsilon) > 0) {
			throw new IllegalStateException(String.format(
					"L'écriture n'est pas équilibrée : Débit=%s / Crédit=%s (écart=%s)",
					totalDebit.setScale(2, RoundingMode.HALF_UP),
					totalCredit.setScale(2, RoundingMode.HALF_UP),
					diff.setScale(2, RoundingMode.HALF_UP)));
		}
	}

	@Override
	public void assertComptesValides(String structureId, List<ComptaEcriture> lignes) {
		for (ComptaEcriture ligne : lignes) {
			if (ligne.getCompteId() == null || ligne.getCompteId().isBlank()) {
				throw new IllegalArgumentException("Chaque ligne doit référencer un compte");
			}
			// Each account is loaded through the plan service for this structure and must satisfy
			// planService.isMouvementable; the first failing line ends the loop with an exception.
			ComptaComptePlan compte = planService.getById(structureId, ligne.getCompteId());
			assertMouvementable(compte);
		}
	}

	@Override
	public void assertMouvementable(ComptaComptePlan compte) {
		if (!planService.isMouvementable(compte)) {
			throw new IllegalArgumentException(
					"Le compte " + compte.getNumeroCompte() + " (" + compte.getCategorieCompte()
							+ ") n'est pas mouvementable");
		}
	}

	@Override
	public void assertJournalCoherent(String typeJournal, List<ComptaEcriture> lignes) {
		// Sans effet : le journal est contrôlé dans validateSaisie via journalService
	}

	@Override
	public void assertExerciceValide(String exerciceId) {
		if (exerciceId == null || exerciceId.isBlank()) {
			throw new IllegalArgumentException("L'exercice comptable est obligatoire");
		}
	}

	private void assertExerciceValidePourStructure(String structureId, String exerciceId) {
		// The exercice is looked up by id alone and then compared with structureId, so an exercice
		// of another structure is reported as a mismatch rather than as not found.
		ExerciceComptable ex = exerciceRepository.findById(exerciceId)
				.orElseThrow(() -> new IllegalArgumentException("Exercice introuvable [id=" + exerciceId + "]"));
		if (ex.getStructureId() == null || !ex.getStructureId().equals(structureId)) {
			throw new IllegalArgumentException(
					"Le exerciceId ne correspond pas à la structureId (exercice.structureId=" + ex.getStructureId() + ")");
		}
		if (!"OUVERT".equals(ex.getStatut())) {
			throw new IllegalStateException("Le exerciceId n'est pas en statut OUVERT");
		}
	}

	@Override
	public void assertLignesMinimales(List<ComptaEcriture> lignes) {
		if (lignes == null || lignes.size() < 2) {
			throw new IllegalArgumentException(
					"Une écriture doit comporter au moins 2 lignes (1 débit + 1 crédit)");
		}
		// Only strictly positive amounts count, so two lines that both carry debits fail here, as
		// does a line whose credit is 0.
		boolean hasDebit = lignes.stream().anyMatch(l -> l.getDebit() != null && l.getDebit() > 0.0);
		boolean hasCredit = lignes.stream().anyMatch(l -> l.getCredit() != null && l.getCredit() > 0.0);
		if (!hasDebit || !hasCredit) {
			throw new IllegalArgumentException(
					"L'écriture doit contenir au moins une ligne débit et une ligne crédit");
		}
	}
}
