/*
 * Keeps an order's equipment lines as table rows, fetched or removed together by order id.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.BonCommandeEquipement;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Lignes d'équipements d'un bon de commande, stockées en table.
 */
@Repository
public interface BonCommandeEquipementRepository extends JpaRepository<BonCommandeEquipement, String> {

    /**
     * Returns an empty list when the order has no stored lines; no soft-delete filter applies
     * here.
     */
    List<BonCommandeEquipement> findAllByBonCommandeId(String bonCommandeId);

    void deleteByBonCommandeId(String bonCommandeId);
}
