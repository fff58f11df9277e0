/*
 * Maps rows of the pannier table as a JPA entity and fills their defaults through lifecycle
 * callbacks. Each relation shares its column with a plain id string. Because the relation is
 * mapped with insertable and updatable false, only the id string is written. Before an insert,
 * onCreate gives a missing id a random UUID, replaces null text and amounts with empty strings and
 * zeros, and defaults payment types. Before an update, onUpdate refreshes updateAt. Both callbacks
 * leave timestamps alone while MigrationImportContext is active.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelralio.suite.store.config.StringListConverter;
import com.pelralio.suite.store.models.enums.DeliveryStatus;
import com.pelralio.suite.store.models.enums.FactureStatus;
import com.pelralio.suite.store.models.enums.PayementType;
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

@Entity
@Table(name = "pannier")
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
public class Pannier implements Syncable<String> {
    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    // --- Relations ---
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = Structure.class)
    @JoinColumn(name = "structure_id", insertable = false, updatable = false)
    @JsonIgnore
    private Structure structure;

    // This is the writable copy of structure_id, so setting only the structure relation does not
    // change the stored value.
    @Column(name = "structure_id", nullable = false)
    private String structureId;

    @Column(name = "reference")
    private String reference;

    @Column(name = "client_id")
    private String clientId;

    // The relation is read-only. Change the client through clientId, which onCreate turns into an
    // empty string when it is null or empty.
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = Client.class)
    @JoinColumn(name = "client_id", insertable = false, updatable = false)
    private Client client;

    @ManyToOne(fetch = FetchType.LAZY, targetEntity = UserAccount.class)
    @JoinColumn(name = "vendeur_id", insertable = false, updatable = false)
    private UserAccount vendeur;

    @Column(name = "space_id")
    private String spaceId;

    @Column(name = "vendeur_id")
    private String vendeurId;

    @Column(name = "prestataire_id")
    private String prestataireId;

    @ManyToOne(fetch = FetchType.LAZY, targetEntity = UserAccount.class)
    @JoinColumn(name = "prestataire_id", insertable = false, updatable = false)
    private UserAccount prestataire;

    // --- Montants ---
    @Column(name = "montant_total")
    private Double montantTotal;

    @Column(name = "montant_total_ht")
    private Double montantTotalHt;

    @Column(name = "reste_apayer")
    private Double resteApayer;

    @Column(name = "montant_recu")
    private Double montantRecu;

    @Column(name = "montant_remis")
    private Double montantRemis;

    @Column(name = "remise")
    private Double remise;

    @Column(name = "caisse_user_id")
    private String caisseUserId;

    // --- Statuts ---
    @Enumerated(EnumType.STRING)
    @Column(name = "facture_status")
    private FactureStatus factureStatus;

    @Enumerated(EnumType.STRING)
    @Column(name = "delivery_status")
    private DeliveryStatus deliveryStatus;

    // Stored by enum name. An empty or null list is replaced by a single ESPECE entry on insert.
    @Enumerated(EnumType.STRING)
    @Column(name = "payement_types")
    private List<PayementType> payementTypes = new ArrayList<>();

    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    @Column(name = "date_de_livraison")
    private OffsetDateTime dateDeLivraison;

    // --- Synchronisation & Audit ---
    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    // Transient, so it is never persisted. It has no initializer and stays null after loading
    // until code sets it.
    @Transient
    private List<Equipement> equipements;

    @Column(name = "current_session_id")
    private String currentSessionId;

    // The converter stores the whole list in one TEXT column.
    @Column(name = "note_client", columnDefinition = "TEXT")
    @Convert(converter = StringListConverter.class)
    private List<String> noteClient;

    @PrePersist
    protected void onCreate() {
        // A caller-supplied id is kept, and a UUID is generated only when none is given.
        if (id == null || id.isEmpty())
            id = UUID.randomUUID().toString();
        // During a migration import these columns are left as given, so the importer must set them
        // itself because both are non-null. Outside an import, the two now() calls are separate
        // and can differ slightly.
        if (!MigrationImportContext.isActive()) {
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        // Missing string ids become empty strings rather than null.
        if (apiObjetId == null || apiObjetId.isEmpty())
            apiObjetId = "";
        if (reference == null)
            reference = "";
        if (clientId == null || clientId.isEmpty())
            clientId = "";
        if (spaceId == null || spaceId.isEmpty())
            spaceId = "";
        if (vendeurId == null || vendeurId.isEmpty())
            vendeurId = "";
        // Unlike the ids above, prestataireId becomes null instead of an empty string.
        normalizePrestataireId();
        // Each missing amount defaults to 0.0, so arithmetic on a newly saved row does not meet
        // nulls.
        if (montantTotal == null)
            montantTotal = 0.0;
        if (montantTotalHt == null)
            montantTotalHt = 0.0;
        if (resteApayer == null)
            resteApayer = 0.0;
        if (montantRecu == null)
            montantRecu = 0.0;
        if (montantRemis == null)
            montantRemis = 0.0;
        if (remise == null)
            remise = 0.0;
        if (caisseUserId == null || caisseUserId.isEmpty())
            caisseUserId = "";
        if (description == null)
            description = "";
        // A new mutable list is built instead of adding to the existing one, which may be
        // immutable. For example, an empty list ends up as [ESPECE].
        if (payementTypes == null || payementTypes.isEmpty()) {
            payementTypes = new ArrayList<>();
            payementTypes.add(PayementType.ESPECE);
        }
        if (suiteDataVersion == null)
            suiteDataVersion = 0;
    }

    @PreUpdate
    protected void onUpdate() {
        // Normalization runs again here because a setter can bring back a blank or "null" value
        // after the insert.
        normalizePrestataireId();
        if (!MigrationImportContext.isActive()) {
            updateAt = OffsetDateTime.now();
        }
    }

    // Blank or literal "null" ids become a real null so the foreign key stays empty
    private void normalizePrestataireId() {
        // Trim applies only to the "null" test. So " NULL " becomes null, while a string of spaces
        // is neither empty nor "null" and is kept.
        if (prestataireId != null && (prestataireId.isEmpty() || "null".equalsIgnoreCase(prestataireId.trim()))) {
            prestataireId = null;
        }
    }
}
