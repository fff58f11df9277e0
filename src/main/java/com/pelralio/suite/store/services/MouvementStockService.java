/*
 * Declares the stock-movement contract as signatures only: creating, updating, deleting and
 * reverting movements, recording movements tied to invoices, destocking, damage, restocking with
 * payment data, transfers to one or several structures, returns, expiry and product creation, plus
 * paged queries and a stock value sum. Most bulk operations take a structure id, a user id, a
 * reference and a list of detail lines and return the affected Equipement list. The interface
 * states no call order or shared state; those belong to whichever implementation is injected.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.MouvementDetails;
import com.pelralio.suite.store.dto.MouvementDetailsTransfer;
import com.pelralio.suite.store.dto.MouvementStockRequest;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.HistoriqueApprovDetails;
import com.pelralio.suite.store.models.InventaireStats;
import com.pelralio.suite.store.models.MouvementStock;
import com.pelralio.suite.store.models.enums.MouvementStockRaisonType;
import com.pelralio.suite.store.models.enums.MouvementStockType;
import com.pelralio.suite.store.models.enums.PayementType;
import com.pelralio.suite.store.models.enums.TypePayment;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;

public interface MouvementStockService {

    MouvementStock createMouvementStock(MouvementStock mouvementStock);
    void createHistoriqueApprovisionnementCreationProduit(MouvementStock mouvementStock, Equipement equipement);
    MouvementStock updateMouvementStock(MouvementStock mouvementStock);
    void deleteMouvementStock(String id);
    /**
     * Overload that also takes the acting user's id; the single-argument form above takes only the
     * movement id.
     */
    void deleteMouvementStock(String id, String userId);
    Optional<MouvementStock> getMouvementStockById(String id);
    List<MouvementStock> getAllMouvementStocksByEquipementId(String equipementId);
    List<MouvementStock> getAllMouvementStocksByStructureId(String structureId);
    void regressement(String mouvementStockId);
    /**
     * Overload adding a boolean facture flag; the line-52 overload takes an invoice id with a list
     * of structure ids instead of a movement id.
     */
    void regressement(String mouvementStockId, boolean facture);

    MouvementStock ajoutStock(MouvementStockRequest mouvementStockRequest);

    /**
     * Returns a boolean rather than the created movements, and takes a flag for the depot-sale
     * case alongside the invoice id and reference.
     */
    boolean insertMouvementStockVente(boolean isDepotVente, String factureId, String userId, String referenceFacture, List<MouvementDetails> mouvementDetails);
    MouvementStock tracerRectificativeProduitRetire(MouvementStockRequest mouvementStockRequest);
    boolean deleteMouvementFacture(String factureId, String userId, String referenceFacture, List<MouvementDetails> mouvementDetails);
    List<Equipement> insertMouvementStockDestockage(String structureId, String userId, String reference, List<HistoriqueApprovDetails> historiqueApprovDetails);
    List<Equipement> insertMouvementStockAvarie(String structureId, String userId, String reference, List<MouvementDetails> historiqueApprovDetails);
    /**
     * The only bulk insert that also carries payment data (type, amount, date, reference and kind)
     * next to the restocked detail lines.
     */
    List<Equipement> insertMouvementStockRestockage(String structureId, String userId, String reference, List<HistoriqueApprovDetails> historiqueApprovDetails , TypePayment typePayment, Double payementValue, OffsetDateTime paymentDate, String Payement_reference, PayementType payementType);

    List<Equipement> restockFromBondReception(String bondReceptionId, String userId, String reference, List<HistoriqueApprovDetails> details, String structureId);
    /**
     * Takes a single destination and a source structure; the multiple-structure variant below
     * takes a list of destination ids with the same source and details.
     */
    List<Equipement> insertMouvementStockTransfert(String userId, String structureDeDestinationId ,String structureDeSourceId, String reference, List<MouvementDetailsTransfer> mouvementDetailsTransfertList);
    List<Equipement> insertMouvementStockTransfertMultipleStructure(String userId, List<String> structureDeDestinationIds, String structureDeSourceId, String reference, List<MouvementDetailsTransfer> mouvementDetailsTransfertList);
    List<Equipement> insertMouvementStockRetourProduit(String structureId, String userId, String reference, List<MouvementDetails> mouvementDetailsTransfertList);
    List<Equipement> insertMouvementStockPeremption(String structureId, String userId, String reference, List<MouvementDetails> mouvementDetails);
    /**
     * Handles one product and one detail line and returns a single MouvementStock, unlike the
     * list-based inserts above.
     */
    MouvementStock insertMouvementStockCreationProduit(String structureId, String userId, String equipementId, MouvementDetails detail);

    void regressement(String factureId, List<String> structureId, boolean facture);

    /**
     * Links an existing movement, by id, to a rebon id and reference, recorded under the given
     * user.
     */
    MouvementStock rebon(String mouvementStockId, String rebonId, String reference, String userId);

    // Equipment and time based queries
    Optional<MouvementStock> findMouvementStockById(String equipementId , String debut);

    Optional<MouvementStock> findMouvementStockByEquipementId(String equipementId , String debut);

    // Pageable findings
    Page<MouvementStock> findMouvementStockByMouvementRaisonType(MouvementStockRaisonType raisonType , String structureId, int page, int size, String sortBy, Boolean isAsc, OffsetDateTime DateDebut, OffsetDateTime DateFin);
    /**
     * Extends the single-reason query with a list of reasons, a keyword, id lists for equipment,
     * supplier, user and category, and per-column filters.
     */
    Page<MouvementStock> findMouvementStockByMouvementRaisonTypeList(List<MouvementStockRaisonType> raisonType , String structureId, int page, int size, String sortBy, Boolean isAsc, String keyword, OffsetDateTime DateDebut, OffsetDateTime DateFin , List<String> equipment, List<String> supplier, List<String> user, List<String> category, List<ColumnFilterDTO> columnFilters);

    Page<MouvementStock> findMouvementStockByMouvementType(MouvementStockType mouvementStockType , String structureId, int page, int size, String sortBy, Boolean isAsc, OffsetDateTime DateDebut, OffsetDateTime DateFin);

    Page<MouvementStock> findMouvementStockByMouvementTypeAndMouvementRaisonType(MouvementStockType mouvementStockType , MouvementStockRaisonType mouvementStockRaisonType , String structureId, int page, int size, String sortBy, Boolean isAsc, OffsetDateTime DateDebut, OffsetDateTime DateFin);

    Page<MouvementStock> findMouvementStockByStructureId(String structureId, int page, int size, String sortBy, Boolean isAsc, OffsetDateTime DateDebut, OffsetDateTime DateFin);

    Page<InventaireStats> findAllInventaireStats(OffsetDateTime startDate, OffsetDateTime endDate , String structureId, int page, int size, String sortBy, Boolean isAsc, String keyword, List<String> equipment, List<String> supplier, List<String> user);
    /**
     * Same parameters as the overload above plus a list of per-column filters.
     */
    Page<InventaireStats> findAllInventaireStats(OffsetDateTime startDate, OffsetDateTime endDate , String structureId, int page, int size, String sortBy, Boolean isAsc, String keyword, List<String> equipment, List<String> supplier, List<String> user, List<ColumnFilterDTO> columnFilters);

    /** Stock value of one structure as of the given date. */
    double sumStockValueAsOf(String structureId, OffsetDateTime asOf);

}
