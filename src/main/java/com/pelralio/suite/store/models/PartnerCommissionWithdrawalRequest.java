/*
 * Maps a local partner's request to withdraw commission onto
 * partner_commission_withdrawal_request: the total amount, an enum status, notes from the partner
 * and the admin, a rejection reason and payout details. onCreate is the only lifecycle hook and
 * fills a missing id, requestedAt and a PENDING status. There is no update timestamp, so
 * processing is recorded only through processedAt and processedByAdminId, which the caller sets.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.PartnerCommissionWithdrawalStatus;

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
 * Demande de retrait des commissions d'un partenaire local.
 */
@Entity
@Table(name = "partner_commission_withdrawal_request")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PartnerCommissionWithdrawalRequest {

    @Id
    @Column(length = 36)
    private String id;

    @Column(name = "local_partner_id", nullable = false, length = 36)
    private String localPartnerId;

    @Column(name = "montant_total", nullable = false)
    private Double montantTotal;

    /**
     * Stored by constant name. A request built with the Lombok builder and no statut reaches
     * onCreate with a null status and becomes PENDING.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "statut", nullable = false, length = 20)
    private PartnerCommissionWithdrawalStatus statut;

    @Column(name = "partner_note", columnDefinition = "TEXT")
    private String partnerNote;

    @Column(name = "admin_note", columnDefinition = "TEXT")
    private String adminNote;

    @Column(name = "motif_rejet", columnDefinition = "TEXT")
    private String motifRejet;

    @Column(name = "requested_at", nullable = false)
    private OffsetDateTime requestedAt;

    @Column(name = "processed_at")
    private OffsetDateTime processedAt;

    @Column(name = "processed_by_admin_id", length = 36)
    private String processedByAdminId;

    /**
     * payoutId, payoutPhone and payoutProvider are plain nullable strings with no mapped relation.
     */
    @Column(name = "payout_id", length = 36)
    private String payoutId;

    @Column(name = "payout_phone", length = 32)
    private String payoutPhone;

    @Column(name = "payout_provider", length = 64)
    private String payoutProvider;

    @PrePersist
    protected void onCreate() {
        if (id == null || id.isBlank()) id = UUID.randomUUID().toString();
        if (requestedAt == null) requestedAt = OffsetDateTime.now();
        if (statut == null) statut = PartnerCommissionWithdrawalStatus.PENDING;
    }
}
