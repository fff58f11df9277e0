package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.BondReception;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

/**
 * Repository pour la gestion des bons de réception
 */
@Repository
public interface BondReceptionRepository extends JpaRepository<BondReception, String>,
        JpaSpecificationExecutor<BondReception> {

    /**
     * Trouve un bon de réception par son ID (uniquement non supprimé)
     */
    Optional<BondReception> findByIdAndDeleteAtIsNull(String id);

    /**
     * Trouve tous les bons de réception liés à un paiement fournisseur spécifique
     * @param paymentFournisseurId ID du paiement fournisseur
     * @return Liste des bons de réception correspondants
     */
    List<BondReception> findAllByPaymentFournisseurIdAndDeleteAtIsNull(String paymentFournisseurId);

    /**
     * Trouve tous les bons de réception liés à une liste de paiements fournisseurs
     * @param paymentFournisseurIds Liste des IDs de paiements fournisseurs
     * @return Liste des bons de réception correspondants
     */
    List<BondReception> findAllByPaymentFournisseurIdInAndDeleteAtIsNull(List<String> paymentFournisseurIds);
}
