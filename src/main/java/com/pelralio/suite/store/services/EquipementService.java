/*
 * Handles items within a structure: creating and updating products, services, forfaits, plats,
 * boissons and cocktails, price and margin helpers, stock resets and reversals, duplicate cleanup,
 * bulk deletion, linking two items, and many searches by type, category, unit, supplier,
 * department, bar code, expiry status or deletion. Composite kinds take their parts as separate
 * lists: forfait items, plat ingredients, and for cocktails liquid shot lines plus non-alcoholic
 * ingredients. Single-item lookups return Optional.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.EquipementPeremptionRowDto;
import com.pelralio.suite.store.models.CreateCocktailRequest;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.HistoriqueApprovDetails;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.PeremptionStatusFilter;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface EquipementService {

    public Equipement createEquipement(final Equipement equipement);

    /**
     * Takes a reference string and a structureId and returns Optional, so no match gives an empty
     * result.
     */
    public Optional<Equipement> findByName(final String reference, final String structureId);

    /**
     * Takes the structure and user ids before the list of equipement ids. resetStock takes only
     * the structure and user ids.
     */
    public void resetStockByEquipementIds(final String userStructureId, final String userId,
            final List<String> newIds);

    /** Applique la marge calculée depuis le prix de vente TTC. */
    public void applyMarginFromSalePriceTtc(final Equipement equipement);

    /** Prix de vente TTC utilisé pour le calcul de marge. */
    public double getPrixVenteTtc(final Equipement equipement);

    /** Met à jour uniquement prix HT et prix TTC d'un équipement. */
    public Equipement updateEquipementPrix(
            final String equipementId,
            final Double prixHt,
            final Double prixTtc,
            final String userStructureId);

    /** Résout categoryId et unityId depuis category/unity si non renseignés. */
    public void resolveCategoryAndUnitIds(final Equipement equipement);

    /**
     * createEquipementWithMouvementStock, insertProduit, createService, createBoisson and
     * updateBoisson share the shape (Equipement, createdBy) and return an Equipement.
     */
    public Equipement createEquipementWithMouvementStock(final Equipement equipement,
            final String createdBy);

    public Equipement updateEquipement(final Equipement equipement, final String createdBy);

    /**
     * Hard deletion takes a structureId, while softDeleteEquipement takes only the id.
     */
    public void deleteEquipement(final String id, final String structureId);

    public void softDeleteEquipement(final String id);

    public Optional<Equipement> getEquipementById(final String id);

    public List<Equipement> getAllEquipementsByStructureId(final String structureId);

    public boolean existsById(final String id);

    public Page<Equipement> findAllServices(final List<String> categoryIds, final String structureId,
            final Pageable pageable);

    /**
     * Adds search text, language, type, unit and status codes and column filters to the category
     * and structure filters of findAllServices.
     */
    public Page<Equipement> findAllServicesAdvanced(
            final String structureId,
            final String search,
            final Pageable pageable,
            final String lang,
            final List<String> typeCodes,
            final List<String> categoryIds,
            final List<String> unitIds,
            final List<String> statutCodes,
            final List<ColumnFilterDTO> columnFilters);

    public Page<Equipement> findAllEquipementsByStructureId(final String structureId, final Pageable pageable,
            final String lang);

    public Page<Equipement> findAllEquipementsByFournisseurId(final String fournisseurId,
            final String structureId,
            final String lang,
            final Pageable pageable);

    /**
     * Adds a departementId to the supplier listing above. lang sits before the Pageable in both,
     * unlike findAllEquipementsByStructureId where it comes after.
     */
    public Page<Equipement> findAllEquipementsWithFournisseurId(final String fournisseurId,
            final String structureId,
            final String lang,
            final String departementId,
            final Pageable pageable);

    public Page<Equipement> findAllEquipementsApprovissionnement(final String structureId,
            final Pageable pageable,
            final String lang);

    public Page<Equipement> findAllEquipementsAdvanced(
            final String structureId,
            final Pageable pageable,
            final String lang,
            final List<String> typeCodes,
            final List<String> categoryIds,
            final List<String> unitIds);

    /**
     * The only Page<Equipement> search here that also takes a userId, passed last after the column
     * filters.
     */
    public Page<Equipement> findAllEquipementsMagasinAdvanced(
            final String structureId,
            final String search,
            final Pageable pageable,
            final String lang,
            final List<String> typeCodes,
            final List<String> categoryIds,
            final List<String> unitIds,
            final List<ColumnFilterDTO> columnFilters,
            final String userId);

    /**
     * Returns EquipementPeremptionRowDto rows rather than Equipement, and narrows by a
     * PeremptionStatusFilter placed before the column filters.
     */
    public Page<EquipementPeremptionRowDto> findAllEquipementsMagasinPeremptionAdvanced(
            final String structureId,
            final String search,
            final Pageable pageable,
            final String lang,
            final List<String> typeCodes,
            final List<String> categoryIds,
            final List<String> unitIds,
            final PeremptionStatusFilter peremptionStatus,
            final List<ColumnFilterDTO> columnFilters);

    public Page<Equipement> findAllForfaits(final List<String> categoryIds, final String structureId,
            final Pageable pageable,
            final String searchField);

    /**
     * Has the same parameters as findAllServicesAdvanced except statutCodes.
     */
    public Page<Equipement> findAllForfaitsAdvanced(
            final String structureId,
            final String search,
            final Pageable pageable,
            final String lang,
            final List<String> typeCodes,
            final List<String> categoryIds,
            final List<String> unitIds,
            final List<ColumnFilterDTO> columnFilters);

    /**
     * The date bounds come first and structureId third here, unlike the listings that begin with
     * structureId.
     */
    public Page<Equipement> findAllDeletedEquipementsByCreateDateBetween(
            final OffsetDateTime startDate,
            final OffsetDateTime endDate,
            final String structureId,
            final Pageable pageable,
            final String search);

    public Page<Equipement> findAllDeletedEquipementsByCreateDateBetween(
            final OffsetDateTime startDate,
            final OffsetDateTime endDate,
            final String structureId,
            final Pageable pageable,
            final String search,
            final List<ColumnFilterDTO> columnFilters);

    public Optional<Equipement> findEquipementByIdMouvement(final String mouvementId,
            final String structureId);

    public Optional<Equipement> findByIdAndStructureId(final String equipementId, final String structureId);

    /**
     * Like createEquipement, takes no createdBy, while the typed create methods take one.
     */
    public Equipement insertEquipementInOtherStructure(final Equipement equipement);

    public Equipement insertProduit(final Equipement equipement, final String createdBy);

    public Equipement createService(final Equipement equipement, final String createdBy);

    /**
     * Forfait and plat methods take the parent item and its parts as separate arguments, followed
     * by createdBy.
     */
    public Equipement createForfait(final Equipement forfait, final List<Equipement> forfaitItems,
            final String createdBy);

    public Equipement updateForfait(final Equipement forfait, final List<Equipement> forfaitItems,
            final String createdBy);

    public Equipement createPlat(final Equipement plat, final List<Equipement> platIngredients,
            final String createdBy);

    public Equipement updatePlat(final Equipement plat, final List<Equipement> platIngredients,
            final String createdBy);

    public Equipement createBoisson(final Equipement boisson, final String createdBy);

    public Equipement updateBoisson(final Equipement boisson, final String createdBy);

    /**
     * Liquid lines use the same CocktailShotLine type that
     * CocktailShotService.replaceCocktailComposition accepts. Non-alcoholic ingredients arrive as
     * a separate Equipement list.
     */
    public Equipement createCocktail(
            final Equipement cocktail,
            final List<CreateCocktailRequest.CocktailShotLine> liquidLines,
            final List<Equipement> nonAlcoholicIngredients,
            final String createdBy);

    public Equipement updateCocktail(
            final Equipement cocktail,
            final List<CreateCocktailRequest.CocktailShotLine> liquidLines,
            final List<Equipement> nonAlcoholicIngredients,
            final String createdBy);

    /**
     * Takes an EquipementType enum first, while the other advanced listings take typeCodes as
     * strings.
     */
    public Page<Equipement> findAllEquipementsByTypeAdvanced(
            final EquipementType type,
            final String structureId,
            final String search,
            final Pageable pageable,
            final String lang,
            final List<String> categoryIds,
            final List<String> unitIds,
            final List<String> statutCodes,
            final List<ColumnFilterDTO> columnFilters);

    public void updateEquipementByIdApprov(final List<HistoriqueApprovDetails> historiqueApprovDetails,
            final String structureId);

    public Equipement updateEquipementByStructureIdAndSourceId(
            final Equipement equipement);

    /**
     * Takes a historiquePrisId and a boolean isValid and returns void.
     */
    public void regressementDeStock(final String historiquePrisId, final boolean isValid);

    public void resetStock(final String structureId, final String userId);

    /**
     * Unlike resetStock, this and deleteAllEquipement return an int rather than void.
     * deleteAllEquipement takes the user id before the structure id.
     */
    public int cleanDuplicateEquipements(final String structureId);

    public int deleteAllEquipement(final String userId,
            final String userStructureId);

    public List<Equipement> blockForOperation(final List<String> equipementIds);

    /**
     * Takes raw page and size ints with structureId last. findByListIdAndStructureId takes a
     * Pageable and a search string instead.
     */
    public Page<Equipement> findByListId(final List<String> equipementIds, final int page,
            final int size, final String structureId);

    public Page<Equipement> findByListIdAndStructureId(final List<String> equipementIds,
            final Pageable pageable,
            final String structureId,
            final String search);

    /**
     * Returns a plain List, not a Page, from page and size ints, so callers get no total count.
     * enMagasin is a boxed Boolean and can be null.
     */
    public List<Equipement> findAllEquipementsVente(
        final String structureId,
        final String search,
        final int page,
        final int size,
        final String lang,
        final String fournisseurId,
        final String departementId,
        final String categoryId,
        final Boolean enMagasin
    );

    public List<Equipement> findAllEquipementsVenteCodeBar(
        final String codeBar,
        final String structureId,
        final String lang
    );

    public List<Equipement> findAllEquipementsRestoCodeBar(
        final String codeBar,
        final String structureId
    );

    /**
     * Both arguments are Strings, with structureId first and the equipement id second, so swapping
     * them still compiles.
     */
    public Optional<Equipement> findEquipementByStructureIdAndSourceId(
        final String structureId,
        final String equipementId
    );

    /**
     * Unlike findAllEquipementsVente, this returns a Page from page and size ints and puts
     * searchField after the paging values.
     */
    public Page<Equipement> findAllEquipementsLiason(
        final String structureId,
        final String lang,
        final int page,
        final int size,
        final String searchField,
        final String fournisseurId,
        final String departementId,
        final Boolean enMagasin
    );

    /**
     * Takes a source and a target equipement id and a userId, all Strings, so their order matters.
     * It returns a single Equipement.
     */
    public Equipement linkEquipements(
        final String sourceEquipementId,
        final String targetEquipementId,
        final String userId
    );
}
