/*
 * JPA entity that records one settlement amount applied to a supplier payment, filed under a
 * structure id and a payment id, with indexes that order rows by creation time; its insert hook
 * fills in any missing id, timestamps and amount.
 */
package com.pelralio.suite.store.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Règlement sur un {@link PaymentFournisseur}.
 */
@Entity
@Data
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "payment_fournisseur_reglement", indexes = {
        @Index(name = "idx_pf_reglement_structure_at", columnList = "structure_id, create_at"),
        @Index(name = "idx_pf_reglement_payment", columnList = "payment_fournisseur_id, create_at")
})
public class PaymentFournisseurReglement {

    // String key set in onCreate to a random UUID when null or blank, so callers may supply their
    // own.
    @Id
    private String id;

    @Column(name = "structure_id", nullable = false)
    private String structureId;

    @Column(name = "payment_fournisseur_id", nullable = false)
    private String paymentFournisseurId;

    // The all-args constructor can still pass null here, which onCreate turns back into 0.0.
    @Column(name = "montant", nullable = false)
    private Double montant = 0.0;

    /** Reste à payer après application. */
    @Column(name = "reste_apres")
    private Double resteApres;

    @Column(name = "event_type", length = 32)
    private String eventType;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at")
    private OffsetDateTime updateAt;

    // Runs only before insert; there is no update hook, so updateAt is never refreshed here.
    @PrePersist
    protected void onCreate() {
        if (id == null || id.isBlank()) {
            id = UUID.randomUUID().toString();
        }
        // A supplied createAt is kept unchanged.
        if (createAt == null) {
            createAt = OffsetDateTime.now();
        }
        if (updateAt == null) {
            // A new row gets equal timestamps, for example createAt 10:00 gives updateAt 10:00.
            updateAt = createAt;
        }
        if (montant == null) {
            montant = 0.0;
        }
    }
}
