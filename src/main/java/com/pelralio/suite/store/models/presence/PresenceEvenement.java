package com.pelralio.suite.store.models.presence;

import com.pelralio.suite.store.models.enums.PresenceOrigineEvenement;
import com.pelralio.suite.store.models.enums.PresenceStatutEvenement;
import com.pelralio.suite.store.models.enums.PresenceTypeEvenement;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Événement de pointage d'un collaborateur.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "presence_evenement")
public class PresenceEvenement extends PresenceLigneSync {

	/** Identifiant du collaborateur pointé. */
	@Column(name = "collaborateur_id", nullable = false)
	private String collaborateurId;

	/** Type d'événement. */
	@Enumerated(EnumType.STRING)
	@Column(name = "type", nullable = false, length = 32)
	private PresenceTypeEvenement type;

	/** Horodatage du pointage. */
	@Column(name = "horodatage", nullable = false)
	private LocalDateTime horodatage;

	/** Terminal d'origine du pointage. */
	@Column(name = "device_id")
	private String deviceId;

	/** Statut de validité de la ligne. */
	@Enumerated(EnumType.STRING)
	@Column(name = "statut", nullable = false, length = 32)
	private PresenceStatutEvenement statut = PresenceStatutEvenement.VALIDE;

	/** Origine de la ligne. */
	@Enumerated(EnumType.STRING)
	@Column(name = "origine", nullable = false, length = 32)
	private PresenceOrigineEvenement origine = PresenceOrigineEvenement.POINTAGE;

	/** Identifiant de l'événement d'origine. */
	@Column(name = "evenement_origine_id")
	private String evenementOrigineId;

	/** Motif de la ligne. */
	@Column(name = "motif")
	private String motif;

	/** Auteur de l'action. */
	@Column(name = "auteur_id")
	private String auteurId;

	/** Latitude optionnelle. */
	@Column(name = "latitude")
	private Double latitude;

	/** Longitude optionnelle. */
	@Column(name = "longitude")
	private Double longitude;

	/** Identifiant externe. */
	@Column(name = "identifiant_externe")
	private String identifiantExterne;
}
