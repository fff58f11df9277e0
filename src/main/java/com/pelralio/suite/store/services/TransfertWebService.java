package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.MouvementDetailsTransfer;
import com.pelralio.suite.store.dto.TransfertPrixResult;
import com.pelralio.suite.store.dto.TransfertWeb;

import java.util.List;

import org.springframework.data.domain.Pageable;

/**
 * Service contract for stock transfer operations.
 */
public interface TransfertWebService {

    /**
     * Retrieves stock transfer information for all equipment in a given destination structure.
     *
     * @param structureDestinationID Optional filter for a specific destination structure.
     * @param pageable               Pagination information.
     * @return A list of DTOs containing stock transfer data.
     */
    List<TransfertWeb> getTransfertInformationsVSourceId(String structureDestinationID, Pageable pageable);

    /**
     * Retrieves stock transfer information for all equipment belonging to a given source structure.
     *
     * @param structureSourceId Optional filter for a specific source structure.
     * @param pageable Pagination information.
     * @param searchTerm Optional search term to filter by internal reference, name, or designation.
     * @param hasVariations Optional filter for equipment with variations (true = must have variations, false = must not have variations).
     * @return A DTO containing stock transfer data.
     */
    TransfertWeb getTransfertInformationsVAll(String structureSourceId, Pageable pageable, String searchTerm, boolean hasVariations);

    /**
     * Retrieves transfer information for selected equipment items.
     *
     * @param structureSourceId The ID of the source structure.
     * @param pageable Pagination information.
     * @param searchTerm Optional search term to filter by internal reference, name, or designation.
     * @param selectedIds List of equipment IDs that should be included in the result.
     * @return TransfertWeb containing only the selected equipment items.
     */
    TransfertWeb getTransfertInformationsByEquipementIds(String structureSourceId, Pageable pageable, String searchTerm, List<String> selectedIds);

    /**
     * Processes the transfer of a list of items (equipement and quantite) from a source structure to a target structure.
     *
     * @param sourceId                    The ID of the structure sending the items.
     * @param destinationId               The ID of the structure receiving the items.
     * @param mouvementDetailsTransferList A list containing the details of the multiple items to transfer.
     */
    TransfertPrixResult transfertPrix(String sourceId, String destinationId, List<MouvementDetailsTransfer> mouvementDetailsTransferList);
}
