/*
 * JPA entity storing one WhatsApp Embedded Signup session per row, keyed by its state string. It
 * holds the owning structure id, a short status with an optional error text, the API base URL,
 * business name, country code, a large account JSON payload, and creation and expiry timestamps;
 * Lombok generates the accessors, equals/hashCode and both constructors.
 */
package com.pelralio.suite.store.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Session WhatsApp Embedded Signup, identifiee par son state.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "whatsapp_embedded_signup_session")
public class WhatsAppEmbeddedSignupSession {

    /**
     * The state string is the primary key, up to 768 characters, so a given state can match at
     * most one stored session.
     */
    @Id
    @Column(length = 768)
    private String state;

    @Column(name = "structure_id", nullable = false, length = 36)
    private String structureId;

    @Column(nullable = false, length = 16)
    private String status;

    @Column(length = 512)
    private String error;

    @Column(name = "api_base_url", length = 512)
    private String apiBaseUrl;

    @Column(name = "business_name", length = 255)
    private String businessName;

    @Column(name = "country_code", length = 8)
    private String countryCode;

    @Lob
    @Column(name = "account_json")
    private String accountJson;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "expires_at", nullable = false)
    private OffsetDateTime expiresAt;
}
