/*
 * Loads the live equipment lines of supplier payments, leaving out lines whose deleteAt is set,
 * for one payment or for many in a single query.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.PaymentFournisseurEquipements;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PaymwentFournisseurEquipementRepository extends JpaRepository<PaymentFournisseurEquipements, String> {

    @Query("SELECT p FROM PaymentFournisseurEquipements p WHERE p.paymentFournisseurId = :paymentFournisseurId AND p.deleteAt IS NULL")
    List<PaymentFournisseurEquipements> findAllByPaymentFournisseurIdAndDeleteAtIsNull(@Param("paymentFournisseurId") String paymentFournisseurId);

    /**
     * One IN query replaces a query per payment. The results carry no ORDER BY, so callers that
     * group them by paymentFournisseurId cannot rely on their order.
     */
    @Query("SELECT p FROM PaymentFournisseurEquipements p WHERE p.paymentFournisseurId IN :paymentFournisseurIds AND p.deleteAt IS NULL")
    List<PaymentFournisseurEquipements> findAllByPaymentFournisseurIdInAndDeleteAtIsNull(@Param("paymentFournisseurIds") List<String> paymentFournisseurIds);

}
