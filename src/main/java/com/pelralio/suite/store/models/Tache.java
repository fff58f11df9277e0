/*
 * JPA entity for one row of the tache table. Each related record is stored as a plain id column,
 * next to a lazy association that only reads that same column. Two lifecycle callbacks prepare the
 * row: before insert, onCreate assigns an id, timestamps, false flags, empty strings and a zero
 * version; before each update, onUpdate refreshes the update time. While MigrationImportContext is
 * active, both callbacks leave the timestamps alone.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelralio.suite.store.config.StringListConverter;
import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Lombok generates accessors, equals/hashCode, toString and both constructors. The ignored JSON
 * properties are the extra fields Hibernate adds to lazy proxies, so serializing a proxied Tache
 * skips them.
 */
@Entity
@Table(name = "tache", indexes = {
		@Index(name = "idx_tache_api_objet_id", columnList = "api_objet_id"),
		@Index(name = "idx_tache_structure_id", columnList = "structure_id"),
		@Index(name = "idx_tache_client_id", columnList = "client_id"),
		@Index(name = "idx_tache_create_account_id", columnList = "create_account_id"),
		@Index(name = "idx_tache_employe_account_id", columnList = "employe_account_id"),
		@Index(name = "idx_tache_intervention_id", columnList = "intervention_id")
})
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
public class Tache implements Syncable<String> {

	// No generator is declared, so onCreate must set the id before insert; null and empty ids both
	// get a random UUID.
	@Id
	private String id;
	@Column(name = "api_objet_id")
	private String apiObjetId;
	@Column(name = "devis_id")
	private String devisId;
	// The association is read-only because insertable and updatable are false; the link is written
	// only through structureId. Leaving it out of toString, equals and hashCode keeps those
	// methods from loading it, and it is also kept out of JSON.
	@JsonIgnore
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "structure_id", insertable = false, updatable = false)
	@ToString.Exclude
	@EqualsAndHashCode.Exclude
	private Structure structure;
	@Column(name = "structure_id")
	private String structureId;
	// Follows the same pattern as structure: clientId writes the link and this field only reads
	// it.
	@JsonIgnore
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "client_id", insertable = false, updatable = false)
	@ToString.Exclude
	@EqualsAndHashCode.Exclude
	private Client client;
	@Column(name = "client_id")
	private String clientId;
	@Column(name = "create_account_id")
	private String createAccountId;
	// Also read-only and lazy; employeAccountId holds the written link.
	@JsonIgnore
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "employe_account_id", insertable = false, updatable = false)
	@ToString.Exclude
	@EqualsAndHashCode.Exclude
	private UserAccount employeAccount;
	@Column(name = "employe_account_id")
	private String employeAccountId;
	@Column(name = "intervention_id")
	private String interventionId;
	@Column(name = "intervention_avis_client", columnDefinition = "TEXT")
	private String interventionAvisClient;
	@Column(name = "intervention_signature_client_path")
	private String interventionSignatureClientPath;
	@Column(name = "label")
	private String label;
	@Column(name = "reference")
	private String reference;
	@Column(name = "description", columnDefinition = "TEXT")
	private String description;
	@Column(name = "is_all_day")
	private Boolean isAllDay;
	// The whole list is stored in one TEXT column through StringListConverter.
	@Column(name = "note_client", columnDefinition = "TEXT")
	@Convert(converter = StringListConverter.class)
	private List<String> noteClient;
	@Column(name = "tache_status")
	private String tacheStatus;
	@Column(name = "urls_images_produit_fini", columnDefinition = "TEXT")
	@Convert(converter = StringListConverter.class)
	private List<String> urlsImagesProduitFini;
	// Transient and ignored by JSON, so the list is neither stored nor serialized and stays null
	// unless a caller fills it.
	@JsonIgnore
	@Transient
	private List<Equipement> equipements;
	@Column(name = "client_age")
	private String clientAge;
	@Column(name = "client_sexe")
	private String clientSexe;
	@Column(name = "start_at")
	private OffsetDateTime startAt;
	@Column(name = "end_at")
	private OffsetDateTime endAt;
	@Column(name = "suite_data_version")
	private Integer suiteDataVersion;
	// This column cannot be null, yet onCreate skips it during a migration import, so imported
	// rows must already carry createAt, and likewise updateAt.
	@Column(name = "create_at", nullable = false)
	private OffsetDateTime createAt;
	@Column(name = "update_at", nullable = false)
	private OffsetDateTime updateAt;
	@Column(name = "delete_at")
	private OffsetDateTime deleteAt;

	// The field is package-private but still gets accessors from @Data; no callback sets it.
	@Column(name = "date_realisation")
	OffsetDateTime dateRealisation;

	@Column(name = "confirm_notification_send")
	private Boolean confirmNotificationSend;
	@Column(name = "desert_notification_send")
	private Boolean desertNotificationSend;
	@Column(name = "finished_notification_send")
	private Boolean finishedNotificationSend;
	@Column(name = "costumer_reminder_send")
	private Boolean costumerReminderSend;
	@Column(name = "user_reminder_send")
	private Boolean userReminderSend;
	@Column(name = "desert_reason")
	private String desertReason;

	@PrePersist
	protected void onCreate() {

		// An empty id counts as missing, so an id of "" is replaced just like null.
		if (this.id == null || this.id.isEmpty()) {
			this.id = UUID.randomUUID().toString();
		}
		// During a migration import the imported createAt is kept instead of being overwritten
		// with the current time.
		if (!MigrationImportContext.isActive()) {
			this.createAt = OffsetDateTime.now();
		}

		// Null flags become false, so a new row never stores null for the five notification and
		// reminder flags.
		if (this.confirmNotificationSend == null) {
			this.confirmNotificationSend = false;
		}
		if (this.desertNotificationSend == null) {
			this.desertNotificationSend = false;
		}
		if (this.finishedNotificationSend == null) {
			this.finishedNotificationSend = false;
		}

		if (this.costumerReminderSend == null) {
			this.costumerReminderSend = false;
		}
		if (this.userReminderSend == null) {
			this.userReminderSend = false;
		}
        if (!MigrationImportContext.isActive()) {
		this.updateAt = OffsetDateTime.now();
		}
		// Missing ids and texts are stored as empty strings, not NULL; for example, a task created
		// without a client is saved with client_id = "".
		if (this.apiObjetId == null) {
			this.apiObjetId = "";
		}
		if (this.structureId == null) {
			this.structureId = "";
		}
		if (this.clientId == null) {
			this.clientId = "";
		}
		if (this.createAccountId == null) {
			this.createAccountId = "";
		}
		if (this.employeAccountId == null) {
			this.employeAccountId = "";
		}
		if (this.interventionId == null) {
			this.interventionId = "";
		}
		if (this.interventionAvisClient == null) {
			this.interventionAvisClient = "";
		}
		if (this.interventionSignatureClientPath == null) {
			this.interventionSignatureClientPath = "";
		}
		if (this.label == null) {
			this.label = "";
		}
		if (this.reference == null) {
			this.reference = "";
		}
		if (this.description == null) {
			this.description = "";
		}
		if (this.isAllDay == null) {
			this.isAllDay = false;
		}
		if (this.tacheStatus == null) {
			this.tacheStatus = "";
		}
		if (this.clientAge == null) {
			this.clientAge = "";
		}
		if (this.clientSexe == null) {
			this.clientSexe = "";
		}

		// A new row with no version starts at 0.
		if (this.suiteDataVersion == null) {
			this.suiteDataVersion = 0;
		}

	}

	// Only updateAt changes here; the defaults from onCreate are not applied again, so a field set
	// to null after insert is saved as null.
	@PreUpdate
	protected void onUpdate() {
		if (!MigrationImportContext.isActive()) {
		this.updateAt = OffsetDateTime.now();
	}
	}

}
