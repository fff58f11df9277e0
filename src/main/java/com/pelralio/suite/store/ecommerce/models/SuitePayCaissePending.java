/*
 * JPA entity for a cash-register payment awaiting confirmation. It records the amount, payer
 * contact, linked invoice or order, the token and transaction references, the status, timestamps,
 * and the confirmed transaction or failure outcome. Lombok supplies accessors, both constructors
 * and a builder.
 */
package com.pelralio.suite.store.ecommerce.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Paiement de caisse en attente de confirmation.
 */
@Entity
@Table(name = "suite_pay_caisse_pending")
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SuitePayCaissePending {

    /**
     * The persistence provider fills this with a UUID on persist, so builder-made instances keep a
     * null id until saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private String id;

    @Column(name = "structure_id", nullable = false)
    private String structureId;

    /**
     * Invoice and order links are both nullable, so a row can reference either one, both, or
     * neither.
     */
    @Column(name = "facture_id")
    private String factureId;

    @Column(name = "commande_id")
    private String commandeId;

    @Column(name = "token", nullable = false, length = 512)
    private String token;

    @Column(name = "transaction_id")
    private String transactionId;

    /**
     * The column holds 19 digits with 2 after the decimal point, so a value such as 12345.67 fits.
     */
    @Column(name = "amount", nullable = false, precision = 19, scale = 2)
    private BigDecimal amount;

    @Column(name = "phone")
    private String phone;

    @Column(name = "provider")
    private String provider;

    @Column(name = "country")
    private String country;

    @Column(name = "client_name")
    private String clientName;

    /**
     * Required plain text with no enum mapping, so any string the callers write is stored as is.
     */
    @Column(name = "status", nullable = false)
    private String status;

    /**
     * Required, and the entity never sets it itself, so callers must fill it before saving.
     */
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at")
    private OffsetDateTime updateAt;

    /**
     * Kept separate from transactionId and nullable, so a row can exist before any confirmation.
     */
    @Column(name = "confirmed_transaction_id")
    private String confirmedTransactionId;

    @Column(name = "failure_message", length = 512)
    private String failureMessage;

    /**
     * Nullable wrapper type, so rows may carry no version value.
     */
    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;
}
