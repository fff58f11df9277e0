package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.PaymentHistory;
import com.pelralio.suite.store.models.enums.PaymentStatus;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Payment records, keyed by id, transaction reference, subscription, status, object id or licence
 * key.
 */
public interface PaymentHistoryService {

    // Create operation
    PaymentHistory createPaymentHistory(PaymentHistory paymentHistory);

    // Update operation
    PaymentHistory updatePaymentHistory(PaymentHistory paymentHistory);

    // Delete operation
    void deletePaymentHistory(String id);

    // Get by ID
    Optional<PaymentHistory> getPaymentHistoryById(String id);

    // Get by transaction reference
    Optional<PaymentHistory> getPaymentHistoryByTransactionReference(String transactionReference);

    // Get by abonnement ID
    List<PaymentHistory> getPaymentHistoriesByAbonnementId(String abonnementId);

    // Get by abonnement ID with pagination
    Page<PaymentHistory> getPaymentHistoriesByAbonnementId(String abonnementId, Pageable pageable);

    // Get by payment status
    List<PaymentHistory> getPaymentHistoriesByPaymentStatus(PaymentStatus paymentStatus);

    // Get by payment status with pagination
    Page<PaymentHistory> getPaymentHistoriesByPaymentStatus(PaymentStatus paymentStatus, Pageable pageable);

    // Get by apiObjetId
    List<PaymentHistory> getPaymentHistoriesByApiObjetId(String apiObjetId);


    /**
     * Despite "Last" in the name, this returns a list ordered newest first, not a single record.
     */
    List<PaymentHistory> getLastByApiObjetIdOrderByCreateAtDesc(String apiObjetId);


    /**
     * Same ordering rule, keyed by subscription instead of object id.
     */
    List<PaymentHistory> getLastByAbonnementIdOrderByCreateAtDesc(String abonnementId);

    // Get by abonnement ID and status
    List<PaymentHistory> getPaymentHistoriesByAbonnementIdAndStatus(String abonnementId, PaymentStatus paymentStatus);

    // Get payments between dates
    List<PaymentHistory> getPaymentHistoriesBetweenDates(OffsetDateTime startDate, OffsetDateTime endDate);

    // Get total revenue
    Double getTotalRevenue();

    // Check if transaction reference exists
    boolean existsByTransactionReference(String transactionReference);

    // Get all payment histories
    List<PaymentHistory> getAllPaymentHistories();

    // Get payment history by licence key
    Optional<PaymentHistory> getPaymentHistoryByLicenceKey(String licenceKeyReference);

    // Get payment histories by customer phone and payment status succeeded
    List<PaymentHistory> getPaymentHistoriesByCustomerPhoneAndPaymentStatusSucceeded(String customerPhone);
}
