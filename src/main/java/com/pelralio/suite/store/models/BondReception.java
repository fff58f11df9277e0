/*
 * Maps one goods-reception voucher row to the bond_reception table and fills in its own identity
 * before it is stored. The JPA lifecycle hooks run in a set order on insert: they normalise the
 * supplier id, assign a UUID and a BR-prefixed reference if these are missing, default the blank
 * columns, and then stamp the timestamps. The transient fields carry computed or related data for
 * JSON responses and are not written to the table.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelralio.suite.store.BondReceptionEquipement;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "bond_reception")
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class BondReception {

    /* ================= IDENTIFICATION ================= */

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "payment_fournisseur_id")
    private String paymentFournisseurId;

    // ✅ Réf auto
    @Column(name = "reference")
    private String reference;

    // Compte de l'employé (lecture seule, piloté par employeAccountId)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "employe_account_id", insertable = false, updatable = false)
    @JsonIgnore
    @ToString.Exclude
    private UserAccount employeAccount;

    // This column is the writable side of the employee link; set it to change which account the
    // voucher points to.
    @Column(name = "employe_account_id")
    private String employeAccountId;

    @Column(name = "no_camnion")
    private String noCamnion;

    @Column(name = "no_chauffeur")
    private String noChauffeur;

    @Column(name = "fourniseur_id")
    private String fourniseurId;

    @Column(name = "nom_fournisseur")
    private String nomFournisseur;


    @Column(name = "montant")
    private Double montant;

    @Column(name = "montant_payer")
    private Double montantPayer;


    @Column(name = "borderaux_url", length = 2000)
    private String borderauxUrl;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    /* ================= METADATA ================= */

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    // The transient fields are not persisted, so they must be filled again after each load.
    @Transient
    private String faitPar;

    @Transient
    private List<BondReceptionEquipement> bondReceptionEquipements;

    @Transient
    private PaymentFournisseur payment;

    @Transient
    private Double qteRecueTotal;

    /* ================= HOOKS ================= */

    @PrePersist
    protected void onCreate() {
        normalizeFournisseurId();
        // A caller-supplied id is kept, and a UUID is generated only when the id is null or empty.
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
        }

        // ✅ Génération automatique de la reference : BR-YYYYMMDD-XXXXX
        if (reference == null || reference.isEmpty()) {
            String prefix = "BR";

            // Format de la date : yyyyMMdd
            String date = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));

            // 5 chiffres aléatoires
            int randomNumber = ThreadLocalRandom.current().nextInt(10000, 100000);

            reference = prefix + "-" + date + "-" + randomNumber;
        }

        // Missing values become an empty string or 0 rather than null when the row is first
        // inserted.
        if (apiObjetId == null) apiObjetId = "";
        if (structureId == null) structureId = "";
        if (suiteDataVersion == null) suiteDataVersion = 0;

        // Both timestamps are non-nullable columns, and they are only set here on insert; each
        // gets its own now() call.
        createAt = OffsetDateTime.now();
        updateAt = OffsetDateTime.now();
    }


    @PreUpdate
    protected void onUpdate() {
        // Normalising on update as well stops a placeholder supplier id from being saved on later
        // edits.
        normalizeFournisseurId();
        updateAt = OffsetDateTime.now();
    }

    /**
     * Convertit les valeurs invalides ("", "null") en null
     */
    private void normalizeFournisseurId() {
        // Only the "null" check trims, so an input like " NULL " becomes null.
        if (fourniseurId != null && (fourniseurId.isEmpty() || "null".equalsIgnoreCase(fourniseurId.trim()))) {
            this.fourniseurId = null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BondReception)) return false;
        BondReception other = (BondReception) o;
        // Equality depends on the id alone, so two instances with a null id are equal only when
        // they are the same object.
        return id != null && id.equals(other.getId());
    }

    @Override
    public int hashCode() {
        // A constant hash stays the same when onCreate assigns the id, so an entity already held
        // in a HashSet can still be found.
        return BondReception.class.hashCode();
    }
}
