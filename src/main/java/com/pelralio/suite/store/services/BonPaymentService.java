/*
 * Contract for BonPayment records: create, update, disable or delete by id, single lookups by id,
 * code or facture id, and Spring Data pages scoped by optionId with a search term. Date-range
 * listings exist on creation date for all users, or on creation or update date for one user.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.BonPayment;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface BonPaymentService {

    BonPayment createBonPayment(BonPayment bonPayment);

    BonPayment updateBonPayment(BonPayment bonPayment);

    /**
     * Returns a BonPayment where deleteBonPayment returns nothing, so the caller gets the disabled
     * record back.
     */
    BonPayment disableBonPayment(String id);

    void deleteBonPayment(String id);

    Optional<BonPayment> getBonPaymentById(String id);

    Optional<BonPayment> getBonPaymentByCode(String code, String optionId);

    Optional<BonPayment> getBonPaymentByFactureId(String factureId, String optionId);

    Page<BonPayment> findAllBonPayments(String optionId, Pageable pageable, String search);

    Page<BonPayment> findAllBonPaymentsByCreateDateBetween(String optionId, OffsetDateTime start, OffsetDateTime end,
                                                         Pageable pageable, String search);

    Page<BonPayment> findAllBonPaymentsByCreateDateBetweenByUserId(String optionId, String userId, OffsetDateTime start,
                                                                 OffsetDateTime end, Pageable pageable, String search);

    Page<BonPayment> findAllBonPaymentsByUpdateDateBetweenByUserId(String optionId, String userId, OffsetDateTime start,
                                                                 OffsetDateTime end, Pageable pageable, String search);

    /**
     * Takes a list of facture ids and returns a page, while getBonPaymentByFactureId takes one id
     * and yields at most one record.
     */
    Page<BonPayment> findAllBonPaymentByFactureId(List<String> factureIds, String optionId, Pageable pageable, String search);

}
