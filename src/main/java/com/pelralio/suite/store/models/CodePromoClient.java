/*
 * Maps one promo-code record to the code_promo_client table as a JPA entity, with Lombok
 * generating its accessors and constructors. Before the first insert, onCreate assigns a random
 * UUID id when none is set, stamps both timestamps and replaces null text, amount and flag fields
 * with "", 0.0 or false. Before each update, onUpdate refreshes only updateAt. While
 * MigrationImportContext reports an active import, neither callback touches the timestamps, so
 * imported values are kept.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.CodePromoType;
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
import lombok.NoArgsConstructor;

@Entity
@Table(name = "code_promo_client")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CodePromoClient implements Syncable<String> {

    @Id
    private String id;
    @Column(name = "api_objet_id")
    private String apiObjetId;
    @Column(name = "structure_id")
    private String structureId;
    @Column(name = "code_promo")
    private String codePromo;
    @Column(name = "numero_du_promoteur")
    private String numeroDuPromoteur;
    @Column(name = "nom_du_promoteur")
    private String nomDuPromoteur;
    @Column(name = "email_promoteur")
    private String emailPromoteur;
    @Column(name = "description", columnDefinition = "TEXT")
    private String description;
    /**
     * Stored as the constant's name, so renaming a CodePromoType constant leaves existing rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "code_promo_type")
    private CodePromoType codePromoType;
    @Column(name = "abonnement")
    private String abonnement;
    @Column(name = "montant_acquit")
    private Double montantAcquit;
    @Column(name = "montant_total")
    private Double montantTotal;
    /**
     * Not mapped to any column, so it is null after loading until some caller sets it.
     */
    @Transient
    private Long nombreUtilisations;
    @Column(name = "restourne")
    private Double restourne;
    @Column(name = "restourne_percent_mode")
    private Boolean restournePercentMode;
    @Column(name = "remise")
    private Double remise;
    @Column(name = "remise_percent_mode")
    private Boolean remisePercentMode;
    @Column(name = "expire_at")
    private OffsetDateTime expireAt;
    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;
    /**
     * Marked non-null, so during an active migration import the caller must set createAt and
     * updateAt, because onCreate leaves them untouched then.
     */
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;
    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;
    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        // A preset id, such as one carried by imported data, is kept, and only a null or empty id
        // gets a fresh UUID.
        if (this.id == null || this.id.isEmpty()) {
            this.id = UUID.randomUUID().toString();
        }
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
        // These defaults apply only on insert; onUpdate does not restore them, so a field set to
        // null later is saved as null.
        if (this.codePromo == null) {
            this.codePromo = "";
        }
        if (this.numeroDuPromoteur == null) {
            this.numeroDuPromoteur = "";
        }
        if (this.nomDuPromoteur == null) {
            this.nomDuPromoteur = "";
        }
        if (this.emailPromoteur == null) {
            this.emailPromoteur = "";
        }
        if (this.description == null) {
            this.description = "";
        }
        if (this.abonnement == null) {
            this.abonnement = "";
        }
        // Amounts default to 0.0 and the percent-mode flags below default to false, meaning fixed
        // amounts.
        if (this.montantAcquit == null) {
            this.montantAcquit = 0.0;
        }
        if (this.montantTotal == null) {
            this.montantTotal = 0.0;
        }
        if (this.restourne == null) {
            this.restourne = 0.0;
        }
        if (this.restournePercentMode == null) {
            this.restournePercentMode = false;
        }
        if (this.remise == null) {
            this.remise = 0.0;
        }
        if (this.remisePercentMode == null) {
            this.remisePercentMode = false;
        }
    }

    /**
     * Leaves createAt and all other fields as they are.
     */
    @PreUpdate
    protected void onUpdate() {
        if (!MigrationImportContext.isActive()) {
            this.updateAt = OffsetDateTime.now();
        }
    }
}
