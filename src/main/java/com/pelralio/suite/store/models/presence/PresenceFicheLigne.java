package com.pelralio.suite.store.models.presence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Fiche de pointage journalière : jour + indicateurs
 * (minutes travaillées, retards, heures sup).
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "presence_fiche_ligne")
public class PresenceFicheLigne extends PresenceLigneSync {

	/** Identifiant du collaborateur concerné. */
	@Column(name = "collaborateur_id", nullable = false)
	private String collaborateurId;

	/** Année de la fiche. */
	@Column(name = "annee", nullable = false)
	private Integer annee;

	/** Mois de la fiche. */
	@Column(name = "mois", nullable = false)
	private Integer mois;

	/** Jour du mois. */
	@Column(name = "jour", nullable = false)
	private Integer jour;

	/** Minutes travaillées ce jour-là. */
	@Column(name = "minutes_travaillees")
	private Integer minutesTravaillees;

	/** Minutes de retard. */
	@Column(name = "minutes_retard")
	private Integer minutesRetard;

	/** Minutes d'heures supplémentaires. */
	@Column(name = "minutes_heures_plus")
	private Integer minutesHeuresPlus;

	/** Minutes de pause. */
	@Column(name = "minutes_pause")
	private Integer minutesPause;

	/** Indicateur de fiche incomplète. */
	@Column(name = "incomplet", nullable = false)
	private Boolean incomplet = false;

	/** Indicateur d'absence. */
	@Column(name = "absence", nullable = false)
	private Boolean absence = false;

	/** Indicateur de travail hors planning. */
	@Column(name = "hors_planning", nullable = false)
	private Boolean horsPlanning = false;

	/** Indique si les indicateurs ont été calculés. */
	@Column(name = "indicateurs_calcules", nullable = false)
	private Boolean indicateursCalcules = false;

}
