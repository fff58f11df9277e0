/*
 * JPA entity for one account-balance row of a structure, holding the account number and label,
 * debit and credit totals, and debit and credit balances, mapped to table compta_balance and
 * implementing Syncable keyed by String. Before insert, onCreate assigns an id when none is set,
 * stamps both timestamps and replaces nulls with defaults. Before update, onUpdate refreshes
 * updateAt. Both callbacks skip the timestamp writes while MigrationImportContext.isActive() is
 * true, so imported rows keep the timestamps they arrive with.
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

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor @AllArgsConstructor
@Entity
@Table(name = "compta_balance")
public class ComptaBalance implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "numero_compte")
    private String numeroCompte;

    @Column(name = "intitule_compte")
    private String intituleCompte;

    /**
     * The amounts are boxed Double so they can be null before insert, where onCreate turns null
     * into 0.0.
     */
    @Column(name = "montant_debite")
    private Double montantDebite;
    @Column(name = "montant_credite")
    private Double montantCredite;
    @Column(name = "solde_debiteur")
    private Double soldeDebiteur;
    @Column(name = "solde_crediteur")
    private Double soldeCrediteur;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    /**
     * Not nullable, yet onCreate leaves it alone during a migration import, so an imported row
     * must already carry createAt and updateAt or the insert fails.
     */
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        // An empty string counts as no id as well, while a preset non-empty id, such as an
        // imported one, is kept.
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
        }
        // Pendant un import de migration, les horodatages fournis sont conservés
        if (!MigrationImportContext.isActive()) {
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        // Null text columns become "" and null numbers become 0, so a new row has no nulls here;
        // deleteAt stays null.
        if (apiObjetId == null)     apiObjetId = "";
        if (structureId == null)    structureId = "";
        if (numeroCompte == null)   numeroCompte = "";
        if (intituleCompte == null) intituleCompte = "";
        if (montantDebite == null)  montantDebite = 0.0;
        if (montantCredite == null) montantCredite = 0.0;
        if (soldeDebiteur == null)  soldeDebiteur = 0.0;
        if (soldeCrediteur == null) soldeCrediteur = 0.0;
        if (suiteDataVersion == null) suiteDataVersion = 0;
    }

    @PreUpdate
    protected void onUpdate() {
        // Only updateAt moves on update, and createAt keeps its insert value.
        if (!MigrationImportContext.isActive()) {
            updateAt = OffsetDateTime.now();
        }
    }
}
