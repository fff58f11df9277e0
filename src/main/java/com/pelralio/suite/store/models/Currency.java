/*
 * Maps a currency onto the currency table, with a unique code, display fields, and default, active
 * and ordering values. The id comes from a database identity column, so it stays null until the
 * insert runs. onCreate and onUpdate set the timestamps only when MigrationImportContext is not
 * active; otherwise the caller's values are kept, and the caller must then supply them because
 * both columns are non-null.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Devise du référentiel (liée aux pays par pays_currency).
 */
@Entity
@Data
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "currency")
public class Currency {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Code ISO 4217 (XAF, EUR…). */
    @Column(nullable = false, unique = true, length = 8)
    private String code;

    @Column
    private String name;

    @Column
    private String symbol;

    @Column
    private String flag;

    /** Devise proposée par défaut. */
    @Column
    private Boolean defaut = false;

    @Column
    private Boolean actif = true;

    /** Ordre d'affichage. */
    @Column
    private Integer ordre = 0;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    /**
     * Leaves id and the timestamps unset, and ordre keeps its initializer value 0. actif is forced
     * to true whatever the caller passes, while defaut takes the argument as given, even null.
     */
    public Currency(String code, String name, String symbol, String flag, Boolean defaut) {
        this.code = code;
        this.name = name;
        this.symbol = symbol;
        this.flag = flag;
        this.defaut = defaut;
        this.actif = true;
    }

    @PrePersist
    protected void onCreate() {
        if (!MigrationImportContext.isActive()) {
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        // Fields set to null through a setter or the all-args constructor fall back to the same
        // defaults as the initializers, and a null flag becomes an empty string.
        if (flag == null) flag = "";
        if (defaut == null) defaut = false;
        if (actif == null) actif = true;
        if (ordre == null) ordre = 0;
    }

    @PreUpdate
    protected void onUpdate() {
        if (!MigrationImportContext.isActive()) {
            updateAt = OffsetDateTime.now();
        }
    }
}
