/*
 * JPA entity linking a cocktail to a shot with a selected quantity, plus a label, volume, price
 * and drink id, identified for Syncable by its String id. Before insert, onCreate fills a missing
 * id, stamps timestamps outside a migration import and swaps nulls for defaults; onUpdate
 * refreshes updateAt on later updates, also only outside an import. JSON serialization skips
 * Hibernate proxy fields.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.RequiredArgsConstructor;

@Data
@Entity
@RequiredArgsConstructor
@AllArgsConstructor
@Table(
        name = "cocktail_shots"
)
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class CocktailShot implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "cocktail_id", nullable = false)
    private String cocktailId;

    @Column(name = "shot_id", nullable = false)
    private String shotId;

    // The 0.0 initializer covers new instances only; a setter or the all-args constructor can
    // still set null, which onCreate resets to 0.0.
    @Column(name = "qte_selectionne")
    private Double qteSelectionne = 0.0;

    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "libelle")
    private String libelle;

    @Column(name = "volume_litres")
    private Double volumeLitres;

    @Column(name = "prix")
    private Double prix;

    @Column(name = "boisson_id")
    private String boissonId;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    // Both timestamps are non-null, yet onCreate leaves them alone during an import, so imported
    // rows must carry their own values.
    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        // isEmpty keeps a whitespace-only id as given.
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
        }
        // Outside an import, any supplied createAt is overwritten. The two separate now() calls
        // mean createAt and updateAt can differ slightly.
        if (!MigrationImportContext.isActive()) {
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        // A null apiObjetId or libelle is stored as an empty string, and a null suiteDataVersion
        // as 0.
        if (apiObjetId == null) {
            apiObjetId = "";
        }
        if (libelle == null) {
            libelle = "";
        }
        if (qteSelectionne == null) {
            qteSelectionne = 0.0;
        }
        if (suiteDataVersion == null) {
            suiteDataVersion = 0;
        }
    }

    @PreUpdate
    protected void onUpdate() {
        // During an import, updateAt keeps the value the import supplied.
        if (!MigrationImportContext.isActive()) {
            updateAt = OffsetDateTime.now();
        }
    }
}
