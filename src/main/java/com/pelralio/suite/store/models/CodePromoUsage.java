/*
 * JPA entity that records one application of a promo code to an invoice. It stores the code's
 * details as they were at that moment in the snapshot fields, and the invoice amounts as they were
 * computed. The table's unique constraint on facture_id allows at most one usage row per invoice.
 * Before the first insert, the @PrePersist hook fills in a missing id, the timestamps and any null
 * amounts.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.CodePromoType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.Data;

@Data
@Entity
@Table(
        name = "code_promo_usage",
        uniqueConstraints = @UniqueConstraint(
                name = "uk_code_promo_usage_facture",
                columnNames = "facture_id"
        )
)
public class CodePromoUsage {

    @Id
    private String id;

    @Column(name = "structure_id", nullable = false)
    private String structureId;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    /**
     * The table-level unique constraint is on this column alone, so the database rejects a second
     * usage row for the same invoice.
     */
    @Column(name = "facture_id", nullable = false)
    private String factureId;

    @Column(name = "code_promo_client_id", nullable = false)
    private String codePromoClientId;

    @Column(name = "code_promo_snapshot", nullable = false)
    private String codePromoSnapshot;

    @Enumerated(EnumType.STRING)
    @Column(name = "code_promo_type_snapshot")
    private CodePromoType codePromoTypeSnapshot;

    private String nomPromoteurSnapshot;
    private String telephonePromoteurSnapshot;
    private String emailPromoteurSnapshot;

    @Column(columnDefinition = "TEXT")
    private String descriptionSnapshot;

    private Double remiseValueSnapshot;
    private Boolean remisePercentModeSnapshot;
    private Double ristourneValueSnapshot;
    private Boolean ristournePercentModeSnapshot;

    /**
     * Each of these four amounts is set to 0.0 on insert if still null.
     */
    private Double montantFactureBrut;
    private Double montantRemiseApplique;
    private Double montantFactureNet;
    private Double montantRistourneApplique;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @Column(name = "applied_at", nullable = false)
    private OffsetDateTime appliedAt;

    @Column(name = "reversed_at")
    private OffsetDateTime reversedAt;

    @Column(name = "update_at")
    private OffsetDateTime updateAt;

    @PrePersist
    void onCreate() {
        // A blank id such as "" or "  " is also replaced, so every new row gets a random UUID
        // string unless a non-blank id was set.
        if (id == null || id.isBlank()) {
            id = UUID.randomUUID().toString();
        }
        if (appliedAt == null) {
            appliedAt = OffsetDateTime.now();
        }
        // Copying appliedAt makes a new row's two timestamps equal, including when appliedAt
        // itself was just set to now.
        if (updateAt == null) {
            updateAt = appliedAt;
        }
        // This defaulting runs only before the first persist, because @PrePersist does not fire on
        // updates, so an amount set to null later stays null.
        if (montantFactureBrut == null) {
            montantFactureBrut = 0.0;
        }
        if (montantRemiseApplique == null) {
            montantRemiseApplique = 0.0;
        }
        if (montantFactureNet == null) {
            montantFactureNet = 0.0;
        }
        if (montantRistourneApplique == null) {
            montantRistourneApplique = 0.0;
        }
    }
}
