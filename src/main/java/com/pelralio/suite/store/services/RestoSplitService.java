/*
 * Declares the split-bill contract: splitCommande builds a list of RestoFacturePart entries for
 * one order from a list of part requests, and findPartsByCommandeId lists an order's parts.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.RestoSplitPartRequest;
import com.pelralio.suite.store.models.RestoFacturePart;

import java.util.List;

/**
 * Service de split-bill.
 */
public interface RestoSplitService {

    List<RestoFacturePart> splitCommande(
            String commandeId,
            String structureId,
            String apiObjetId,
            List<RestoSplitPartRequest> parts,
            String createdBy);

    List<RestoFacturePart> findPartsByCommandeId(String commandeId, String structureId, String apiObjetId);
}
