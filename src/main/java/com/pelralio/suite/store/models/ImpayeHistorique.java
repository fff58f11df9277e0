/*
 * JPA entity for one event in the history of an invoice's unpaid balance. Each row records the
 * balance before and after the event, the change between them, an optional event amount and an
 * optional transaction reference. A pre-persist hook fills in any missing id, timestamps, balances
 * and delta before the insert. The two composite indexes let the database find rows by structure
 * or by invoice, then by creation time.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.ImpayeEventType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok's generated equals and hashCode compare every field, so two instances are equal only when
 * all their column values match.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(
    name = "impaye_historique",
    indexes = {
        @Index(name = "idx_impaye_hist_structure_at", columnList = "structure_id, create_at"),
        @Index(name = "idx_impaye_hist_facture_at", columnList = "facture_id, create_at")
    }
)
public class ImpayeHistorique {

    @Id
    private String id;

    @Column(name = "structure_id", nullable = false)
    private String structureId;

    @Column(name = "facture_id", nullable = false)
    private String factureId;

    @Enumerated(EnumType.STRING)
    @Column(name = "event_type", nullable = false, length = 32)
    private ImpayeEventType eventType;

    @Column(name = "solde_avant", nullable = false)
    private Double soldeAvant = 0D;

    @Column(name = "solde_apres", nullable = false)
    private Double soldeApres = 0D;

    @Column(name = "delta", nullable = false)
    private Double delta;

    @Column(name = "montant_event")
    private Double montantEvent;

    @Column(name = "transaction_id")
    private String transactionId;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at")
    private OffsetDateTime updateAt;

    @PrePersist
    protected void onCreate() {
        // A blank id is replaced as well as a null one, while any non-blank id set by the caller
        // is kept.
        if (this.id == null || this.id.isBlank()) {
            this.id = UUID.randomUUID().toString();
        }
        if (this.createAt == null) {
            this.createAt = OffsetDateTime.now();
        }
        if (this.updateAt == null) {
            // On a fresh row, updateAt equals createAt unless the caller set it.
            this.updateAt = this.createAt;
        }
        if (this.soldeAvant == null) {
            this.soldeAvant = 0D;
        }
        if (this.soldeApres == null) {
            this.soldeApres = 0D;
        }
        // This step runs after the balance defaults above, so the subtraction never unboxes a
        // null; for example, soldeAvant 150 and soldeApres 100 give a delta of -50. A delta
        // supplied by the caller is kept even if it disagrees with the balances.
        if (this.delta == null) {
            this.delta = Double.valueOf(this.soldeApres - this.soldeAvant);
        }
    }
}
