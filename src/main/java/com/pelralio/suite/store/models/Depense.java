/*
 * Depense is a JPA entity stored in the "depense" table that implements Syncable with String ids.
 * Before its first insert, onCreate assigns an id if none is set, stamps the timestamps and
 * replaces unset fields with defaults. Before each update, onUpdate refreshes updateAt. Both
 * callbacks check MigrationImportContext, so rows written during a migration import keep the
 * timestamps the import supplied. The client object is not stored; only clientId is persisted.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.DemandeDepenseState;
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
import jakarta.persistence.Transient;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "depense")
@AllArgsConstructor
@Data
@NoArgsConstructor
@Getter
@Setter
public class Depense  implements Syncable<String> {
    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "commande_id")
    private String commandeId;

    @Column(name = "needed_by_account_id")
    private String neededByAccountId;

    @Column(name = "validate_by_account_id")
    private String validateByAccountId;

    @Column(name = "client_id")
    private String clientId;

    /**
     * Transient, so it is never written to or loaded from the table; callers must fill it
     * themselves, and only clientId links the row to a client.
     */
    @Transient
    private Client client;

    @Column(name = "category_id")
    private String categoryId;

    @Column(name = "label")
    private String label;

    @Column(name = "payment_fournisseur_id")
    private String paymentFournisseurId;

    @Column(name = "commentaire", columnDefinition = "TEXT")
    private String commentaire;

    @Column(name = "url_motif")
    private String urlMotif;

    @Column(name = "category_depense_type")
    private String categoryDepenseType;

    /**
     * The field-level "" covers objects built with the no-args constructor; the all-args
     * constructor can still pass null, which onCreate turns back into "".
     */
    @Column(name = "url_media")
    private String urlMedia ="";

    @Enumerated(EnumType.STRING)
    @Column(name = "depense_state")
    private DemandeDepenseState depenseState;

    @Column(name = "recurrence_period")
    private String recurrencePeriod;

    @Column(name = "already_duplicate")
    private Boolean alreadyDuplicate;

    @Column(name = "somme_depense")
    private Double sommeDepense;

    @Enumerated(EnumType.STRING)
    @Column(name = "payement_type")
    private PayementType payementType ;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion ;

    /**
     * Both timestamps are declared non-nullable, and onCreate sets each one whenever it is null,
     * so a first insert never fails on these columns.
     */
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;


    @PrePersist
    protected void onCreate() {
        // A caller-supplied id, such as one coming from a synced record, is kept; only a null or
        // empty id gets a random UUID string.
        if (this.id == null || this.id.isEmpty()) {
            this.id = UUID.randomUUID().toString();
        }
        // During a migration import, timestamps set by the import are kept; otherwise, or when
        // missing, both are stamped with the current time.
        if (!MigrationImportContext.isActive() || this.createAt == null) { this.createAt = OffsetDateTime.now(); }
        if (!MigrationImportContext.isActive() || this.updateAt == null) { this.updateAt = OffsetDateTime.now(); }

        // For these id fields, a null value becomes "", so the column stores an empty string
        // instead of NULL. An empty value is reassigned the same "".
        if (this.apiObjetId == null || this.apiObjetId.isEmpty()) { this.apiObjetId = "";}
        if (this.structureId == null || this.structureId.isEmpty()) { this.structureId = "";  }
        if (this.commandeId == null || this.commandeId.isEmpty()) { this.commandeId = ""; }
        if (this.neededByAccountId == null || this.neededByAccountId.isEmpty()) { this.neededByAccountId = "";}
        if (this.validateByAccountId == null || this.validateByAccountId.isEmpty()) { this.validateByAccountId = ""; }
        if (this.clientId == null || this.clientId.isEmpty()) {  this.clientId = "";  }
        if (this.categoryId == null || this.categoryId.isEmpty()) { this.categoryId = ""; }
        // Free-text fields are checked for null only; any existing text, including whitespace, is
        // kept as given.
        if (this.label == null ) {this.label = "";  }
        if (this.commentaire == null) {   this.commentaire = "";
        }
        if (this.urlMotif == null ) {  this.urlMotif = ""; }
        if (this.urlMedia == null ) { this.urlMedia = ""; }
        if (this.categoryDepenseType == null) {  this.categoryDepenseType = "";  }
        if (this.recurrencePeriod == null) {  this.recurrencePeriod = ""; }

        // A new expense defaults to not yet duplicated and a sum of 0.0.
        if (this.alreadyDuplicate == null) { this.alreadyDuplicate = false;  }
        if (this.sommeDepense == null) {    this.sommeDepense = 0.0;
        }
        // Unset enums default to the ESPECE payment type, data version 0 and the EN_ATTENTTE
        // state, so a new expense starts in that state.
        if (this.payementType == null) { this.payementType = PayementType.ESPECE;  }
        if (this.suiteDataVersion == null) {  this.suiteDataVersion = 0;  }
        if (this.depenseState == null) {  this.depenseState = DemandeDepenseState.EN_ATTENTTE;     }
    }


    @PreUpdate
    protected void onUpdate() {
        // Outside an import, every update flush moves updateAt to now; during an import, updateAt
        // keeps whatever value the importer set.
        if (!MigrationImportContext.isActive()) {
            this.updateAt = OffsetDateTime.now();
        }
    }
}
