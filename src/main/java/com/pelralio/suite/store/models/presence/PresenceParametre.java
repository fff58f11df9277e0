/*
 * Maps the presence settings row, adding to the inherited sync columns a tolerance in minutes that
 * defaults to 5 and two PIN and badge flags that default to off.
 */
package com.pelralio.suite.store.models.presence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Paramètres globaux présence. */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "presence_parametre")
public class PresenceParametre extends PresenceLigneSync {

	@Column(name = "tolerance_minutes", nullable = false)
	private Integer toleranceMinutes = 5;

	@Column(name = "pin_actif", nullable = false)
	private Boolean pinActif = false;

	@Column(name = "badge_actif", nullable = false)
	private Boolean badgeActif = false;
}
