/*
 * JPA entity storing one two-factor challenge row: an OTP code with its expiry, and a TOTP secret
 * awaiting user confirmation with its own expiry. Lombok generates accessors, equals/hashCode,
 * toString and the no-arg constructor.
 */
package com.pelralio.suite.store.ecommerce.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * État d’un challenge 2FA (OTP / TOTP en attente).
 */
@Entity
@Table(name = "suite_pay_2fa_challenge")
@Data
@NoArgsConstructor
public class SuitePay2faChallenge {

    /**
     * No generation strategy, so callers must assign the id (up to 255 characters) before
     * persisting.
     */
    @Id
    @Column(length = 255)
    private String id;

    @Column(name = "otp_code", length = 16)
    private String otpCode;

    @Column(name = "otp_expires_at")
    private OffsetDateTime otpExpiresAt;

    /** Secret TOTP en attente de validation utilisateur */
    @Column(name = "totp_pending", length = 128)
    private String totpPending;

    /**
     * Both expiry columns are nullable, so the OTP pair and the TOTP pair can be set independently
     * of each other.
     */
    @Column(name = "totp_pending_expires_at")
    private OffsetDateTime totpPendingExpiresAt;
}
