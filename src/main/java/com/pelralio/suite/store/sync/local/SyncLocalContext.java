/*
 * JPA entity for table sync_local_context, which holds the active user, abonnement and structure
 * for local sync along with the update time. The id defaults to CURRENT, so every new instance
 * targets that single row.
 */
package com.pelralio.suite.store.sync.local;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Contexte de sync local : utilisateur et structure actifs (une seule ligne id=CURRENT).
 */
@Entity
@Table(name = "sync_local_context")
@Getter
@Setter
@NoArgsConstructor
public class SyncLocalContext {

    public static final String CURRENT_ID = "CURRENT";

    @Id
    private String id = CURRENT_ID;

    @Column(name = "user_id")
    private String userId;

    @Column(name = "abonnement_id")
    private String abonnementId;

    @Column(name = "structure_id")
    private UUID structureId;

    @Column(name = "updated_at", nullable = false)
    private OffsetDateTime updatedAt;
}
