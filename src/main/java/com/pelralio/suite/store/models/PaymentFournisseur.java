/*
 * JPA entity for one payment to a supplier. Lifecycle callbacks fill defaults before insert and
 * refresh timestamps on update. The supplier and employee links are read-only associations that
 * share their columns with the writable string ids. Transient fields hold related records that are
 * not stored in this table. Both callbacks first run normalizeFournisseurId, so the supplier id
 * column receives null instead of an empty or "null" text.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelralio.suite.store.models.enums.PayementType;
import com.pelralio.suite.store.models.enums.TypePayment;

import jakarta.persistence.Column;
import jakarta.persistence.ConstraintMode;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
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
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "payment_fournisseur")
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class PaymentFournisseur implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "approvisionnement_session_id")
    private String approvisionnementSessionId;
    @Column(name = "structure_id")
    private String structureId;
    @Column(name = "base_payment_id")
    private String basePaymentId;
    @Column(name = "no_camnion")
    private String noCamnion;
    @Column(name = "no_chauffeur")
    private String noChauffeur;

    @Column(name = "reference")
    private String reference;

    @Column(name = "is_base_payment")
    private Boolean isBasePayment;

    // Read-only view of fourniseur_id, so the stored link changes only through fourniseurId.
    // NO_CONSTRAINT keeps schema generation from adding a foreign key, so the id need not match an
    // existing supplier row. It is kept out of JSON and toString, so neither output includes the
    // lazy association.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fourniseur_id", insertable = false, updatable = false, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @JsonIgnore
    @ToString.Exclude
    private Fourniseur fourniseur;

    @Transient
    private Fourniseur fournisseurHydrated;

    // Writable side of the supplier link; assign this rather than fourniseur to change the stored
    // supplier.
    @Column(name = "fourniseur_id")
    private String fourniseurId;

    @Column(name = "borderaux_url", length = 2000)
    private String borderauxUrl;

    @Column(name = "montant_payer")
    private Double montantPayer;

    @Column(name = "montant_a_paye")
    private Double montantAPaye;

    @Column(name = "reste_a_paye")
    private Double resteApaye;

    @Column(name = "date_echeance")
    private OffsetDateTime dateEcheance;

    // Same split as the supplier link, but without NO_CONSTRAINT, so the default foreign key
    // handling applies.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "employe_account_id", insertable = false, updatable = false)
    @JsonIgnore
    @ToString.Exclude
    private UserAccount employeAccount;

    @Column(name = "employe_account_id")
    private String employeAccountId;

    @Column(name = "user_reminder_send")
    private Boolean userReminderSend;

    @Enumerated(EnumType.STRING)
    @Column(name = "payement_type")
    private PayementType payementType;

    // Starts as an empty list with the no-arg constructor, but the all-args constructor or a
    // setter can still make it null.
    @Enumerated(EnumType.STRING)
    @Column(name = "payement_types")
    private List<PayementType> payementTypes = new ArrayList<>();

    @Enumerated(EnumType.STRING)
    @Column(name = "type_paiement")
    private TypePayment typePaiement;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    // Any value set before insert is replaced by onCreate, so callers cannot choose the creation
    // time.
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    /** Renseigné à l'INSERT et mis à jour à chaque modification. */
    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Transient
    private RapportApprovisionnement rapportApprovisionnement;

    @Transient
    private UserAccount userAccount;

    @Transient
    private List<HistoriqueApprov> historiqueApprov;

    @Transient
    private List<PaymentFournisseurEquipements> paymentFournisseurEquipements;

    @Transient
    private List<PaymentFournisseurDetail> paymentFournisseurDetails;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        normalizeFournisseurId();
        // An empty id counts as missing, just like null, and is replaced by a random UUID string.
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
        }
        if (reference == null || reference.isEmpty()) {
            // A reference that was given is kept; otherwise one is built in the form
            // FF-yyyyMMdd-NNNNN from today's local date.
            String prefix = "FF";
            String date = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
            // The upper bound is exclusive, so the number runs from 10000 to 99999 and always has
            // five digits.
            int randomNumber = ThreadLocalRandom.current().nextInt(10000, 100000);
            reference = prefix + "-" + date + "-" + randomNumber;
        }
        // Unlike the supplier id, these text columns get empty strings rather than staying null.
        if (apiObjetId == null) {
            apiObjetId = "";
        }
        if (approvisionnementSessionId == null) {
            approvisionnementSessionId = "";
        }
        if (structureId == null) {
            structureId = "";
        }
        if (montantPayer == null) {
            montantPayer = 0.0;
        }
        if (isBasePayment == null) {
            isBasePayment = false;
        }
        if (suiteDataVersion == null) {
            suiteDataVersion = 0;
        }
        // The two separate now() calls mean createAt and updateAt can differ by a tiny amount on
        // insert.
        createAt = OffsetDateTime.now();
        updateAt = OffsetDateTime.now();
    }

    @PreUpdate
    protected void onUpdate() {
        normalizeFournisseurId();
        updateAt = OffsetDateTime.now();
    }

    /** Ramène un {@code fourniseurId} vide ou valant {@code "null"} à {@code null}. */
    private void normalizeFournisseurId() {
        // The trim applies only to the "null" check. For example, " NULL " becomes null, but a
        // whitespace-only value trims to "", is not "null", and so stays unchanged.
        if (fourniseurId != null && (fourniseurId.isEmpty() || "null".equalsIgnoreCase(fourniseurId.trim()))) {
            fourniseurId = null;
        }
    }
}
