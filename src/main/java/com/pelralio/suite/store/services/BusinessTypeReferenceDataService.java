/*
 * Seeds and serves business type reference data. After injection, the container calls
 * initializeDefaultBusinessTypes, which fills the business type table and the single
 * subscription-pricing record, each only when its table has no rows. The business type seed,
 * including the "autre" entry that BusinessTypeAppPresetService falls back to, goes through
 * createOrGetBusinessType, which saves an entry only if its id is absent. The public methods
 * delegate directly to BusinessTypeRepository. The two repositories are the only state.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.AbonnementInfos;
import com.pelralio.suite.store.models.BusinessTypeModel;
import com.pelralio.suite.store.models.enums.BusinessCategory;
import com.pelralio.suite.store.repositories.AbonnementInfosRepository;
import com.pelralio.suite.store.repositories.BusinessTypeRepository;

import jakarta.annotation.PostConstruct;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service for managing business type reference data
 * This service handles the seeding and management of business types
 */
@Service
public class BusinessTypeReferenceDataService {

    /**
     * Source of every BusinessTypeModel this class seeds, returns or saves.
     */
    private final BusinessTypeRepository businessTypeRepository;
    /**
     * Used here only to count rows and to save the seeded AbonnementInfos record; no method of
     * this class reads that record back.
     */
    private final AbonnementInfosRepository abonnementInfosRepository;

    /**
     * Both repositories arrive through the constructor and are kept in final fields, so they
     * cannot change for the bean's lifetime.
     */
    @Autowired
    public BusinessTypeReferenceDataService(
            BusinessTypeRepository businessTypeRepository,
            AbonnementInfosRepository abonnementInfosRepository) {
        this.businessTypeRepository = businessTypeRepository;
        this.abonnementInfosRepository = abonnementInfosRepository;
    }

    /**
     * Initialize default business types and subscription infos from seed data
     * This method checks if data already exists to avoid duplication
     */
    @PostConstruct
    @Transactional
    public void initializeDefaultBusinessTypes() {
        // Checks the whole table rather than individual ids: if even one business type exists, no
        // seed entry is added, so a seed entry added here only reaches an empty database.
        if (businessTypeRepository.count() == 0) {
            System.out.println("Initialisation des types de business par défaut...");

            createBusinessTypesFromSeed();

            System.out.println("✅ Types de business initialisés avec succès!");
        }

        // Checked independently of business types, so an empty pricing table is filled even when
        // business types already exist, and the reverse.
        if (abonnementInfosRepository.count() == 0) {
            System.out.println("Initialisation des informations d'abonnement par défaut...");
            createAbonnementInfosFromSeed();
            System.out.println("✅ Informations d'abonnement initialisées avec succès!");
        }
    }

    /**
     * Create business types from seed data
     */
    private void createBusinessTypesFromSeed() {
        // One fixed timestamp shared by every seeded row as both creation and update time, so
        // seeded rows carry the same values whenever startup runs.
        OffsetDateTime seedDate = OffsetDateTime.of(2024, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC);

        // RESTAURATION Category
        createOrGetBusinessType(
                "restaurant", "default", "Restaurant", "0xf0585",
                "Gérez vos menus, tables et commandes facilement",
                BusinessCategory.Restauration, "suite_bidi", true,
                "https://app.example/fr/mystore", "#FF5722", 1, seedDate
        );

        // Priorities are unique across all 22 seeded types but are not grouped by category:
        // restaurant has 1, this entry 11, boutique 2. Adding a type means choosing an unused
        // value among 18, 19, 24 or above 25.
        createOrGetBusinessType(
                "boulangerie", "default", "Boulangerie", "0xe120",
                "Vente de pains, pâtisseries et viennoiseries",
                BusinessCategory.Restauration, "suite_bidi", true,
                "https://app.example/fr/mystore", "#FFC107", 11, seedDate
        );

        // The three Restauration entries use app name suite_bidi; the others use suite_store,
        // apart from garage, hotel and salleSport.
        createOrGetBusinessType(
                "bar", "default", "Bar", "0xe38c",
                "Encaissez rapidement et gérez vos boissons",
                BusinessCategory.Restauration, "suite_bidi", true,
                "https://app.example/fr/mystore", "#00BCD4", 13, seedDate
        );

        // COMMERCE Category
        createOrGetBusinessType(
                "boutique", "default", "Boutique", "0xe60a",
                "Suivez vos ventes, stocks et clients",
                BusinessCategory.Commerce, "suite_store", true,
                "https://app.example/fr/mystore", "#3F51B5", 2, seedDate
        );

        createOrGetBusinessType(
                "magasin", "default", "Magasin", "0xe59b",
                "Gestion générale des ventes et stocks",
                BusinessCategory.Commerce, "suite_store", true,
                "https://app.example/fr/mystore", "#2196F3", 3, seedDate
        );

        createOrGetBusinessType(
                "alimentation", "default", "Alimentation", "0xe395",
                "Contrôlez vos inventaires et approvisionnements",
                BusinessCategory.Commerce, "suite_store", true,
                "https://app.example/fr/mystore", "#009688", 4, seedDate
        );

        // Shares its color string with magasin; no check here compares colors between entries.
        createOrGetBusinessType(
                "supermarche", "default", "Supermarche", "0xe59c",
                "Vente en gros et détail avec gestion des rayons",
                BusinessCategory.Commerce, "suite_store", true,
                "https://app.example/fr/mystore", "#2196F3", 7, seedDate
        );

        createOrGetBusinessType(
                "quincaillerie", "default", "Quincaillerie", "0xe189",
                "Suivi des matériaux, outillages et fournitures",
                BusinessCategory.Commerce, "suite_store", true,
                "https://app.example/fr/mystore", "#795548", 8, seedDate
        );

        createOrGetBusinessType(
                "shopping", "default", "Shopping", "0xe59a",
                "Mode, accessoires et produits divers",
                BusinessCategory.Commerce, "suite_store", true,
                "https://app.example/fr/mystore", "#9C27B0", 9, seedDate
        );

        createOrGetBusinessType(
                "boucherie", "default", "Boucherie", "0xe57e",
                "Gestion des viandes, stocks et conservation",
                BusinessCategory.Commerce, "suite_store", true,
                "https://app.example/fr/mystore", "#F44336", 10, seedDate
        );

        createOrGetBusinessType(
                "librairie", "default", "Librairie", "0xe3dd",
                "Suivi des livres, fournitures et impressions",
                BusinessCategory.Commerce, "suite_store", true,
                "https://app.example/fr/mystore", "#673AB7", 15, seedDate
        );

        // Ids such as materielElectro are the keys findById looks up, so changing one here adds a
        // new row on an empty database rather than renaming an existing one.
        createOrGetBusinessType(
                "materielElectro", "default", "Materiel Electro", "0xe687",
                "Vente et suivi des appareils électroniques",
                BusinessCategory.Commerce, "suite_store", true,
                "https://app.example/fr/mystore", "#7C4DFF", 20, seedDate
        );

        // SANTE Category
        createOrGetBusinessType(
                "pharmacie", "default", "Pharmacie", "0xe39e",
                "Suivi des médicaments, lots et péremptions",
                BusinessCategory.Sante, "suite_store", true,
                "https://app.example/fr/mystore", "#4CAF50", 5, seedDate
        );

        createOrGetBusinessType(
                "santePrive", "default", "Sante Prive", "0xe396",
                "Suivi des patients, consultations et paiements",
                BusinessCategory.Sante, "suite_store", true,
                "https://app.example/fr/mystore", "#8BC34A", 22, seedDate
        );

        // SERVICES Category
        createOrGetBusinessType(
                "service", "default", "Service", "0xf06be",
                "Facturez vos prestations et suivez vos clients",
                BusinessCategory.Services, "suite_store", true,
                "https://app.example/fr/mystore", "#607D8B", 6, seedDate
        );

        createOrGetBusinessType(
                "coiffeur", "default", "Coiffeur", "0xe191",
                "Organisation des rendez-vous et prestations",
                BusinessCategory.Services, "suite_store", true,
                "https://app.example/fr/mystore", "#E91E63", 12, seedDate
        );

        createOrGetBusinessType(
                "pressing", "default", "Pressing", "0xe398",
                "Gestion des dépôts, retraits et facturation",
                BusinessCategory.Services, "suite_store", true,
                "https://app.example/fr/mystore", "#03A9F4", 17, seedDate
        );

        // garage, hotel and salleSport are the only seeded types with available set to false, and
        // they alone use suite_auto or suite_house as app name.
        createOrGetBusinessType(
                "garage", "default", "Garage", "0xe13d",
                "Facturation des réparations et suivi des pièces",
                BusinessCategory.Services, "suite_auto", false,
                "https://app.example/fr/mystore", "#FF9800", 16, seedDate
        );

        createOrGetBusinessType(
                "hotel", "default", "Hotel", "0xe322",
                "Suivi des chambres, réservations et services",
                BusinessCategory.Services, "suite_house", false,
                "https://app.example/fr/mystore", "#448AFF", 14, seedDate
        );

        createOrGetBusinessType(
                "salleSport", "default", "Salle de Sport", "0xe28d",
                "Gestion des abonnements, cours et équipements",
                BusinessCategory.Services, "suite_house", false,
                "https://app.example/fr/mystore", "#FF6E40", 21, seedDate
        );

        createOrGetBusinessType(
                "transport", "default", "Transport", "0xe1d5",
                "Billetterie, suivi des trajets et encaissements",
                BusinessCategory.Services, "suite_store", true,
                "https://app.example/fr/mystore", "#607D8B", 23, seedDate
        );

        // AUTRE Category
        createOrGetBusinessType(
                "autre", "default", "Autre", "0xe402",
                "Toutes autres structures non listées",
                BusinessCategory.Autre, "suite_store", true,
                "https://app.example/fr/mystore", "#000000", 25, seedDate
        );
    }

    /**
     * Create or get existing business type
     */
    private BusinessTypeModel createOrGetBusinessType(
            String id, String apiObjetId, String name, String iconName,
            String description, BusinessCategory category, String appName,
            Boolean available, String downloadLink, String color,
            Integer priority, OffsetDateTime createDate) {
        
        // Looks up first and builds only inside orElseGet, so the lambda runs only when the
        // Optional is empty. An existing row with this id is returned untouched and is never
        // updated from the seed values.
        return businessTypeRepository.findById(id)
                .orElseGet(() -> {
                    BusinessTypeModel businessType = new BusinessTypeModel();
                    // The id is the caller's string, not a generated one, which is what lets
                    // findById above recognise an already seeded entry.
                    businessType.setId(id);
                    businessType.setApiObjetId(apiObjetId);
                    businessType.setName(name);
                    businessType.setIconName(iconName);
                    businessType.setDescription(description);
                    businessType.setCategory(category);
                    businessType.setAppName(appName);
                    businessType.setAvailable(available);
                    businessType.setDownloadLink(downloadLink);
                    businessType.setColor(color);
                    businessType.setPriority(priority);
                    // createAt and updateAt both receive the same createDate, so a seeded row
                    // starts with equal creation and update times.
                    businessType.setCreateAt(createDate);
                    businessType.setUpdateAt(createDate);
                    
                    // Returns the instance from save, but createBusinessTypesFromSeed ignores the
                    // return value of every call.
                    return businessTypeRepository.save(businessType);
                });
    }

    /**
     * Create abonnement infos from seed data
     */
    private void createAbonnementInfosFromSeed() {
        // Id 0 is fixed, and this method only runs when the table has no rows, so one pricing
        // record with that id is created.
        AbonnementInfos abonnementInfos = new AbonnementInfos();
        abonnementInfos.setId(0);

        // Pricing configuration
        abonnementInfos.setBaseCost(2.2867);
        // The reductions step by 10 across the four durations: 10, 20, 30 and 40 for three, six,
        // nine and twelve months.
        abonnementInfos.setTreeMonthReduction(10.0);
        abonnementInfos.setSixMonthReduction(20.0);
        abonnementInfos.setNineMonthReduction(30.0);
        abonnementInfos.setOneYearReduction(40.0);
        abonnementInfos.setTryDaysDuration(30.0);

        // Formation and care costs
        abonnementInfos.setFormationCostPeerDays(22.9);
        abonnementInfos.setSuiteCarePlusPeerMonthCost(7.64);

        // User pricing
        abonnementInfos.setUserCostBase(7.6229);
        abonnementInfos.setUserCostMin(3.8114);
        abonnementInfos.setUserCostDecrementPercent(10.0);
        abonnementInfos.setDefaultNumberOfUsers(3);

        // Formation configuration
        abonnementInfos.setFormationMinDays(2.0);
        // Starts with no country codes for formation.
        abonnementInfos.setAvailableCountryCodeForFormation(Collections.emptyList());

        // Free mode limits
        abonnementInfos.setFreeModeMaxUser(1);
        abonnementInfos.setFreeModeMaxFacture(200);
        abonnementInfos.setFreeModeMaxFactureAmountPeerMonth(763.358);
        abonnementInfos.setFreeModeMaxInventairePeerMonth(1);
        abonnementInfos.setFreeModeMaxRapportPeerMonth(4);

        abonnementInfos.setCurrencyCode("");

        // One save for the whole record; every field above is set before it.
        abonnementInfosRepository.save(abonnementInfos);
    }

    /**
     * Get all business types
     */
    @Transactional(readOnly = true)
    public List<BusinessTypeModel> getAllBusinessTypes() {
        // Ordering comes from the repository query; nothing is cached, so each call reads the
        // repository.
        return businessTypeRepository.findAllOrderByPriority();
    }

    /**
     * Get available business types only
     */
    @Transactional(readOnly = true)
    public List<BusinessTypeModel> getAvailableBusinessTypes() {
        // Only the repository query selects available types; e.g. garage's false flag is stored as
        // seeded, and this class never changes it.
        return businessTypeRepository.findAllAvailableOrderByPriority();
    }

    /**
     * Get business type by ID
     */
    @Transactional(readOnly = true)
    public Optional<BusinessTypeModel> getBusinessTypeById(String id) {
        // Returns an empty Optional for an unknown id instead of throwing.
        return businessTypeRepository.findById(id);
    }

    /**
     * Add new business type
     */
    @Transactional
    public BusinessTypeModel addBusinessType(BusinessTypeModel businessType) {
        // Saves the model as given with no validation or timestamping; given an id that already
        // exists, the save targets that same row.
        return businessTypeRepository.save(businessType);
    }
}
