/*
 * JPA entity for one row of bon_livraison_equipement, linking an equipement_id to a
 * bon_livraison_id with a delivered quantity, an invoiced quantity and a delivery date. The
 * lifecycle callbacks give a new row a UUID id and set timestamps, but leave the timestamps alone
 * while a migration import is active.
 */
package com.pelralio.suite.store.models;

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

@Entity
@Table(name = "bon_livraison_equipement")
@Data
@NoArgsConstructor
@AllArgsConstructor

public class BonLivraisonEquipement implements Syncable<String> {

    @Id
    private String id;
    /**
     * The field name differs from the column name; Lombok derives getApiObectId and setApiObectId
     * from the field.
     */
    @Column(name = "api_object_id")
    private String apiObectId;
    @Column(name = "structure_id")
    private String structureId;
    @Column(name = "equipement_id")
    private String equipementId;
    @Column(name = "bon_livraison_id")
    private String bonLivraisonId;
    @Column(name = "qte_livre")
    private Double QteLivre;
    @Column(name = "qte_fact")
    private Double QteFact;
    @Column(name = "date_livraison")
    private OffsetDateTime dateLivraison;
    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;
    @Column(name = "update_at")
    private OffsetDateTime updateAt;
    @Column(name = "create_at")
    private OffsetDateTime createAt;

    /**
     * Unlike BonCommande, no text defaults are applied, so unset columns are inserted as NULL.
     */
    @PrePersist
    protected void onCreate() {
        if (this.id == null || this.id.isEmpty()) {
            this.id = UUID.randomUUID().toString();
        }
        // Les timestamps ne sont pas écrasés durant une migration.
        if (!MigrationImportContext.isActive()) {
            this.createAt = OffsetDateTime.now();
            this.updateAt = OffsetDateTime.now();
        }
    }

    /**
     * Only updateAt is refreshed; createAt keeps its insert value.
     */
    @PreUpdate
    protected void onUpdate() {
        if (!MigrationImportContext.isActive()) {
            this.updateAt = OffsetDateTime.now();
        }
    }

}
