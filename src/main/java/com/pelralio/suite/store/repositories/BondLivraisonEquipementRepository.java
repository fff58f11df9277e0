/*
 * Gives plain CRUD access to delivery-note equipment rows, with no queries beyond the inherited
 * JpaRepository methods.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.BonLivraisonEquipement;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BondLivraisonEquipementRepository extends JpaRepository<BonLivraisonEquipement, String> {
}
