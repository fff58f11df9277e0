/*
 * JPA entity for one accounting entry, mapped to compta_saisie and linked to a structure and an
 * exercice by plain id strings. Before insert, the callbacks generate a missing id, set the
 * timestamps unless a migration import is active, and turn null text fields into empty strings.
 * Before each update, only updateAt is refreshed, and again only outside an import.
 */
package com.pelralio.suite.store.models.compta;

import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Saisie comptable associee a une Structure et a un exercice comptable.
 */
@Entity
@Table(name = "compta_saisie")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SaisieComptable {
	@Id
	private String id;

	@Column(name = "structure_id", nullable = false)
	private String structureId;

	/**
	 * A bare id with no JPA relation, so JPA does not check that the exercice exists.
	 */
	@Column(name = "exercice_id", nullable = false)
	private String exerciceId;

	@Column(name = "date_operation")
	private OffsetDateTime dateOperation;

	@Column(name = "reference")
	private String reference;

	@Column(name = "numero_dossier")
	private String numeroDossier;

	/** Cle d'origine. */
	@Column(name = "origine_cle")
	private String origineCle;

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
		// An id that is already set is kept; a null or empty one is replaced by a random UUID.
		if (this.id == null || this.id.isEmpty())
			this.id = UUID.randomUUID().toString();
		// Pendant un import de migration, les horodatages d'origine sont conserves
		if (!MigrationImportContext.isActive()) {
			this.createAt = OffsetDateTime.now();
			this.updateAt = OffsetDateTime.now();
		}
		// Empty strings replace nulls only on insert; onUpdate does not repeat this, so a null set
		// later is stored as null.
		if (this.reference == null)
			this.reference = "";
		if (this.numeroDossier == null)
			this.numeroDossier = "";
		if (this.suiteDataVersion == null)
			this.suiteDataVersion = 0;
	}

	@PreUpdate
	protected void onUpdate() {
		if (!MigrationImportContext.isActive())
			this.updateAt = OffsetDateTime.now();
	}
}
