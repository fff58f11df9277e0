/*
 * JPA entity for one row of compta_compte_tiers, with lifecycle callbacks that fill defaults
 * before insert and stamp timestamps. Before the first persist, onCreate gives the row an id,
 * fills its timestamps, and replaces missing values with empty strings or fixed defaults. onUpdate
 * only refreshes updateAt. Both callbacks leave the timestamps alone while MigrationImportContext
 * reports an active import.
 */
package com.pelralio.suite.store.models.compta;

import com.pelralio.suite.store.models.Syncable;
import com.pelralio.suite.store.models.enums.ComptaTypeTiers;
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

@Entity @Table(name = "compta_compte_tiers")
@Data @NoArgsConstructor @AllArgsConstructor
public class ComptaCompteTiers implements Syncable<String> {

    @Id private String id;
    @Column(name = "api_objet_id") private String apiObjetId;
    @Column(name = "entite_metier_id") private String entiteMetierId;
    @Column(name = "structure_id") private String structureId;
    /**
     * Though deprecated, onCreate still reads this field to fill a blank numeroCompte: codeTiers
     * 411001 gives "411001", and a null codeTiers gives "".
     */
    @Deprecated @Column(name = "code_tiers") private Long codeTiers;
    @Column(name = "numero_compte") private String numeroCompte;
    @Enumerated(EnumType.STRING) @Column(name = "type_tiers", length = 20) private ComptaTypeTiers typeTiers;
    @Column(name = "compte_collectif_id") private String compteCollectifId;
    @Column(name = "intitule") private String intitule;
    @Column(name = "telephone") private String telephone;
    @Column(name = "email") private String email;
    @Column(name = "adresse") private String adresse;
    @Column(name = "compte_rattachement") private Long compteRattachement;
    @Column(name = "intitule_compte_collectif") private String intituleCompteCollectif;
    @Column(name = "ville") private String ville;
    @Column(name = "pays") private String pays;
    @Column(name = "numero_contribuable") private String numeroContribuable;
    @Column(name = "registre_commerce") private String registreCommerce;
    @Column(name = "plafond_credit") private Double plafondCredit;
    @Column(name = "delai_paiement") private Integer delaiPaiement;
    @Column(name = "actif") private Boolean actif;
    @Column(name = "suite_data_version") private Integer suiteDataVersion;
    /**
     * Both stamps are non-nullable, but onCreate does not set them during a migration import, so
     * the importer must supply them.
     */
    @Column(name = "create_at", nullable = false) private OffsetDateTime createAt;
    @Column(name = "update_at", nullable = false) private OffsetDateTime updateAt;
    @Column(name = "delete_at") private OffsetDateTime deleteAt;

    @PrePersist protected void onCreate() {
        // An empty-string id is treated like null and replaced by a random UUID.
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        // Each stamp calls now() on its own, so createAt and updateAt can differ by a few
        // microseconds.
        if (!MigrationImportContext.isActive()) { createAt = OffsetDateTime.now(); updateAt = OffsetDateTime.now(); }
        // Null text columns become empty strings. Values the caller set, even blank ones, are
        // kept, except a blank numeroCompte.
        if (apiObjetId == null) apiObjetId = "";
        if (structureId == null) structureId = "";
        // Numéro de compte par défaut dérivé du code tiers
        if (numeroCompte == null || numeroCompte.isBlank()) numeroCompte = codeTiers != null ? codeTiers.toString() : "";
        if (typeTiers == null) typeTiers = ComptaTypeTiers.AUTRE;
        if (intituleCompteCollectif == null) intituleCompteCollectif = "";
        if (intitule == null) intitule = "";
        if (telephone == null) telephone = "";
        if (email == null) email = "";
        if (adresse == null) adresse = "";
        if (ville == null) ville = "";
        if (pays == null) pays = "";
        if (numeroContribuable == null) numeroContribuable = "";
        if (registreCommerce == null) registreCommerce = "";
        // Only a null actif defaults to true; an explicit false is kept.
        if (actif == null) actif = true;
        if (suiteDataVersion == null) suiteDataVersion = 0;
    }
    /**
     * No defaults are reapplied here, so a field set back to null after insert is stored as null.
     */
    @PreUpdate protected void onUpdate() {
        if (!MigrationImportContext.isActive()) {
            updateAt = OffsetDateTime.now();
        }
    }
}
