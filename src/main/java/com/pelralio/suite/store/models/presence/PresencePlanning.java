/*
 * Maps a weekly presence slot on top of the inherited sync columns: a day-of-week number, required
 * arrival and departure times, and an optional pause window.
 */
package com.pelralio.suite.store.models.presence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.time.LocalTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Créneau horaire hebdomadaire. */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "presence_planning")
public class PresencePlanning extends PresenceLigneSync {

	@Column(name = "jour_semaine", nullable = false)
	private Integer jourSemaine;

	@Column(name = "heure_arrivee", nullable = false)
	private LocalTime heureArrivee;

	@Column(name = "heure_depart", nullable = false)
	private LocalTime heureDepart;

	/**
	 * Either pause bound may be null, and nothing here ties the pause to the other bound or to the
	 * arrival and departure times.
	 */
	@Column(name = "pause_debut")
	private LocalTime pauseDebut;

	@Column(name = "pause_fin")
	private LocalTime pauseFin;
}
