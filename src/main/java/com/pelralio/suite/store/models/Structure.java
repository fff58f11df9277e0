/*
 * JPA entity for the "structure" table, holding one business's profile in a single row: invoice
 * and price-display settings, contact and location details, currency, catalogue look, payment and
 * payout settings, onboarding state and timestamps. Lombok generates the accessors and both
 * constructors, and Jackson reads and writes it as JSON. Before the first insert, onCreate sets
 * the timestamps, assigns an id if none is set and replaces nulls in most fields with neutral
 * defaults. Before each update, onUpdate refreshes updateAt. Both callbacks leave the timestamps
 * alone while MigrationImportContext reports an import in progress.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.pelralio.suite.store.config.LenientStringListDeserializer;
import com.pelralio.suite.store.config.StringListConverter;
import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "structure")
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class Structure implements Syncable<String> {
    // The id is a String with no generator annotation, so a caller may set its own; onCreate fills
    // it only when it is null or empty.
    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "email")
    private String email;

    @Column(name = "emails_rapport")
    private String emailsRapport;

    @Column(name = "facture_counter")
    private Integer factureCounter;

    @Column(name = "name")
    private String name;

    @Column(name = "slogan")
    private String slogan;

    @Column(name = "url_media_logo")
    private String urlMediaLogo;

    @Column(name = "url_media_logo_structure")
    private String urlMediaLogoStructure;

    @Column(name = "url_media_proformat_structure")
    private String urlMediaProformatStructure;

    @Column(name = "url_media_cachet_structure")
    private String urlMediaCachetStructure;

    @Column(name = "marge_produit")
    private Double margeProduit;

    @Column(name = "tva")
    private Double tva;

    @Column(name = "display_tva")
    private Boolean displayTVA;

    @Column(name = "display_prix_unitaire")
    private Boolean displayPrixUnitaire;

    @Column(name = "display_prix_bon_commande")
    private Boolean displayPrixBonCommande;

    @Column(name = "remise")
    private Double remise;

    @Column(name = "collaborateur_count")
    private Integer collaborateurCount;

    @Column(name = "alert_stock")
    private Integer alertStock;

    @Column(name = "abonnement_id")
    private String abonnementId;

    // The list is stored in a single text column through StringListConverter, and JSON input goes
    // through LenientStringListDeserializer. onCreate gives it no default, so it stays null on
    // insert unless set.
    @Column(name = "plug_ins_keys", columnDefinition = "text")
    @Convert(converter = StringListConverter.class)
    @JsonDeserialize(using = LenientStringListDeserializer.class)
    private List<String> plugInsKeys;

    @Column(name = "facture_bottom_text")
    private String factureBottomText;

    @Column(name = "model_facture")
    private String modelFacture;

    @Column(name = "signature_de_la_direction_path")
    private String signatureDeLaDirectionPath;

    @Column(name = "structure_n_u_i")
    private String structureNUI;

    @Column(name = "structure_n_c")
    private String structureNC;

    @Column(name = "boite_postal")
    private String boitePostal;

    @Column(name = "societe_type")
    private String societeType;

    @Column(name = "currency_name")
    private String currencyName;

    @Column(name = "currency_code")
    private String currencyCode;

    @Column(name = "currency_flag")
    private String currencyFlag;

    @Column(name = "adresse")
    private String adresse;

    @Column(name = "phone")
    private String phone;

    @Column(name = "numero_gerant_whatsapp")
    private String numeroGerantWhatsapp;

    // Capped at 40 characters, and unlike numeroGerantWhatsapp it is not defaulted in onCreate, so
    // it can be stored as null.
    @Column(name = "numero_caissiere_whatsapp", length = 40)
    private String numeroCaissiereWhatsapp;

    // Capped at 36 characters and not defaulted in onCreate.
    @Column(name = "storefront_commande_template_id", length = 36)
    private String storefrontCommandeTemplateId;

    @Column(name = "ville")
    private String ville;

    @Column(name = "pays")
    private String pays;

    @Column(name = "latitude")
    private Double latitude;

    @Column(name = "longitude")
    private Double longitude;

    @Column(name = "messages_credit")
    private Double messagesCredit;

    @Column(name = "message_sender_id")
    private String messageSenderId;

    @Column(name = "fermeture_de_caisse")
    private String fermetureDeCaisse;

    @Column(name = "fermeture_auto_de_caisse")
    private Boolean fermetureAutoDeCaisse;

    @Column(name = "business_id")
    private String businessId;

    @Column(name = "rapport_mode")
    private String rapportMode;

    @Column(name = "catalogue_url_logo")
    private String catalogueUrlLogo;

    @Column(name = "catalogue_color")
    private String catalogueColor;

    @Column(name = "catalogue_url_b_g_image")
    private String catalogueUrlBGImage;

    // From catalogueSlug onward, apart from the timestamps, onCreate sets no defaults, so these
    // columns can be persisted as null.
    @Column(name = "catalogue_slug")
    private String catalogueSlug;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @Column(name = "suite_pay_application_id")
    private String suitePayApplicationId;

    @Column(name = "suite_pay_api_key")
    private String suitePayApiKey;

    @Column(name = "suite_pay_secret_key")
    private String suitePaySecretKey;

    // These three initializers apply only through the no-argument constructor: new Structure()
    // yields false, 2.3 and "MOBILE_MONEY". The all-arguments constructor overwrites them with
    // whatever is passed, including null, and onCreate does not restore them.
    @Column(name = "client_pays_withdrawal_fees")
    private Boolean clientPaysWithdrawalFees = false;

    @Column(name = "withdrawal_fee_rate")
    private Double withdrawalFeeRate = 2.3d;

    @Column(name = "payout_method")
    private String payoutMethod = "MOBILE_MONEY";

    @Column(name = "payout_phone")
    private String payoutPhone;

    @Column(name = "payout_provider")
    private String payoutProvider;

    @Column(name = "payout_bank_name")
    private String payoutBankName;

    @Column(name = "payout_account_holder")
    private String payoutAccountHolder;

    @Column(name = "payout_account_number")
    private String payoutAccountNumber;

    @Column(name = "weekly_payout_notice", columnDefinition = "TEXT")
    private String weeklyPayoutNotice;

    @Column(name = "payout_profile_json", columnDefinition = "TEXT")
    private String payoutProfileJson;

    @Column(name = "payout_accounts_json", columnDefinition = "TEXT")
    private String payoutAccountsJson;

    @Column(name = "suite_pay_totp_secret")
    private String suitePayTotpSecret;

    @Column(name = "onboarding_completed")
    private Boolean onboardingCompleted;

    @Column(name = "onboarding_answers", columnDefinition = "text")
    private String onboardingAnswers;

    // Declared not null, but onCreate fills createAt and updateAt only outside a migration import.
    // During an import the caller must set both, or the row fails the not-null rule.
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    // Neither lifecycle callback touches this field or deleteAt; they change only when set
    // explicitly.
    @Column(name = "dernier_regressement_stock_at")
    private OffsetDateTime dernierRegressementStockAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    // Runs once, just before the entity is first persisted. It fills only null fields, and empty
    // strings for the ids, so values the caller set are kept.
    @PrePersist
    protected void onCreate() {
        // During a migration import the timestamps the caller supplied are kept, so imported rows
        // keep their recorded times instead of the import time.
        if (!MigrationImportContext.isActive()) {
            // These are two separate now() calls, so createAt and updateAt can differ by a tiny
            // amount.
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        // Id assignment does not depend on the import flag. An empty string is treated like null,
        // so "" becomes a fresh random UUID.
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        // Unlike id, an empty apiObjetId or abonnementId simply stays empty.
        if (apiObjetId == null || apiObjetId.isEmpty()) apiObjetId = "";
        if (email == null) email = "";
        if (emailsRapport == null) emailsRapport = "";
        // Counters and numeric settings default to 0 or 0.0, so arithmetic on a freshly saved row
        // never meets a null.
        if (factureCounter == null) factureCounter = 0;
        if (name == null) name = "";
        if (slogan == null) slogan = "";
        if (urlMediaLogo == null) urlMediaLogo = "";
        if (urlMediaLogoStructure == null) urlMediaLogoStructure = "";
        if (urlMediaProformatStructure == null) urlMediaProformatStructure = "";
        if (urlMediaCachetStructure == null) urlMediaCachetStructure = "";
        if (margeProduit == null) margeProduit = 0.0;
        if (tva == null) tva = 0.0;
        // displayTVA is the one display flag that defaults to true; displayPrixUnitaire and
        // displayPrixBonCommande default to false.
        if (displayTVA == null) displayTVA = true;
        if (displayPrixUnitaire == null) displayPrixUnitaire = false;
        if (displayPrixBonCommande == null) displayPrixBonCommande = false;
        if (remise == null) remise = 0.0;
        if (collaborateurCount == null) collaborateurCount = 0;
        if (alertStock == null) alertStock = 0;
        if (abonnementId == null || abonnementId.isEmpty()) abonnementId = "";
        if (factureBottomText == null) factureBottomText = "";
        if (modelFacture == null) modelFacture = "";
        if (signatureDeLaDirectionPath == null) signatureDeLaDirectionPath = "";
        if (structureNUI == null) structureNUI = "";
        if (structureNC == null) structureNC = "";
        if (boitePostal == null) boitePostal = "";
        if (societeType == null) societeType = "";
        if (currencyName == null) currencyName = "";
        if (currencyCode == null) currencyCode = "";
        if (currencyFlag == null) currencyFlag = "";
        if (adresse == null) adresse = "";
        if (phone == null) phone = "";
        if (numeroGerantWhatsapp == null) numeroGerantWhatsapp = "";
        if (ville == null) ville = "";
        if (pays == null) pays = "";
        if (latitude == null) latitude = 0.0;
        if (longitude == null) longitude = 0.0;
        if (messagesCredit == null) messagesCredit = 0.0;
        if (messageSenderId == null) messageSenderId = "";
        if (fermetureDeCaisse == null) fermetureDeCaisse = "";
        if (fermetureAutoDeCaisse == null) fermetureAutoDeCaisse = false;
        if (businessId == null || businessId.isEmpty()) businessId = "";
        if (rapportMode == null) rapportMode = "";
        if (catalogueUrlLogo == null) catalogueUrlLogo = "";
        if (catalogueColor == null) catalogueColor = "";
        if (catalogueUrlBGImage == null) catalogueUrlBGImage = "";
    }

    // Only updateAt is refreshed here and no defaults are reapplied. A field set to null after the
    // first insert is saved as null.
    @PreUpdate
    protected void onUpdate() {
        // The same import check as in onCreate keeps an imported updateAt unchanged when an import
        // updates an existing row.
        if (!MigrationImportContext.isActive()) {
            updateAt = OffsetDateTime.now();
        }
    }
}
