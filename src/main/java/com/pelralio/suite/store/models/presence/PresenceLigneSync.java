/*
 * Supplies the shared columns and lifecycle defaults that synchronised presence entities inherit
 * as a mapped superclass. Before the first insert, the persistence provider calls the create hook,
 * which fills any missing id, timestamps, version, change flag and remote object id; before each
 * update, the update hook overwrites the update time.
 */
package com.pelralio.suite.store.models.presence;

import jakarta.persistence.Column;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * Base commune des lignes de présence synchronisées.
 * L’identifiant est un UUID généré à la persistance s’il est absent.
 */
@Getter
@Setter
@MappedSuperclass
public abstract class PresenceLigneSync {

	@Id
	private String id;

	@Column(name = "api_objet_id")
	private String apiObjetId;

	@Column(name = "structure_id")
	private String structureId;

	@Column(name = "suite_data_version", nullable = false)
	private Long suiteDataVersion = 0L;

	@Column(name = "create_at")
	private OffsetDateTime createAt;

	@Column(name = "update_at")
	private OffsetDateTime updateAt;

	@Column(name = "delete_at")
	private OffsetDateTime deleteAt;

	@Column(name = "local_change", nullable = false)
	private Boolean localChange = false;

	@Column(name = "modified_by_device_id")
	private String modifiedByDeviceId;

	@PrePersist
	protected void onCreatePresence() {
		// A blank id counts as missing, so an empty or whitespace-only id is also replaced with a
		// fresh random UUID.
		if (id == null || id.isBlank()) {
			id = UUID.randomUUID().toString();
		}
		// One clock read is used for both timestamps, so a new row with neither set gets equal
		// creation and update times.
		OffsetDateTime now = OffsetDateTime.now();
		if (createAt == null) {
			createAt = now;
		}
		if (updateAt == null) {
			updateAt = now;
		}
		if (suiteDataVersion == null) {
			suiteDataVersion = 0L;
		}
		if (localChange == null) {
			localChange = false;
		}
		if (apiObjetId == null) {
			apiObjetId = "";
		}
	}

	@PreUpdate
	protected void onUpdatePresence() {
		// This replaces any update time set through the setter, so callers cannot choose the
		// stored value on update.
		updateAt = OffsetDateTime.now();
	}
}
