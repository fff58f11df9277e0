package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.OneToMany;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.HashSet;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Entité représentant un pays dans le référentiel des pays.
 * 
 * <p>Contraintes :</p>
 * <ul>
 *   <li>Le nom du pays doit être unique</li>
 * </ul>
 * 
 * @see Ville
 */
@Entity
@Data
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "pays")
public class Pays {

    /**
     * Identifiant unique auto-généré du pays.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Nom du pays (obligatoire, unique).
     * <p>Exemple: "Cameroun", "France", "Mali", "Sénégal".</p>
     */
    @Column(nullable = false, unique = true)
    private String nom;

    /**
     * Code ISO3166 du pays (ex: CM, FR, SN).
     */
    @Column(length = 2)
    private String codeIso;

    /**
     * URL ou identifiant du drapeau du pays.
     */
    @Column
    private String flag;

    /**
     * Indicateur de statut actif/inactif du pays.
     * Par défaut, les pays sont activés à la création.
     */
    @Column
    private Boolean actif = true;

    /**
     * Liste des villes appartenant à ce pays (relation un-à-plusieurs).
     * Chaque ville appartient à un seul pays.
     */
    @OneToMany(mappedBy = "pays", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JsonManagedReference
    private Set<Ville> villes = new HashSet<>();

    /**
     * Liste des devises associées à ce pays (relation plusieurs-à-plusieurs).
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(
        name = "pays_currency",
        joinColumns = @JoinColumn(name = "pays_id"),
        inverseJoinColumns = @JoinColumn(name = "currency_id")
    )
    @JsonManagedReference
    private Set<Currency> currencies = new HashSet<>();

    /**
     * Ordre d'affichage du pays dans les listes.
     */
    @Column
    private Integer ordre = 0;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    /**
     * This column is non-null, so during an import the source data must supply the creation date;
     * onCreate does not fill it then.
     */
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    /**
     * Same rule as the creation date: during an import the update date must come from the source.
     */
    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    /**
     * Constructeur avec les attributs principaux.
     * 
     * @param nom Nom du pays
     * @param codeIso Code ISO3166
     * @param flag URL du drapeau
     */
    public Pays(String nom, String codeIso, String flag) {
        this.nom = nom;
        this.codeIso = codeIso;
        this.flag = flag;
        // This constructor always starts the country as active, whatever the field initialiser
        // says.
        this.actif = true;
    }

    /**
     * Hook JPA appelé avant l'insertion d'un nouveau pays en base de données.
     * Initialise les dates de création et de mise à jour ainsi que les valeurs par défaut.
     */
    @PrePersist
    protected void onCreate() {
        // Pendant un import de migration, les dates fournies par la source sont conservées.
        if (!MigrationImportContext.isActive()) {
            // Outside an import, any dates already set on the entity are replaced, so
            // caller-supplied dates only survive during an import.
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        // Initialiser les champs optionnels si null
        if (codeIso == null) codeIso = "";
        // Missing optional text fields are stored as empty strings rather than NULL, so queries
        // can compare them without null checks.
        if (flag == null) flag = "";
        if (actif == null) actif = true;
        if (ordre == null) ordre = 0;
        // The version starts at 0 when none was supplied, so every persisted country has a numeric
        // version.
        if (suiteDataVersion == null) suiteDataVersion = 0;
        // Initialiser les collections si null
        if (villes == null) villes = new HashSet<>();
        // The collections are recreated when null, for example after the all-args constructor
        // received null, so relation code can add to them without checks.
        if (currencies == null) currencies = new HashSet<>();
    }

    /**
     * Hook JPA appelé avant la mise à jour d'un pays existant.
     * Met à jour la date de dernière modification.
     */
    @PreUpdate
    protected void onUpdate() {
        // Même logique que onCreate : la date n'est pas remplacée pendant un import de migration.
        if (!MigrationImportContext.isActive()) {
            // During an import the update date keeps whatever value the entity already holds.
            updateAt = OffsetDateTime.now();
        }
    }
}
