/*
 * JPA entity for a row of the client table, with Lombok generating accessors, equals, hashCode,
 * toString and both constructors. Before insert, onCreate assigns a UUID id when none is given,
 * stamps the timestamps and turns null text, number, status and flag fields into defaults. Before
 * each update, onUpdate refreshes updateAt. While MigrationImportContext reports an active import,
 * both callbacks leave the timestamps exactly as the caller set them.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelralio.suite.store.models.enums.ClientFollowUpType;
import com.pelralio.suite.store.models.enums.ClientSexe;
import com.pelralio.suite.store.models.enums.ClientStatus;
import com.pelralio.suite.store.models.enums.ClientType;
import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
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

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
@Entity
@Table(name = "client")
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
@AllArgsConstructor
@NoArgsConstructor
public class Client implements Syncable<String> {

    // Filled by onCreate only when null or empty, so a caller may insert with its own string id.
    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "pays")
    private String pays;

    @Column(name = "ville")
    private String ville;

    @Column(name = "adresse", columnDefinition = "TEXT")
    private String adresse;

    @Column(name = "longitude")
    private Double longitude;

    @Column(name = "latitude")
    private Double latitude;

    @Column(name = "nbr_achat")
    private Double nbrAchat;

    @Column(name = "nbr_produit")
    private Double nbrProduit;

    @Column(name = "amount_facture")
    private Double amountFacture;

    @Column(name = "non_paye")
    private Double nonPaye;

    @Column(name = "nom_complet")
    private String nomComplet;

    @Column(name = "email")
    private String email;

    @Column(name = "telephone")
    private String telephone;

    @Column(name = "profile_image", columnDefinition = "TEXT")
    private String profileImage;

    @Column(name = "whatsapp_profile_name")
    private String whatsappProfileName;

    // Starts as false with the no-argument constructor, but the all-arguments constructor can pass
    // null; onCreate turns that back into false before the not-null column is written.
    @Column(name = "whatsapp_opt_out", nullable = false, columnDefinition = "boolean not null default false")
    private Boolean whatsappOptOut = false;

    @Enumerated(EnumType.STRING)
    @Column(name = "client_type")
    private ClientType clientType;

    @Enumerated(EnumType.STRING)
    @Column(name = "genre")
    private ClientSexe genre;

    @Enumerated(EnumType.STRING)
    @Column(name = "client_status")
    private ClientStatus clientStatus;

    // This field is the writable side of prospect_qualification_id; set it to change the link.
    @Column(name = "prospect_qualification_id", length = 36)
    private String prospectQualificationId;

    // Reads the same column as prospectQualificationId but is neither inserted nor updated, so
    // assigning only this object does not change the stored link. Eager fetching loads the
    // qualification with every client.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "prospect_qualification_id", insertable = false, updatable = false)
    private ProspectQualification prospectQualification;

    @Column(name = "company_id", length = 36)
    private String companyId;

    @Column(name = "date_naissance")
    private OffsetDateTime dateNaissance;

    @Column(name = "last_follow_up_at")
    private OffsetDateTime lastFollowUpAt;

    @Enumerated(EnumType.STRING)
    @Column(name = "last_follow_up_type")
    private ClientFollowUpType lastFollowUpType;

    // Like whatsappOptOut, a null passed in is reset to false by onCreate.
    @Column(name = "is_lost", nullable = false, columnDefinition = "boolean not null default false")
    private Boolean isLost = false;

    @Column(name = "lost_at")
    private OffsetDateTime lostAt;

    @Column(name = "lost_reason", columnDefinition = "TEXT")
    private String lostReason;

    @Column(name = "satisfaction_level")
    private Integer satisfactionLevel;

    @Column(name = "client_pain_point", columnDefinition = "TEXT")
    private String clientPainPoint;

    @Column(name = "ai_summary", columnDefinition = "TEXT")
    private String aiSummary;

    @Column(name = "ai_last_analyzed_at")
    private OffsetDateTime aiLastAnalyzedAt;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    // During a migration import, onCreate does not set this or updateAt, so both must already hold
    // values to satisfy their not-null columns.
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
        }
        // The two now() calls are separate, so createAt and updateAt can differ by a tiny amount.
        if (!MigrationImportContext.isActive()) {
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        // A null or empty value ends up as the empty string, so these columns are never null after
        // insert.
        if (apiObjetId == null || apiObjetId.isEmpty()) {
            apiObjetId = "";
        }
        if (structureId == null || structureId.isEmpty()) {
            structureId = "";
        }
        if (pays == null) {
            pays = "";
        }
        if (ville == null) {
            ville = "";
        }
        if (adresse == null) {
            adresse = "";
        }
        // Missing coordinates become 0.0, so a client without a position is stored at latitude 0,
        // longitude 0.
        if (longitude == null) {
            longitude = 0.0;
        }
        if (latitude == null) {
            latitude = 0.0;
        }
        // Purchase counts and amounts start at 0.0 when not given, so sums over these columns do
        // not meet nulls.
        if (nbrAchat == null) {
            nbrAchat = 0.0;
        }
        if (nbrProduit == null) {
            nbrProduit = 0.0;
        }
        if (amountFacture == null) {
            amountFacture = 0.0;
        }
        if (nonPaye == null) {
            nonPaye = 0.0;
        }
        if (nomComplet == null) {
            nomComplet = "";
        }
        if (email == null) {
            email = "";
        }
        if (telephone == null) {
            telephone = "";
        }
        if (profileImage == null) {
            profileImage = "";
        }
        if (whatsappProfileName == null) {
            whatsappProfileName = "";
        }
        // Only a client created with no status becomes CLIENT; an explicit status is kept.
        if (clientStatus == null) {
            clientStatus = ClientStatus.CLIENT;
        }
        if (isLost == null) {
            isLost = false;
        }
        if (whatsappOptOut == null) {
            whatsappOptOut = false;
        }
    }

    // HOMME gives "M." and FEMME gives "Mme"; any other genre, null included, gives the empty
    // string.
    public String civilite(){
        if(genre == ClientSexe.HOMME){
            return "M.";
        }else{
            if(genre == ClientSexe.FEMME){
                return "Mme";
            }
        }
        return "";
    }

    @PreUpdate
    protected void onUpdate() {
        // Skipped during a migration import so the imported updateAt survives the update.
        if (!MigrationImportContext.isActive()) {
            updateAt = OffsetDateTime.now();
        }
    }
}
