/*
 * JPA entity for one storefront order, keyed by a string id and tied to a structure by
 * structureId. It keeps the processing status (statut) and the payment status (paymentStatut) in
 * separate columns, and stores the order lines as a JSON text column. The @PrePersist callback
 * fills any value the caller left empty before the first insert. The @PreUpdate callback refreshes
 * updateAt on every later update.
 */
package com.pelralio.suite.store.catalogue.entity;

import com.pelralio.suite.store.models.Syncable;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Commande passée sur la vitrine en ligne d'une structure. Le statut de traitement (statut) et
 * celui du paiement (paymentStatut : PAYE / NON_PAYE) sont séparés. Table synchronisée
 * (suite_data_version, voir UniqueIndexMigration).
 */
@Entity
@Table(name = "storefront_order")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StorefrontOrder implements Syncable<String> {

    /**
     * String key of up to 64 characters; onCreate assigns a random UUID when it is null or blank.
     */
    @Id
    @Column(length = 64)
    private String id;

    @Column(name = "structure_id", nullable = false, length = 64)
    private String structureId;

    @Column(name = "reference", nullable = false, length = 80)
    private String reference;

    @Column(name = "client_name")
    private String clientName;

    @Column(name = "client_phone", length = 64)
    private String clientPhone;

    @Column(name = "client_email")
    private String clientEmail;

    /**
     * Order total as a Double; onCreate stores 0.0 when it is null so the non-null column accepts
     * the insert.
     */
    @Column(name = "montant", nullable = false)
    private Double montant;

    /**
     * Processing status; an insert without a value gets "EN_ATTENTE".
     */
    @Column(name = "statut", nullable = false, length = 40)
    private String statut;

    /**
     * Payment status, separate from statut; an insert without a value gets "NON_PAYE".
     */
    @Column(name = "payment_statut", nullable = false, length = 40)
    private String paymentStatut;

    @Column(name = "payment_mode", length = 60)
    private String paymentMode;

    /** Lignes de la commande, en JSON. */
    @Column(name = "lignes_json", columnDefinition = "TEXT")
    private String lignesJson;

    @Column(name = "suite_pay_ref")
    private String suitePayRef;

    @Column(name = "payment_url", length = 1000)
    private String paymentUrl;

    @Column(name = "notes", columnDefinition = "TEXT")
    private String notes;

    @Column(name = "facture_id", length = 64)
    private String factureId;

    @Column(name = "facture_reference", length = 80)
    private String factureReference;

    @Column(name = "resto_commande_id", length = 64)
    private String restoCommandeId;

    @Column(name = "table_id")
    private String tableId;

    /** Vrai une fois l'alerte WhatsApp envoyée au caissier (réservé par claimCashierAlert). */
    @Column(name = "cashier_alert_sent", nullable = false)
    private Boolean cashierAlertSent;

    /**
     * Sync version counter; onCreate starts it at 0 when the caller gives none.
     */
    @Column(name = "suite_data_version")
    private Long suiteDataVersion;

    /**
     * Creation time; onCreate fills it only when it is null, so a time set by the caller is kept.
     */
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at")
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        // A single timestamp, so createAt and updateAt get the same instant when both are empty.
        OffsetDateTime now = OffsetDateTime.now();
        // Blank counts as missing: an id of "  " is replaced with a UUID as well.
        if (id == null || id.isBlank()) id = UUID.randomUUID().toString();
        if (createAt == null) createAt = now;
        if (updateAt == null) updateAt = now;
        if (montant == null) montant = 0.0;
        if (statut == null) statut = "EN_ATTENTE";
        if (paymentStatut == null) paymentStatut = "NON_PAYE";
        // The cashier alert flag must be false rather than null because the column is non-null.
        if (cashierAlertSent == null) cashierAlertSent = false;
        if (suiteDataVersion == null) suiteDataVersion = 0L;
    }

    @PreUpdate
    protected void onUpdate() {
        // Runs before every update, so it overwrites any updateAt the caller set.
        updateAt = OffsetDateTime.now();
    }
}
