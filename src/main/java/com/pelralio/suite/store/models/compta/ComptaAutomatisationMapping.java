/*
 * JPA entity mapping a business object of a given type within a structure to its chart-of-accounts
 * entries for charge, revenue, purchase and stock, with a data version and timestamps, and exposed
 * through Syncable<String>. Before insert, onCreate assigns a missing id and fills null fields
 * with defaults. Before update, onUpdate refreshes updateAt. While MigrationImportContext is
 * active, both callbacks leave the timestamps exactly as supplied.
 */
package com.pelralio.suite.store.models.compta;

import com.pelralio.suite.store.models.Syncable;
import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "compta_automatisation_mapping")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ComptaAutomatisationMapping implements Syncable<String> {
    
    /**
     * The database does not generate the id; onCreate assigns one before insert when it is null or
     * empty.
     */
    @Id
    private String id;
    
    @Column(name = "api_objet_id")
    private String apiObjetId; // ID de l'objet métier
    
    @Column(name = "structure_id", nullable = false)
    private String structureId;
    
    @Column(name = "type", nullable = false, length = 50)
    private String type;
    
    // Comptes du plan comptable
    @Column(name = "compte_charge_plan_id")
    private String compteChargePlanId;
    
    @Column(name = "compte_revenu_plan_id")
    private String compteRevenuPlanId;
    
    @Column(name = "compte_achat_plan_id")
    private String compteAchatPlanId;

    @Column(name = "compte_stock_plan_id")
    private String compteStockPlanId;
    
    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;
    
    @Column(name = "create_at", nullable = false)
    private java.time.OffsetDateTime createAt;
    
    @Column(name = "update_at", nullable = false)
    private java.time.OffsetDateTime updateAt;
    
    /**
     * deleteAt is the only nullable timestamp, and neither callback sets it.
     */
    @Column(name = "delete_at")
    private java.time.OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        // An id of null or "" gets a new random UUID string, while any other supplied id is kept
        // unchanged.
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
        }
        // During a migration import both timestamps keep the imported values, so the import must
        // supply them because both columns are not-null.
        if (!MigrationImportContext.isActive()) {
            // These are two separate now() calls, so createAt and updateAt can differ by a tiny
            // amount.
            createAt = java.time.OffsetDateTime.now();
            updateAt = java.time.OffsetDateTime.now();
        }
        if (apiObjetId == null) apiObjetId = "";
        // A null structureId becomes "", which lets the not-null column accept the insert.
        if (structureId == null) structureId = "";
        if (compteChargePlanId == null) compteChargePlanId = "";
        if (compteRevenuPlanId == null) compteRevenuPlanId = "";
        if (compteStockPlanId == null) compteStockPlanId = "";
        if (compteAchatPlanId == null) compteAchatPlanId = "";
        // The version defaults to 0 only when it was never set, so an explicit value survives the
        // insert.
        if (suiteDataVersion == null) suiteDataVersion = 0;
    }

    @PreUpdate
    protected void onUpdate() {
        // createAt is never touched on update, and outside a migration import only updateAt moves
        // forward.
        if (!MigrationImportContext.isActive()) {
            updateAt = java.time.OffsetDateTime.now();
        }
    }
}
