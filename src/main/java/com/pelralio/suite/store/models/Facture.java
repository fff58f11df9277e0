/*
 * Maps one invoice row of the facture table and normalizes its fields in JPA lifecycle callbacks
 * before each insert and update. On insert, onCreate assigns a UUID id when none is set and takes
 * both timestamps from BackdateContext when it is active. It also turns null required text into
 * empty strings, empty optional ids into null and null amounts and flags into zero or false, and
 * gives a missing payment list a single cash entry. On update, onUpdate repeats only the id and
 * replacement-chain cleanup, and it refreshes updateAt unless MigrationImportContext is active.
 * Each association field is read-only and shares its column with a plain id string, so links are
 * changed by setting the id string.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.pelralio.suite.store.config.LenientStringListDeserializer;
import com.pelralio.suite.store.config.StringListConverter;
import com.pelralio.suite.store.models.enums.DeliveryStatus;
import com.pelralio.suite.store.models.enums.FactureStatus;
import com.pelralio.suite.store.models.enums.PayementType;
import com.pelralio.suite.store.support.BackdateContext;
import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates accessors, equals, hashCode and both constructors; the ignored JSON properties
 * keep proxy internals out of the JSON when a lazily loaded instance is serialized.
 */
@Entity
@Table(name = "facture")
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
public class Facture {

    // Filled with a random UUID string in onCreate when null or empty, so callers may persist
    // without choosing an id.
    @Id
    private String id;
    
    @Column(name = "api_objet_id")
    private String apiObjetId;
    
    @Column(name = "structure_id")
    private String structureId;
    
    // Declared unique at the column level; onCreate stores an empty string rather than null when
    // no reference is given.
    @Column(name = "reference", unique = true)
    private String reference;
    
    @Column(name = "no_facture")
    private String noFacture;
    
    @Column(name = "code_promo")
    private String codePromo;
    
    @Column(name = "recette_description", columnDefinition = "TEXT")
    private String recetteDescription;
    
    @Column(name = "tache_id")
    private String tacheId;
    
    @Column(name = "devis_id")
    private String devisId;
    
    @Column(name = "client_id")
    private String clientId;
    
    // Read-only view of client_id: insertable and updatable are false, so only clientId is written
    // and this field is loaded lazily on access.
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = Client.class)
    @JoinColumn(insertable = false, updatable = false, name = "client_id")
    private Client client;
    
    // Same read-only pattern as client; vendeurId is the field that gets persisted.
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = UserAccount.class)
    @JoinColumn(insertable = false, updatable = false, name = "vendeur_id")
    private UserAccount vendeur;
    
    @Column(name = "vendeur_id")
    private String vendeurId;
    
    @Column(name = "prestataire_id")
    private String prestataireId;

    // Read-only association on prestataire_id; the stored value comes from prestataireId after
    // normalizePrestataireId.
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = UserAccount.class)
    @JoinColumn(insertable = false, updatable = false, name = "prestataire_id")
    private UserAccount prestataire;
    
    @Column(name = "depositaire_id")
    private String depositaireId;
    
    @Column(name = "space_id")
    private String spaceId;
    
    // The monetary fields default to 0.0 only on insert; a null set later survives an update.
    @Column(name = "montant_total")
    private Double montantTotal;
    
    @Column(name = "recorded_by")
    private String recordedBy;
    
    @Column(name = "hors_machine_rapport_id")
    private String horsMachineRapportId;

    // The replacement-chain fields and encaissementPhoto go through blankToNull on both insert and
    // update, so whitespace-only values are never stored.
    @Column(name = "remplace_facture_id")
    private String remplaceFactureId;

    @Column(name = "remplacee_par_facture_id")
    private String remplaceeParFactureId;

    @Column(name = "remplacee_par_reference")
    private String remplaceeParReference;

    @Column(name = "chaine_racine_id")
    private String chaineRacineId;

    @Column(name = "encaissement_photo", columnDefinition = "TEXT")
    private String encaissementPhoto;

    @Column(name = "montant_total_ht")
    private Double montantTotalHt;
    
    @Column(name = "reste_apayer")
    private Double resteApayer;
    
    @Column(name = "montant_main_oeuvre")
    private Double montantMainOeuvre;
    
    @Column(name = "montant_marge_materiel")
    private Double montantMargeMateriel;
    
    @Column(name = "montant_recu")
    private Double montantRecu;
    
    @Column(name = "montant_remis")
    private Double montantRemis;
    
    @Column(name = "remise")
    private Double remise;
    
    @Column(name = "not_printed")
    private Boolean notPrinted;
    
    /** {@code true} si la facture provient de la suite Resto. */
    @Column(name = "from_resto", nullable = false)
    private Boolean fromResto;
    
    @Enumerated(EnumType.STRING)
    @Column(name = "facture_status")
    private FactureStatus factureStatus;
    
    @Enumerated(EnumType.STRING)
    @Column(name = "delivery_status")
    private DeliveryStatus deliveryStatus;
    
    // Defaulted in onCreate to a one-element list holding ESPECE when null or empty.
    @Enumerated(EnumType.STRING)
    @Column(name = "payement_types")
    private List<PayementType> payementTypes = new ArrayList<>();

    @Column(name = "date_de_livraison")
    private OffsetDateTime dateDeLivraison;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;
    
    // Set only by onCreate; onUpdate never touches it.
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;
    
    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;
    
    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;
    
    @Column(name = "deleted_by")
    private String deletedBy;

    // Read-only association on the same deleted_by column as the deletedBy string.
    @jakarta.persistence.ManyToOne(fetch = jakarta.persistence.FetchType.LAZY, targetEntity = com.pelralio.suite.store.models.UserAccount.class)
    @jakarta.persistence.JoinColumn(insertable = false, updatable = false, name = "deleted_by")
    private UserAccount deletedByUser;

    @Column(name = "delete_motif_description", columnDefinition = "TEXT")
    private String deleteMotifDescription;
    
    // Transient fields are not stored in the table, but Lombok getters still expose them to
    // Jackson.
    @Transient
    private List<Equipement> equipements;
    @Transient
    private UserAccount depositaire;
    
    /** Lignes de document liées à la facture. */
    @Transient
    private List<DocumentLiee> documentLiee;
    
    // Stored as one TEXT column through the converter, while JSON input goes through the lenient
    // deserializer instead of the default list handling.
    @Column(name = "note_client", columnDefinition = "TEXT")
    @Convert(converter = StringListConverter.class)
    @JsonDeserialize(using = LenientStringListDeserializer.class)
    private List<String> noteClient;
    
    @PrePersist
    protected void onCreate() {
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
        }
        // With a backdate, both timestamps get the same value; otherwise now() is called twice, so
        // createAt and updateAt can differ slightly.
        if (BackdateContext.isActive()) {
            createAt = BackdateContext.getDate();
            updateAt = BackdateContext.getDate();
        } else {
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        
        // For these two fields, the isEmpty test changes nothing because an empty value is simply
        // kept; only null becomes an empty string.
        if (apiObjetId == null || apiObjetId.isEmpty()) {
            apiObjetId = "";
        }
        if (structureId == null || structureId.isEmpty()) {
            structureId = "";
        }
        if (reference == null) {
            reference = "";
        }
        if (noFacture == null) {
            noFacture = "";
        }
        if (codePromo == null) {
            codePromo = "";
        }
        if (recetteDescription == null) {
            recetteDescription = "";
        }
        // Optional ids become null when empty, but a whitespace-only id such as " " is kept,
        // unlike the blankToNull fields.
        if (tacheId != null && tacheId.isEmpty()) {
            tacheId = null;
        }
        if (devisId != null && devisId.isEmpty()) {
            devisId = null;
        }
        if (clientId != null && clientId.isEmpty()) {
            clientId = null;
        }
        if (vendeurId != null && vendeurId.isEmpty()) {
            vendeurId = null;
        }
        // Prestataire gets its own method because it must also clear the literal text null.
        normalizePrestataireId();
        if (depositaireId != null && depositaireId.isEmpty()) {
            depositaireId = null;
        }
        if (spaceId != null && spaceId.isEmpty()) {
            spaceId = null;
        }
        if (montantTotal == null) {
            montantTotal = 0.0;
        }
        if (montantTotalHt == null) {
            montantTotalHt = 0.0;
        }
        if (resteApayer == null) {
            resteApayer = 0.0;
        }
        if (montantMainOeuvre == null) {
            montantMainOeuvre = 0.0;
        }
        if (montantMargeMateriel == null) {
            montantMargeMateriel = 0.0;
        }
        if (montantRecu == null) {
            montantRecu = 0.0;
        }
        if (montantRemis == null) {
            montantRemis = 0.0;
        }
        if (remise == null) {
            remise = 0.0;
        }
        if (notPrinted == null) {
            notPrinted = false;
        }
        if (fromResto == null) {
            fromResto = false;
        }
        // For example, null or an empty list becomes [ESPECE]; a non-empty list such as [ESPECE,
        // CHEQUE] is kept unchanged.
        if (payementTypes == null || payementTypes.isEmpty()) {
            payementTypes = new ArrayList<>();
            payementTypes.add(PayementType.ESPECE);
        }
        if (suiteDataVersion == null) {
            suiteDataVersion = 0;
        }
        remplaceFactureId = blankToNull(remplaceFactureId);
        remplaceeParFactureId = blankToNull(remplaceeParFactureId);
        remplaceeParReference = blankToNull(remplaceeParReference);
        chaineRacineId = blankToNull(chaineRacineId);
        encaissementPhoto = blankToNull(encaissementPhoto);
    }

    // Returns null for null, empty or whitespace-only input and otherwise returns the value
    // unchanged, so "  " becomes null and " A1 " stays " A1 ".
    private static String blankToNull(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return value;
    }

    // Unlike onCreate, this callback does not reapply defaults or the empty-id rules, so only
    // prestataireId and the blankToNull fields are cleaned here. BackdateContext is not consulted.
    @PreUpdate
    protected void onUpdate() {
        normalizePrestataireId();
        remplaceFactureId = blankToNull(remplaceFactureId);
        remplaceeParFactureId = blankToNull(remplaceeParFactureId);
        remplaceeParReference = blankToNull(remplaceeParReference);
        chaineRacineId = blankToNull(chaineRacineId);
        encaissementPhoto = blankToNull(encaissementPhoto);
        // During a migration import, updateAt keeps whatever value was set on the entity, so
        // imported timestamps are preserved.
        if (!MigrationImportContext.isActive()) {
            updateAt = OffsetDateTime.now();
        }
    }

    /** Ramène un identifiant vide ou valant "null" (quelle que soit la casse) à null. */
    private void normalizePrestataireId() {
        // The value is trimmed only for the comparison: " NULL " becomes null, but "  " is neither
        // empty nor the word null after trimming and is kept as is.
        if (prestataireId != null && (prestataireId.isEmpty() || "null".equalsIgnoreCase(prestataireId.trim()))) {
            prestataireId = null;
        }
    }
}
