/*
 * JPA entity for one row of the storefront_reservation table. Lombok generates the accessors,
 * equals/hashCode, a builder and both constructors, so the class holds no logic. Nothing here
 * fills the id or the timestamps: callers must set them before saving.
 */
package com.pelralio.suite.store.catalogue.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDate;
import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "storefront_reservation")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StorefrontReservation {

    /**
     * No generated value is declared, so the id must be set through the builder or setter before
     * persisting.
     */
    @Id
    private String id;

    @Column(name = "structure_id", nullable = false)
    private String structureId;

    @Column(name = "client_name")
    private String clientName;

    @Column(name = "client_phone")
    private String clientPhone;

    @Column(name = "type", nullable = false)
    private String type;

    @Column(name = "libelle")
    private String libelle;

    @Column(name = "service_id")
    private String serviceId;

    /**
     * The date is a LocalDate, but the time beside it is free text with no format check.
     */
    @Column(name = "date_rdv")
    private LocalDate dateRdv;

    @Column(name = "heure_rdv")
    private String heureRdv;

    @Column(name = "statut", nullable = false)
    private String statut;

    /**
     * The quote and task links are plain string columns, each an id and a reference, not JPA
     * relationships, so nothing checks that the linked rows exist.
     */
    @Column(name = "devis_id")
    private String devisId;

    @Column(name = "devis_reference")
    private String devisReference;

    @Column(name = "tache_id")
    private String tacheId;

    @Column(name = "tache_reference")
    private String tacheReference;

    @Column(name = "notes", columnDefinition = "TEXT")
    private String notes;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @Column(name = "create_at")
    private OffsetDateTime createAt;

    @Column(name = "update_at")
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

}
