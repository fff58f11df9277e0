package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.PartnerCommissionStatus;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Ligne de commission d'un partenaire, rattachée à un abonnement.
 */
@Entity
@Table(name = "partner_commission_entry")
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class PartnerCommissionEntry {

    /**
     * Holds a 36-character UUID string, generated in onCreate when absent.
     */
    @Id
    @Column(length = 36)
    private String id;

    /** Identifiant de l'agent (partenaire apporteur). */
    @Column(name = "local_partner_id", nullable = false, length = 36)
    private String localPartnerId;

    /** Abonnement source. */
    @Column(name = "abonnement_id", nullable = false, length = 36)
    private String abonnementId;

    /** Identifiant de l'historique de paiement source. */
    @Column(name = "payment_history_id", length = 36)
    private String paymentHistoryId;

    /** Montant de la commission. */
    @Column(nullable = false)
    private Double montant;

    /** Statut de la commission ; DUE par défaut à la création. */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private PartnerCommissionStatus statut;

    /** Demande de retrait à laquelle la ligne est rattachée. */
    @Column(name = "withdrawal_request_id", length = 36)
    private String withdrawalRequestId;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    /**
     * Runs once before the first insert, so ids, timestamps and statuses already set through the
     * builder or setters are kept and only missing values are filled in.
     */
    @PrePersist
    protected void onCreate() {
        // A blank id is treated like a missing one, so an empty string from the builder still gets
        // a fresh UUID instead of colliding on the primary key.
        if (id == null || id.isBlank()) {
            id = UUID.randomUUID().toString();
        }
        if (createAt == null) {
            createAt = OffsetDateTime.now();
        }
        // Gives the DUE default at creation, since the column is not nullable and the builder
        // leaves it null otherwise.
        if (statut == null) {
            statut = PartnerCommissionStatus.DUE;
        }
    }
}
