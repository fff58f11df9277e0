/*
 * JPA entity for one payment transaction on a commande, mapped to table
 * resto_transaction_commande, with amount, payment type, sender and receiver, and status. Lombok
 * generates the accessors, equals/hashCode and both constructors. The PrePersist callback fills
 * the id, timestamps and defaults before insert, and the PreUpdate callback refreshes updateAt.
 * Both callbacks leave the timestamps alone while MigrationImportContext is active, so imported
 * rows keep the dates they arrive with.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.PayementType;
import com.pelralio.suite.store.models.enums.StatutTransactionCommande;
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
@Table(name = "resto_transaction_commande")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TransactionCommande implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "structure_id", nullable = false)
    private String structureId;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "commande_id", nullable = false)
    private String commandeId;

    @Column(name = "part_id")
    private String partId;

    @Column(name = "montant")
    private Double montant;

    @Enumerated(EnumType.STRING)
    @Column(name = "payement_type")
    private PayementType payementType;

    @Column(name = "transaction_type")
    private String transactionType;

    @Column(name = "sender_id")
    private String senderId;

    @Column(name = "sender_name")
    private String senderName;

    @Column(name = "receiver_id")
    private String receiverId;

    @Column(name = "receiver_name")
    private String receiverName;

    @Column(name = "prestataire_id")
    private String prestataireId;

    @Column(name = "comment", columnDefinition = "TEXT")
    private String comment;

    @Column(name = "vente_mode")
    private String venteMode;

    @Enumerated(EnumType.STRING)
    @Column(name = "statut")
    private StatutTransactionCommande statut;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    /**
     * Not nullable, so during a migration import the caller must supply createAt and updateAt,
     * because onCreate will not set them.
     */
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        // An empty id counts as missing and is replaced by a random UUID string; any other
        // caller-supplied id is kept.
        if (this.id == null || this.id.isEmpty()) {
            this.id = UUID.randomUUID().toString();
        }
        // En mode import migration, dates conservées, pas de PreUpdate pour update_at
        if (!MigrationImportContext.isActive()) {
            // Each timestamp makes its own now() call, so createAt and updateAt can differ by a
            // few nanoseconds.
            this.createAt = OffsetDateTime.now();
            this.updateAt = OffsetDateTime.now();
        }
        // Null text fields are stored as empty strings rather than NULL, which also keeps the
        // non-nullable structure_id and commande_id columns from rejecting a null.
        if (this.apiObjetId == null) {
            this.apiObjetId = "";
        }
        if (this.structureId == null) {
            this.structureId = "";
        }
        if (this.commandeId == null) {
            this.commandeId = "";
        }
        if (this.partId == null) {
            this.partId = "";
        }
        // Defaults apply only when the value is null: for example, a transaction built with no
        // type, payment type or status is saved as VENTE, ESPECE and ENREGISTREE.
        if (this.transactionType == null) {
            this.transactionType = "VENTE";
        }
        if (this.payementType == null) {
            this.payementType = com.pelralio.suite.store.models.enums.PayementType.ESPECE;
        }
        if (this.statut == null) {
            this.statut = StatutTransactionCommande.ENREGISTREE;
        }
        if (this.venteMode == null) {
            this.venteMode = "";
        }
        if (this.comment == null) {
            this.comment = "";
        }
    }

    @PreUpdate
    protected void onUpdate() {
        // During an import, updateAt keeps whatever value the entity already holds.
        if (!MigrationImportContext.isActive()) {
            this.updateAt = OffsetDateTime.now();
        }
    }
}
