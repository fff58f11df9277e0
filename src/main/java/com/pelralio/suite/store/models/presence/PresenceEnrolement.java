package com.pelralio.suite.store.models.presence;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Enrôlement d'un collaborateur : rattache PIN et/ou badge à un collaborateur.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "presence_enrolement")
public class PresenceEnrolement extends PresenceLigneSync {

	/** Identifiant du collaborateur concerné. */
	@Column(name = "collaborateur_id", nullable = false)
	private String collaborateurId;

	/** Hachage du PIN, ignoré à la sérialisation JSON. */
	@JsonIgnore
	@Column(name = "pin_hash")
	private String pinHash;

	/** Code du badge. */
	@Column(name = "badge_code")
	private String badgeCode;

}
