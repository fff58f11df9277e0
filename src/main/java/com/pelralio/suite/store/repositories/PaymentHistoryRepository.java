/*
 * Reads subscription payment history by transaction reference, subscription, status, API object,
 * licence key, customer phone, date range and partner. The partner queries join through Abonnement
 * on abonnementId and skip subscriptions whose deleteAt is set. The sum queries use COALESCE, so
 * they return 0 instead of null when nothing matches.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.PaymentHistory;
import com.pelralio.suite.store.models.enums.PaymentStatus;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface PaymentHistoryRepository extends JpaRepository<PaymentHistory, String> {

    /**
     * Because the result is an Optional, Spring Data raises an exception if more than one row
     * shares the reference rather than picking one.
     */
    Optional<PaymentHistory> findByTransactionReference(String transactionReference);

    List<PaymentHistory> findByAbonnementId(String abonnementId);

    /**
     * Overloaded: this variant loads every matching row at once, while the Pageable variant below
     * loads one page.
     */
    List<PaymentHistory> findByPaymentStatus(PaymentStatus paymentStatus);
    
    Page<PaymentHistory> findByPaymentStatus(PaymentStatus paymentStatus, Pageable pageable);

    @Query("SELECT ph FROM PaymentHistory ph WHERE ph.apiObjetId = :apiObjetId ORDER BY ph.createAt DESC")
    List<PaymentHistory> findByApiObjetIdOrderByCreateAtDesc(@Param("apiObjetId") String apiObjetId);

    /**
     * LIMIT 1 caps the list at the newest row by createAt. The list is empty when the API object
     * has no history, so callers check for emptiness, not null.
     */
    @Query("SELECT ph FROM PaymentHistory ph WHERE ph.apiObjetId = :apiObjetId ORDER BY ph.createAt DESC LIMIT 1")
    List<PaymentHistory> findLastByApiObjetIdOrderByCreateAtDesc(@Param("apiObjetId") String apiObjetId);

    /**
     * Same shape as the API object variant: at most one element, the subscription's latest
     * payment.
     */
    @Query("SELECT ph FROM PaymentHistory ph WHERE ph.abonnementId = :abonnementId ORDER BY ph.createAt DESC LIMIT 1")
    List<PaymentHistory> findLastByAbonnementIdOrderByCreateAtDesc(@Param("abonnementId") String abonnementId);

    @Query("SELECT ph FROM PaymentHistory ph WHERE ph.abonnementId = :abonnementId AND ph.paymentStatus = :status")
    List<PaymentHistory> findByAbonnementIdAndStatus(@Param("abonnementId") String abonnementId, @Param("status") PaymentStatus status);

    Page<PaymentHistory> findByAbonnementIdOrderByCreateAtDesc(String abonnementId, Pageable pageable);

    /**
     * BETWEEN includes both dates, so a payment stamped at endDate falls in this range and in any
     * range starting there.
     */
    @Query("SELECT ph FROM PaymentHistory ph WHERE ph.createAt BETWEEN :startDate AND :endDate")
    List<PaymentHistory> findPaymentsBetweenDates(
            @Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate
    );

    /**
     * Sums COMPLETED and SUCCEEDED payments across all subscriptions, matched by string literal.
     * For 100 completed and 50 succeeded the total is 150; any other status adds nothing.
     */
    @Query("SELECT COALESCE(SUM(ph.amount), 0) FROM PaymentHistory ph WHERE ph.paymentStatus = 'COMPLETED' OR ph.paymentStatus = 'SUCCEEDED'")
    Double getTotalRevenue();

    boolean existsByTransactionReference(String transactionReference);

    Optional<PaymentHistory> findByLicenceKey(String licenceKey);

    /**
     * Returns only SUCCEEDED payments, newest first, so the first element is the customer's latest
     * successful payment.
     */
    @Query("SELECT ph FROM PaymentHistory ph WHERE ph.customerPhone = :phone AND ph.paymentStatus = 'SUCCEEDED' ORDER BY ph.createAt DESC")
    List<PaymentHistory> findByCustomerPhoneAndPaymentStatusSucceededOrderByCreateAtDesc(@Param("phone") String phone);

    /**
     * The inner join drops history rows whose abonnementId matches no Abonnement.
     */
    @Query("""
        SELECT ph FROM PaymentHistory ph
        JOIN Abonnement a ON ph.abonnementId = a.id
        WHERE a.localPartnerId = :partnerId AND a.deleteAt IS NULL
        ORDER BY ph.createAt DESC
        """)
    Page<PaymentHistory> findByPartnerId(@Param("partnerId") String partnerId, Pageable pageable);

    /**
     * Sums only SUCCEEDED payments, naming the enum constant by its full name rather than by a
     * string literal as getTotalRevenue does.
     */
    @Query("""
        SELECT COALESCE(SUM(ph.amount), 0) FROM PaymentHistory ph
        JOIN Abonnement a ON ph.abonnementId = a.id
        WHERE a.localPartnerId = :partnerId
          AND a.deleteAt IS NULL
          AND ph.paymentStatus = com.pelralio.suite.store.models.enums.PaymentStatus.SUCCEEDED
        """)
    Double sumSucceededAmountByPartnerId(@Param("partnerId") String partnerId);
}
