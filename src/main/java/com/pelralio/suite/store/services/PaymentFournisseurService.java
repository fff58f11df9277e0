/*
 * Declares operations on supplier payments, most of them scoped by a structure id. They cover
 * creation, lookup, filtered or per-supplier paging, updates, deletion, and period statistics and
 * totals over an optional list of supplier ids.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.PaymentFournisseur;
import com.pelralio.suite.store.models.dto.PaymentFournisseurStatsDatas;
import com.pelralio.suite.store.models.dto.PaymentFournisseurTotauxPeriode;
import com.pelralio.suite.store.models.enums.PayementType;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface PaymentFournisseurService {

    PaymentFournisseur createPaymentFournisseur(PaymentFournisseur paymentFournisseur);

    PaymentFournisseur justGetPaymentFournisseur(String id, String structureId);

    /**
     * Each filter is a separate argument, with the paging request last. The Boolean flags are
     * boxed, so null is a value distinct from false.
     */
    Page<PaymentFournisseur> findAllByStructureId(Boolean isArchived, Boolean isActivated, Boolean isDeleted, List<PayementType> paiementTypes, String search, String modelReglement, List<String> fournisseurIds, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable);

    /**
     * Takes raw page and size integers instead of a Pageable, unlike findAllByStructureId.
     */
    Page<PaymentFournisseur> findAllByFournisseurId(String fournisseurId, String structureId, int page, int size);

    /**
     * Receives the editable fields one by one rather than as a PaymentFournisseur entity, and
     * identifies the payment by id together with structureId.
     */
    PaymentFournisseur updatePaymentFournisseur(String id, Double montant, String reference, String fournisseurId, String structureId, List<PayementType> paiementTypes, OffsetDateTime dateReglement);

    PaymentFournisseur updateAchatFournisseur(String achatFournisseurId, PaymentFournisseur paymentFournisseur);

    void deletePaymentFournisseur(String id, String structureId);

    PaymentFournisseurStatsDatas getStats(String structureId, OffsetDateTime dateDebut, OffsetDateTime dateFin, List<String> fournisseurIds);

    /**
     * Takes the same parameters as getStats but returns a PaymentFournisseurTotauxPeriode.
     */
    PaymentFournisseurTotauxPeriode getTotauxPeriode(String structureId, OffsetDateTime dateDebut, OffsetDateTime dateFin, List<String> fournisseurIds);
}
