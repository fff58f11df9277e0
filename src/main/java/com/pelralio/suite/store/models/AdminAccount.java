/*
 * Maps one row of the admin_account table to a JPA entity. Each row holds an admin's username, two
 * credential hashes, many boolean permission flags, an optional local partner id, enable and ban
 * state, and audit timestamps. Lombok generates the accessors, equals/hashCode, toString and both
 * constructors, so the class body is only fields plus two lifecycle callbacks. The persistence
 * provider calls onCreate before the first insert and onUpdate before each update flush, and that
 * is what keeps the id and both timestamp columns filled.
 */
package com.pelralio.suite.store.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An admin account with login credentials and per-feature permission flags.
 *
 * <p>Two separate credentials attach to each admin, both required:
 * <ul>
 *   <li>{@code passwordHash} &mdash; hash of the login password.</li>
 *   <li>{@code secretKeyHash} &mdash; hash of the secret key.</li>
 * </ul>
 * </p>
 *
 * <p>Only hashes are stored, never the plaintext credentials. A UUID id is assigned on first
 * persist if none was set.</p>
 */
@Data
@Entity
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "admin_account")
public class AdminAccount implements Serializable {

	/**
	 * Fixed version so that editing fields does not change a computed serial id; changing this
	 * value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Fits the 36-character string form of a UUID exactly; a caller may set its own non-blank id
	 * before persisting and it is kept. Field order in this class is the parameter order of the
	 * Lombok all-args constructor, so adding or moving a field changes that constructor's
	 * signature and every call to it.
	 */
	@Id
	@Column(length = 36)
	private String id;

	/**
	 * Required and capped at 128 characters by the column; nothing in this class checks length or
	 * format before the insert.
	 */
	@Column(nullable = false, length = 128)
	private String username;

	/**
	 * Both hash columns are not-null, so persisting with either one unset fails at insert.
	 */
	@Column(name = "password_hash", nullable = false, length = 255)
	private String passwordHash;

	@Column(name = "secret_key_hash", nullable = false, length = 255)
	private String secretKeyHash;

	/**
	 * This flag and the flags below carry a database default of false. A JPA insert writes the
	 * Java field value (false unless set), so the default only fills rows written by other means
	 * or rows that already exist when schema generation adds the column.
	 */
	@Column(name = "super_admin", nullable = false, columnDefinition = "boolean not null default false")
	private boolean superAdmin;

	@Column(name = "manage_admins", nullable = false, columnDefinition = "boolean not null default false")
	private boolean manageAdmins;

	@Column(name = "manage_migration", nullable = false, columnDefinition = "boolean not null default false")
	private boolean manageMigration;

	@Column(name = "manage_app_updates", nullable = false, columnDefinition = "boolean not null default false")
	private boolean manageAppUpdates;

	@Column(name = "view_app_updates", nullable = false, columnDefinition = "boolean not null default false")
	private boolean viewAppUpdates;

	@Column(name = "app_upload", nullable = false, columnDefinition = "boolean not null default false")
	private boolean appUpload;

	@Column(name = "app_delete", nullable = false, columnDefinition = "boolean not null default false")
	private boolean appDelete;

	@Column(name = "view_metrics", nullable = false, columnDefinition = "boolean not null default false")
	private boolean viewMetrics;

	@Column(name = "view_sync_status", nullable = false, columnDefinition = "boolean not null default false")
	private boolean viewSyncStatus;

	@Column(name = "view_instances", nullable = false, columnDefinition = "boolean not null default false")
	private boolean viewInstances;

	@Column(name = "view_database_stats", nullable = false, columnDefinition = "boolean not null default false")
	private boolean viewDatabaseStats;

	@Column(name = "view_subscriptions", nullable = false, columnDefinition = "boolean not null default false")
	private boolean viewSubscriptions;

	@Column(name = "view_subscription_detail", nullable = false, columnDefinition = "boolean not null default false")
	private boolean viewSubscriptionDetail;

	@Column(name = "subscription_renew", nullable = false, columnDefinition = "boolean not null default false")
	private boolean subscriptionRenew;

	@Column(name = "subscription_activate_licence", nullable = false, columnDefinition = "boolean not null default false")
	private boolean subscriptionActivateLicence;

	@Column(name = "subscription_purge", nullable = false, columnDefinition = "boolean not null default false")
	private boolean subscriptionPurge;

	@Column(name = "view_payments", nullable = false, columnDefinition = "boolean not null default false")
	private boolean viewPayments;

	@Column(name = "manage_payments", nullable = false, columnDefinition = "boolean not null default false")
	private boolean managePayments;

	@Column(name = "view_promo_codes", nullable = false, columnDefinition = "boolean not null default false")
	private boolean viewPromoCodes;

	@Column(name = "manage_promo_codes", nullable = false, columnDefinition = "boolean not null default false")
	private boolean managePromoCodes;

	@Column(name = "manage_subscriptions", nullable = false, columnDefinition = "boolean not null default false")
	private boolean manageSubscriptions;

	@Column(name = "view_structures", nullable = false, columnDefinition = "boolean not null default false")
	private boolean viewStructures;

	@Column(name = "view_structure_detail", nullable = false, columnDefinition = "boolean not null default false")
	private boolean viewStructureDetail;

	@Column(name = "structure_purge", nullable = false, columnDefinition = "boolean not null default false")
	private boolean structurePurge;

	@Column(name = "manage_structures", nullable = false, columnDefinition = "boolean not null default false")
	private boolean manageStructures;

	@Column(name = "view_business_users", nullable = false, columnDefinition = "boolean not null default false")
	private boolean viewBusinessUsers;

	@Column(name = "view_business_user_detail", nullable = false, columnDefinition = "boolean not null default false")
	private boolean viewBusinessUserDetail;

	@Column(name = "manage_business_users", nullable = false, columnDefinition = "boolean not null default false")
	private boolean manageBusinessUsers;

	@Column(name = "view_client_messages", nullable = false, columnDefinition = "boolean not null default false")
	private boolean viewClientMessages;

	@Column(name = "manage_client_messages", nullable = false, columnDefinition = "boolean not null default false")
	private boolean manageClientMessages;

	/**
	 * The explicit initializer gives the same value as the boolean default, so this flag behaves
	 * like the others.
	 */
	@Column(name = "manage_support", nullable = false, columnDefinition = "boolean not null default false")
	private boolean manageSupport = false;

	@Column(name = "support_view_tickets", nullable = false, columnDefinition = "boolean not null default false")
	private boolean supportViewTickets;

	@Column(name = "support_create_tickets", nullable = false, columnDefinition = "boolean not null default false")
	private boolean supportCreateTickets;

	@Column(name = "support_change_status", nullable = false, columnDefinition = "boolean not null default false")
	private boolean supportChangeStatus;

	@Column(name = "support_assign_tickets", nullable = false, columnDefinition = "boolean not null default false")
	private boolean supportAssignTickets;

	@Column(name = "support_ticket_messages", nullable = false, columnDefinition = "boolean not null default false")
	private boolean supportTicketMessages;

	@Column(name = "support_internal_notes", nullable = false, columnDefinition = "boolean not null default false")
	private boolean supportInternalNotes;

	@Column(name = "support_edit_ticket", nullable = false, columnDefinition = "boolean not null default false")
	private boolean supportEditTicket;

	@Column(name = "support_close_tickets", nullable = false, columnDefinition = "boolean not null default false")
	private boolean supportCloseTickets;

	@Column(name = "support_subscribe_tickets", nullable = false, columnDefinition = "boolean not null default false")
	private boolean supportSubscribeTickets;

	/**
	 * Optional, and sized like an id, but mapped as a plain string with no relationship, so JPA
	 * does not check that it names an existing row.
	 */
	@Column(name = "local_partner_id", length = 36)
	private String localPartnerId;

	@Column(name = "view_partner_clients", nullable = false, columnDefinition = "boolean not null default false")
	private boolean viewPartnerClients;

	@Column(name = "view_partner_payments", nullable = false, columnDefinition = "boolean not null default false")
	private boolean viewPartnerPayments;

	@Column(name = "view_partner_commissions", nullable = false, columnDefinition = "boolean not null default false")
	private boolean viewPartnerCommissions;

	@Column(name = "manage_partner_promo_codes", nullable = false, columnDefinition = "boolean not null default false")
	private boolean managePartnerPromoCodes;

	@Column(name = "manage_local_partners", nullable = false, columnDefinition = "boolean not null default false")
	private boolean manageLocalPartners;

	@Column(name = "view_local_partners", nullable = false, columnDefinition = "boolean not null default false")
	private boolean viewLocalPartners;

	@Column(name = "view_suite_pay", nullable = false, columnDefinition = "boolean not null default false")
	private boolean viewSuitePay;

	@Column(name = "manage_suite_pay", nullable = false, columnDefinition = "boolean not null default false")
	private boolean manageSuitePay;

	@Column(name = "manage_suite_pay_fees", nullable = false, columnDefinition = "boolean not null default false")
	private boolean manageSuitePayFees;

	@Column(name = "view_suite_pay_transactions", nullable = false, columnDefinition = "boolean not null default false")
	private boolean viewSuitePayTransactions;

	/**
	 * Instances from the no-args constructor start enabled; the all-args constructor takes
	 * whatever value it is passed, and the database default of true covers rows inserted outside
	 * JPA.
	 */
	@Column(nullable = false, columnDefinition = "boolean not null default true")
	private boolean enabled = true;

	/**
	 * Nullable, and neither lifecycle callback sets or clears it, so it changes only through the
	 * setter.
	 */
	@Column(name = "banned_until")
	private OffsetDateTime bannedUntil;

	/**
	 * Always overwritten by onCreate, so a value set before the first persist is discarded.
	 */
	@Column(name = "created_at", nullable = false)
	private OffsetDateTime createdAt;

	/**
	 * Not-null, so it depends on onCreate having run before the insert.
	 */
	@Column(name = "updated_at", nullable = false)
	private OffsetDateTime updatedAt;

	/**
	 * Runs only when the entity is persisted through the persistence context. Rows inserted by
	 * native SQL skip it and must supply the id and both timestamps themselves.
	 */
	@PrePersist
	protected void onCreate() {
		// A null id, an empty string, or whitespace such as three spaces all count as missing and
		// get a fresh random UUID, so a blank id never reaches the primary key column.
		if (id == null || id.isBlank()) {
			id = UUID.randomUUID().toString();
		}
		// Reading the clock once makes createdAt and updatedAt identical on a new row, which lets
		// an unchanged row be recognised by equal timestamps.
		OffsetDateTime now = OffsetDateTime.now();
		createdAt = now;
		updatedAt = now;
	}

	/**
	 * Fires only when the provider flushes a detected change to this managed entity. Bulk JPQL or
	 * native updates bypass it and leave updatedAt stale.
	 */
	@PreUpdate
	protected void onUpdate() {
		// Only updatedAt moves here; createdAt keeps the value set at insert.
		updatedAt = OffsetDateTime.now();
	}
}
