/*
 * Defines the JPA entity for a subscription record in the "abonnement" table, holding licence
 * data, plan limits and monthly usage counters. Lifecycle callbacks fill missing values before
 * insert and stamp timestamps on insert and update, except while MigrationImportContext is active,
 * when incoming timestamps are kept. Lombok generates accessors and both constructors.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.pelralio.suite.store.config.LenientStringListDeserializer;
import com.pelralio.suite.store.config.StringListConverter;
import com.pelralio.suite.store.models.enums.SubscriptionMode;
import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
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
@Table(name = "abonnement")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Abonnement implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "api_base_ref_object_id")
    private String apiBaseRefObjectId;

    @Enumerated(EnumType.STRING)
    @Column(name = "subscription_mode")
    private SubscriptionMode subscriptionMode;

    @Column(name = "licence_key")
    private String licenceKey;

    /**
     * Persisted as one text column through StringListConverter; JSON input is read through
     * LenientStringListDeserializer.
     */
    @Column(name = "plug_ins_keys", columnDefinition = "text")
    @Convert(converter = StringListConverter.class)
    @JsonDeserialize(using = LenientStringListDeserializer.class)
    private List<String> plugInsKeys;

    @Column(name = "structure_ids")
    private List<String> structureIds;

    @Column(name = "total")
    private Double total;

    @Column(name = "expire_at")
    private OffsetDateTime expireAt;

    @Column(name = "create_at")
    private OffsetDateTime createAt;

    @Column(name = "update_at")
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    /**
     * These initializers only take effect through the no-arg constructor; the all-args constructor
     * assigns every field from its arguments, so zeros there replace these limits.
     */
    @Column(name = "free_mode_max_user", nullable = false)
    private int freeModeMaxUser = 1;

    @Column(name = "free_mode_max_facture", nullable = false)
    private int freeModeMaxFacture = 200;

    @Column(name = "max_structure", nullable = false)
    private int maxStructure = 0;

    @Column(name = "free_mode_max_facture_amount_peer_month", nullable = false)
    private double freeModeMaxFactureAmountPeerMonth = 500000.0;

    @Column(name = "free_mode_max_inventaire_peer_month", nullable = false)
    private int freeModeMaxInventairePeerMonth = 1;

    @Column(name = "free_mode_max_rapport_peer_month", nullable = false)
    private int freeModeMaxRapportPeerMonth = 4;

    /**
     * The usage counters start at zero from the primitive defaults and cannot be null in the
     * database.
     */
    @Column(name = "facture_amount_this_month", nullable = false)
    private double factureAmountThisMonth;

    @Column(name = "nbr_inventaire_this_month", nullable = false)
    private int nbrInventaireThisMonth;

    @Column(name = "nbr_rapport_this_month", nullable = false)
    private int nbrRapportThisMonth;

    @Column(name = "nbr_user", nullable = false)
    private int nbrUser;

    @Column(name = "nbr_shop", nullable = false)
    private int nbrShop;

    @Column(name = "nbr_facture", nullable = false)
    private int nbrFacture;

    /**
     * Defaults to "XAF" here, and onCreate restores it if it is null or empty at insert time.
     */
    @Column(name = "currency", nullable = false)
    private String currency = "XAF";

    @Column(name = "local_partner_id", length = 36)
    private String localPartnerId;

    /**
     * Not persisted; it appears in JSON only when something has set it, since null values are left
     * out.
     */
    @Transient
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private OffsetDateTime serverNow;

    @PrePersist
    protected void onCreate() {
        // During a migration import the incoming createAt and updateAt are kept unchanged. A
        // random UUID is generated only when id is null or empty, so a supplied id, such as an
        // imported one, is preserved.
        if (!MigrationImportContext.isActive()) { createAt = OffsetDateTime.now(); updateAt = OffsetDateTime.now(); }        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        // Null becomes an empty string, so stored rows hold "" rather than null for these
        // references.
        if (apiObjetId == null || apiObjetId.isEmpty()) apiObjetId = "";
        if (apiBaseRefObjectId == null || apiBaseRefObjectId.isEmpty()) apiBaseRefObjectId = "";
        if (licenceKey == null) licenceKey = "";
        if (plugInsKeys == null)     plugInsKeys = new ArrayList<>();
        if (structureIds == null)    structureIds = new ArrayList<>();
        // A null total is stored as 0.0 at insert.
        if (total == null)           total = 0.0;
        if (currency == null || currency.isEmpty()) currency = "XAF";
    }

    @PreUpdate
    protected void onUpdate() {
        // Refreshes updateAt on every update outside a migration import, keeping imported values
        // intact during one.
        if (!MigrationImportContext.isActive()) { updateAt = OffsetDateTime.now(); }
    }
}
