/*
 * Works out a saisie's state from the statut of its live lines, without reading the header, and
 * turns that state into yes/no answers and guards. Every method runs the same repository query, so
 * an unknown saisieId simply yields no lines.
 */
package com.pelralio.suite.store.services.compta.impl;

import com.pelralio.suite.store.models.compta.ComptaEcriture;
import com.pelralio.suite.store.repositories.compta.ComptaEcritureRepository;
import com.pelralio.suite.store.services.compta.ComptaEcritureWorkflowService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Implementation du service de workflow des ecritures comptables.
 *
 * <p>Determine les actions possibles sur une saisie selon l'etat de ses lignes :
 * <ul>
 *   <li>BROUILLON : lignes modifiables, validation possible</li>
 *   <li>VALIDE : lignes immuables, contre-passation requise pour correction</li>
 * </ul>
 */
@Slf4j
@Service
@RequiredArgsConstructor
class ComptaEcritureWorkflowServiceImpl implements ComptaEcritureWorkflowService {

	private final ComptaEcritureRepository ecritureRepository;

	@Override
	public boolean peutValider(String structureId, String saisieId) {
		List<ComptaEcriture> lignes = ecritureRepository
				.findBySaisieIdAndStructureIdAndDeleteAtIsNullOrderByCreateAtAsc(saisieId, structureId);
		if (lignes.isEmpty()) return false;
		// At least one BROUILLON line is required, so an empty saisie cannot be validated.
		return lignes.stream().anyMatch(e -> "BROUILLON".equals(e.getStatut()));
	}

	@Override
	public boolean peutAnnuler(String structureId, String saisieId) {
		// Unlike peutValider, an empty saisie returns true here.
		List<ComptaEcriture> lignes = ecritureRepository
				.findBySaisieIdAndStructureIdAndDeleteAtIsNullOrderByCreateAtAsc(saisieId, structureId);
		// Annulation possible seulement si aucune ligne n'est VALIDE
		return lignes.stream().noneMatch(e -> "VALIDE".equals(e.getStatut()));
	}

	@Override
	public String getStatutSaisie(String structureId, String saisieId) {
		List<ComptaEcriture> lignes = ecritureRepository
				.findBySaisieIdAndStructureIdAndDeleteAtIsNullOrderByCreateAtAsc(saisieId, structureId);
		if (lignes.isEmpty()) return "VIDE";
		boolean hasBrouillon = lignes.stream().anyMatch(e -> "BROUILLON".equals(e.getStatut()));
		// Any BROUILLON line makes the whole saisie BROUILLON, so a mix of VALIDE and BROUILLON
		// lines reports BROUILLON; when no line is BROUILLON the result is VALIDE, whatever the
		// other statuts are, null included.
		return hasBrouillon ? "BROUILLON" : "VALIDE";
	}

	@Override
	public void assertSaisieModifiable(String structureId, String saisieId) {
		String statut = getStatutSaisie(structureId, saisieId);
		// VIDE and BROUILLON both pass, so an empty saisie or one only partly validated counts as
		// modifiable.
		if ("VALIDE".equals(statut)) {
			throw new IllegalStateException(
					"La saisie " + saisieId + " est validée et immuable");
		}
	}

	@Override
	public void assertSaisieValidee(String structureId, String saisieId) {
		String statut = getStatutSaisie(structureId, saisieId);
		// VIDE fails as well, so an empty saisie never counts as validated.
		if (!"VALIDE".equals(statut)) {
			throw new IllegalStateException(
					"La saisie " + saisieId + " n'est pas encore validée");
		}
	}
}
