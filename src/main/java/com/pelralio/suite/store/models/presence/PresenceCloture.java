package com.pelralio.suite.store.models.presence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Clôture d'un mois de présence.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "presence_cloture")
public class PresenceCloture extends PresenceLigneSync {

	/** Année du mois clos. */
	@Column(name = "annee", nullable = false)
	private Integer annee;

	/** Mois clos. */
	@Column(name = "mois", nullable = false)
	private Integer mois;

	/** Date/heure de la clôture. */
	@Column(name = "cloture_at")
	private OffsetDateTime clotureAt;

	/** Auteur de la clôture. */
	@Column(name = "auteur_id")
	private String auteurId;

}
