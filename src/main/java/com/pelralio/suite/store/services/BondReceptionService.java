/*
 * Contract for BondReception records: create, full or contenu-only update, delete and lookup by
 * id. A paged listing combines structure, search, facture ids, bon type, user, date range and
 * column filters. Two aggregates over bonCommande ids return a reception percentage and a montant
 * payé sum as String-to-Double maps.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.BondReception;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

@SuppressWarnings("unused")
public interface BondReceptionService {

    BondReception createBondReception(BondReception bondReception);

    BondReception updateBondReception(BondReception bondReception);

    BondReception updateBondReceptionContenu(BondReception bondReception);

    void deleteBondReception(String id);

    Optional<BondReception> findBondReceptionById(String id);

    Page<BondReception> findAllBondReceptions(String structureId, String search, List<String> factureIds, String typeBon, String userId, OffsetDateTime start, OffsetDateTime end, Pageable pageable, List<ColumnFilterDTO> filterDTO);

    Map<String, Double> computeReceptionPercentages(List<String> bonCommandeIds);

    Map<String, Double> computeMontantPayeSums(List<String> bonCommandeIds);

}
