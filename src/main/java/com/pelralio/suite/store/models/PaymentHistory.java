/*
 * Maps one payment record to the payment_history table as a JPA entity whose accessors,
 * equals/hashCode and two constructors come from Lombok. Before the first insert, onCreate gives
 * the identifier and transaction reference values when they are missing and replaces nulls in most
 * other fields with defaults, so NOT NULL columns are satisfied and later reads see fewer nulls.
 * Both lifecycle callbacks check MigrationImportContext: while it is active, the timestamps
 * supplied by the caller are kept instead of being set to the current time.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.PaymentMethod;
import com.pelralio.suite.store.models.enums.PaymentStatus;
import com.pelralio.suite.store.models.enums.SubscriptionMode;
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

/**
 * Entité représentant l'historique des paiements dans la base de données
 */
@Entity
@Table(name = "payment_history")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class PaymentHistory implements Syncable<String> {

    @Id
    private String id;

    /**
     * Not defaulted in onCreate, so a caller must set it before persisting or the insert fails the
     * NOT NULL constraint.
     */
    @Column(name = "api_objet_id", nullable = false)
    private String apiObjetId;

    @Column(name = "abonnement_id", nullable = true)
    private String abonnementId; // ID de l'abonnement associé (nullable)

    @Column(name = "registration_payload", columnDefinition = "TEXT")
    private String registrationPayload;

    /**
     * onCreate generates a random UUID when this is null or empty, so records saved without a
     * reference still get distinct values under the unique constraint.
     */
    @Column(name = "transaction_reference", unique = true)
    private String transactionReference; // Référence unique de la transaction

    @Column(name = "amount", nullable = false)
    private Double amount; // Montant du paiement

    /**
     * The initializer applies only through the no-argument constructor; the all-argument
     * constructor may pass null, which onCreate turns back into "XAF", as it does an empty string.
     */
    @Column(name = "currency", nullable = false)
    private String currency = "XAF"; // Devise (XAF par défaut)

    /**
     * onCreate stores "" when this is null, so the NOT NULL column accepts a record with no
     * country; callingCode below gets the same treatment.
     */
    @Column(name = "country_code", nullable = false)
    private String countryCode; // Code pays

    @Column(name = "calling_code", nullable = false)
    private String callingCode; // Code d'appel

    @Enumerated(EnumType.STRING)
    @Column(name = "payment_method")
    private PaymentMethod paymentMethod; // Méthode de paiement

    @Enumerated(EnumType.STRING)
    @Column(name = "payment_status", nullable = false)
    private PaymentStatus paymentStatus; // Statut du paiement

    @Enumerated(EnumType.STRING)
    @Column(name = "subscription_mode")
    private SubscriptionMode subscriptionMode; // Mode d'abonnement

    @Column(name = "payment_date")
    private OffsetDateTime paymentDate; // Date du paiement

    @Column(name = "duration_months")
    private Integer durationMonths; // Durée en mois

    @Column(name = "number_of_structures")
    private Integer numberOfStructures; // Nombre de structures

    @Column(name = "number_of_users")
    private Integer numberOfUsers; // Nombre d'utilisateurs

    @Column(name = "description", columnDefinition = "TEXT")
    private String description; // Description du paiement

    @Column(name = "paiement_url")
    private String paiementUrl; // URL de paiement

    @Column(name = "failure_reason")
    private String failureReason; // Raison de l'échec (si applicable)

    @Column(name = "customer_email")
    private String customerEmail; // Email du client

    @Column(name = "customer_phone")
    private String customerPhone; // Téléphone du client

    @Column(name = "app_name")
    private String appName; // Nom de l'application

    @Column(name = "licence_key")
    private String licenceKey; // Clé de licence

    /**
     * The three flags start false here, and onCreate sets them back to false if a constructor or
     * setter left them null.
     */
    @Column(name = "email_sent")
    private Boolean emailSent = false; // Statut de l'envoi de l'email

    @Column(name = "whatsapp_sent")
    private Boolean whatsappSent = false; // Statut de l'envoi WhatsApp

    @Column(name = "notification_sent")
    private Boolean notificationSent = false; // Statut de l'envoi de notification

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    /**
     * While a migration import is active, onCreate leaves both timestamps untouched, so the
     * imported record must already carry them or the insert fails on NOT NULL.
     */
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @Column(name = "promo_code")
    private String promoCode; // Code promo utilisé

    @Column(name = "discount_amount")
    private Double discountAmount; // Montant de la remise

    @Column(name = "restourne_amount")
    private Double restourneAmount; // Montant restourné

    @PrePersist
    protected void onCreate() {
        // Pendant un import de migration, createAt / updateAt ne sont pas remplacés
        if (!MigrationImportContext.isActive()) {
            // now() is called twice, so createAt and updateAt of a new record can differ by a tiny
            // amount.
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        // An empty id is treated like null and replaced by a random UUID; a non-empty id set by
        // the caller is kept as is.
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
        }
        if (transactionReference == null || transactionReference.isEmpty()) {
            transactionReference = UUID.randomUUID().toString();
        }
        // Each remaining check replaces only null; an empty string already set by the caller is
        // stored unchanged, except for currency, where an empty value is also replaced.
        if (amount == null) {
            amount = 0.0;
        }
        if (currency == null || currency.isEmpty()) {
            currency = "XAF";
        }
        if (countryCode == null) {
            countryCode = "";
        }
        if (callingCode == null) {
            callingCode = "";
        }
        if (durationMonths == null) {
            durationMonths = 0;
        }
        if (numberOfStructures == null) {
            numberOfStructures = 0;
        }
        // Unlike the other counts, which default to 0, a missing user count becomes 3.
        if (numberOfUsers == null) {
            numberOfUsers = 3;
        }
        if (description == null) {
            description = "";
        }
        if (paiementUrl == null) {
            paiementUrl = "";
        }
        if (failureReason == null) {
            failureReason = "";
        }
        if (customerEmail == null) {
            customerEmail = "";
        }
        if (customerPhone == null) {
            customerPhone = "";
        }
        if (appName == null) {
            appName = "";
        }
        if (licenceKey == null) {
            licenceKey = "";
        }
        if (emailSent == null) {
            emailSent = false;
        }
        if (whatsappSent == null) {
            whatsappSent = false;
        }
        if (notificationSent == null) {
            notificationSent = false;
        }
        if (suiteDataVersion == null) {
            suiteDataVersion = 0;
        }
        if (promoCode == null) {
            promoCode = "";
        }
        if (discountAmount == null) {
            discountAmount = 0.0;
        }
        if (restourneAmount == null) {
            restourneAmount = 0.0;
        }
    }

    /**
     * Only updateAt is refreshed; createAt and the defaults from onCreate are not touched again on
     * update, and during a migration import the incoming updateAt is stored as given.
     */
    @PreUpdate
    protected void onUpdate() {
        if (!MigrationImportContext.isActive()) {
            updateAt = OffsetDateTime.now();
        }
    }
}
