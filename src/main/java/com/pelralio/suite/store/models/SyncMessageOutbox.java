package com.pelralio.suite.store.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Message sortant (e-mail PDF, résumé WhatsApp…) mis en file par le serveur local et envoyé quand
 * la connexion revient (SyncMessageOutboxService).
 */
@Entity
@Table(name = "sync_message_outbox")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SyncMessageOutbox {

    @Id
    private UUID id;

    @Column(name = "message_type", nullable = false, length = 64)
    private String messageType;

    /** PENDING, envoyé, en erreur ou VIEUX (trop ancien pour être envoyé). */
    @Column(name = "status", nullable = false, length = 32)
    private String status;

    /**
     * Nullable: a message that is not tied to a sales report stores null here.
     */
    @Column(name = "rapport_vente_id")
    private String rapportVenteId;

    /** Contenu sérialisé (JSON) du message à envoyer. */
    @Column(name = "payload", columnDefinition = "TEXT")
    private String payload;

    @Column(name = "created_at", nullable = false)
    private OffsetDateTime createdAt;

    /** Tentatives d'envoi échouées ; le message passe en erreur au-delà du maximum. */
    @Column(name = "attempts")
    private Integer attempts;

    @Column(name = "last_error", columnDefinition = "TEXT")
    private String lastError;

    @Column(name = "sent_at")
    private OffsetDateTime sentAt;

    @PrePersist
    protected void onCreate() {
        // An id assigned before saving is kept; only a null id is generated here.
        if (id == null) id = UUID.randomUUID();
        if (createdAt == null) createdAt = OffsetDateTime.now();
        // The column allows null, but new rows start at 0 so the retry counter can be incremented
        // without a null check.
        if (attempts == null) attempts = 0;
    }
}
