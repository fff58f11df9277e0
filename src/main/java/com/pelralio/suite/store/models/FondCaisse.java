/*
 * JPA entity mapping one row of table fond_caisse, with Lombok generating accessors and
 * constructors. Before the first insert, onCreate assigns a random UUID id when none is given,
 * replaces null text fields with empty strings and null numbers with zero, and stamps both
 * timestamps. Before each update, onUpdate refreshes updateAt. Both callbacks skip timestamping
 * while MigrationImportContext reports an active import.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.PayementType;
import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "fond_caisse")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FondCaisse implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "vendeur_id")
    private String vendeurId;

    @Column(name = "montant_total")
    private Double montantTotal;

    /**
     * Stored as the constant's name, so renaming a PayementType constant breaks reading rows
     * already saved with the old name.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "payement_type")
    private PayementType payementType;

    @Column(name = "titre")
    private String titre;

    @Column(name = "montant_initiale")
    private Double montantInitiale;

    @Column(name = "montant_final")
    private Double montantFinal;

    @Column(name = "comment", columnDefinition = "TEXT")
    private String comment;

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
        // A caller-supplied id is kept, so an entity created elsewhere retains its identifier.
        if (this.id == null || this.id.isEmpty()) {
            this.id = UUID.randomUUID().toString();
        }

        // During an import, the supplied createAt and updateAt are kept as given; both columns are
        // declared non-null, so imported entities need them set.
        if (!MigrationImportContext.isActive()) {
            this.createAt = OffsetDateTime.now();
            this.updateAt = OffsetDateTime.now();
        }

        if (this.apiObjetId == null || this.apiObjetId.isEmpty()) {
            this.apiObjetId = "";
        }

        if (this.structureId == null || this.structureId.isEmpty()) {
            this.structureId = "";
        }

        if (this.vendeurId == null || this.vendeurId.isEmpty()) {
            this.vendeurId = "";
        }

        // Defaults apply only on insert; onUpdate does not reapply them, so a field set back to
        // null before an update stays null.
        if (this.montantTotal == null) {
            this.montantTotal = 0.0;
        }

        if (this.montantInitiale == null) {
            this.montantInitiale = 0.0;
        }

        if (this.montantFinal == null) {
            this.montantFinal = 0.0;
        }

        if (this.titre == null) {
            this.titre = "";
        }

        if (this.comment == null) {
            this.comment = "";
        }

        if (this.suiteDataVersion == null) {
            this.suiteDataVersion = 0;
        }
    }

    @PreUpdate
    protected void onUpdate() {
        // createAt is never changed after insert; only updateAt moves on later saves.
        if (!MigrationImportContext.isActive()) {
            this.updateAt = OffsetDateTime.now();
        }
    }
}
