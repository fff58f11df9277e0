/*
 * JPA entity for a structure's fiscal period, mapped to compta_exercice. Its lifecycle callbacks
 * fill defaults just before insert and refresh the update timestamp before each update. While
 * MigrationImportContext reports an active import, the timestamps are left as the caller set them,
 * so the caller must supply createAt and updateAt itself because both columns are non-null.
 */
package com.pelralio.suite.store.models.compta;

import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Exercice comptable d'une Structure (annee fiscale).
 * Statut par defaut : OUVERT.
 */
@Entity
@Table(name = "compta_exercice")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExerciceComptable {
	@Id
	private String id;

	@Column(name = "structure_id", nullable = false)
	private String structureId;

	@Column(name = "nom", nullable = false, length = 100)
	private String nom;

	@Column(name = "date_debut", nullable = false)
	private LocalDate dateDebut;

	@Column(name = "date_fin", nullable = false)
	private LocalDate dateFin;

	/**
	 * Free text of at most 20 characters; nothing here restricts it to a fixed set of values.
	 */
	@Column(name = "statut", nullable = false, length = 20)
	private String statut;

	@Column(name = "date_cloture")
	private LocalDate dateCloture;

	@Column(name = "suite_data_version")
	private Integer suiteDataVersion;

	@Column(name = "create_at", nullable = false)
	private OffsetDateTime createAt;

	@Column(name = "update_at", nullable = false)
	private OffsetDateTime updateAt;

	@Column(name = "delete_at")
	private OffsetDateTime deleteAt;

	@PrePersist
	protected void onCreate() {
		// A caller-supplied id, such as one carried over by an import, is kept; only a null or
		// empty id gets a random UUID.
		if (this.id == null || this.id.isEmpty())
			this.id = UUID.randomUUID().toString();
		if (this.statut == null || this.statut.isEmpty())
			this.statut = "OUVERT";
		// Pendant un import de migration, les horodatages d'origine sont conserves
		if (!MigrationImportContext.isActive()) {
			// The two now() calls are separate, so createAt and updateAt can differ by a tiny
			// amount.
			this.createAt = OffsetDateTime.now();
			this.updateAt = OffsetDateTime.now();
		}
		// The version starts at 0 on insert; neither callback changes it afterwards.
		if (this.suiteDataVersion == null)
			this.suiteDataVersion = 0;
	}

	@PreUpdate
	protected void onUpdate() {
		// createAt is never touched on update, only updateAt moves forward.
		if (!MigrationImportContext.isActive())
			this.updateAt = OffsetDateTime.now();
	}
}
