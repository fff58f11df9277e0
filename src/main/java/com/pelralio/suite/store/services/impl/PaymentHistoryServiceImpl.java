/*
 * Stores and queries payment history records, mostly by passing each call straight to the
 * repository. Creation stamps both timestamps before saving, while updates save the entity as
 * given. The paged lookup by abonnement id can instead forward the request to a remote API. It
 * does so only when the optional proxy bean is present and enabled and the id has text; otherwise
 * it reads locally, newest first.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.dto.PageResponseDto;
import com.pelralio.suite.store.exception.RemoteApiException;
import com.pelralio.suite.store.models.PaymentHistory;
import com.pelralio.suite.store.models.enums.PaymentStatus;
import com.pelralio.suite.store.repositories.PaymentHistoryRepository;
import com.pelralio.suite.store.services.PaymentHistoryService;
import com.pelralio.suite.store.services.RemoteApiProxyService;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class PaymentHistoryServiceImpl implements PaymentHistoryService {

    @Autowired
    private PaymentHistoryRepository paymentHistoryRepository;

    /**
     * Optional dependency: when no proxy bean exists this field stays null and the paged
     * abonnement lookup always uses the local repository.
     */
    @Autowired(required = false)
    private RemoteApiProxyService remoteApiProxyService;

    @Override
    public PaymentHistory createPaymentHistory(PaymentHistory paymentHistory) {
        // The two timestamps come from separate now() calls, so they can differ by a few
        // nanoseconds.
        paymentHistory.setCreateAt(OffsetDateTime.now());
        paymentHistory.setUpdateAt(OffsetDateTime.now());
        return paymentHistoryRepository.save(paymentHistory);
    }

    @Override
    public PaymentHistory updatePaymentHistory(PaymentHistory paymentHistory) {
        // Neither timestamp is touched here, so updateAt keeps whatever value the caller set on
        // the entity.
        return paymentHistoryRepository.save(paymentHistory);
    }

    @Override
    public void deletePaymentHistory(String id) {
        paymentHistoryRepository.deleteById(id);
    }

    @Override
    public Optional<PaymentHistory> getPaymentHistoryById(String id) {
        return paymentHistoryRepository.findById(id);
    }

    @Override
    public Optional<PaymentHistory> getPaymentHistoryByTransactionReference(String transactionReference) {
        return paymentHistoryRepository.findByTransactionReference(transactionReference);
    }

    @Override
    public List<PaymentHistory> getPaymentHistoriesByAbonnementId(String abonnementId) {
        return paymentHistoryRepository.findByAbonnementId(abonnementId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Page<PaymentHistory> getPaymentHistoriesByAbonnementId(String abonnementId, Pageable pageable) {
        // All three conditions must hold for the remote call; a null or blank abonnement id always
        // falls through to the local query below.
        if (remoteApiProxyService != null && remoteApiProxyService.isEnabled() && StringUtils.hasText(abonnementId)) {
            String path = "/api/payment-history/by-abonnement/" + abonnementId;
            Map<String, String> params = new HashMap<>();
            // Only the page number and size are sent as query parameters; the Pageable's sort is
            // not forwarded.
            params.put("page", String.valueOf(pageable.getPageNumber()));
            params.put("size", String.valueOf(pageable.getPageSize()));
            ResponseEntity<?> res = remoteApiProxyService.forwardGet(path, new ParameterizedTypeReference<PageResponseDto<PaymentHistory>>() {}, params);
            // Success needs both a 2xx status and a non-null body; a 2xx response with an empty
            // body reaches the exception below.
            if (res.getStatusCode().is2xxSuccessful() && res.getBody() != null) {
                // The unchecked cast relies on the type reference given to forwardGet having
                // shaped the body as a PageResponseDto of PaymentHistory.
                PageResponseDto<PaymentHistory> dto = (PageResponseDto<PaymentHistory>) res.getBody();
                return dto.toPage(pageable);
            }
            // A failed remote call is reported to the caller with the remote status and body;
            // there is no fallback to the local repository in that case.
            throw new RemoteApiException(HttpStatus.valueOf(res.getStatusCode().value()), res.getBody());
        }
        // Local path used when remote forwarding is off: results come from the repository, newest
        // creation date first, paged by the given Pageable.
        return paymentHistoryRepository.findByAbonnementIdOrderByCreateAtDesc(abonnementId, pageable);
    }

    @Override
    public List<PaymentHistory> getPaymentHistoriesByPaymentStatus(PaymentStatus paymentStatus) {
        return paymentHistoryRepository.findByPaymentStatus(paymentStatus);
    }

    @Override
    public Page<PaymentHistory> getPaymentHistoriesByPaymentStatus(PaymentStatus paymentStatus, Pageable pageable) {
        return paymentHistoryRepository.findByPaymentStatus(paymentStatus, pageable);
    }

    @Override
    public List<PaymentHistory> getPaymentHistoriesByApiObjetId(String apiObjetId) {
        return paymentHistoryRepository.findByApiObjetIdOrderByCreateAtDesc(apiObjetId);
    }

    @Override
    public List<PaymentHistory> getLastByApiObjetIdOrderByCreateAtDesc(String apiObjetId) {
        return paymentHistoryRepository.findLastByApiObjetIdOrderByCreateAtDesc(apiObjetId);
    }

    @Override
    public List<PaymentHistory> getLastByAbonnementIdOrderByCreateAtDesc(String abonnementId) {
        return paymentHistoryRepository.findLastByAbonnementIdOrderByCreateAtDesc(abonnementId);
    }

    @Override
    public List<PaymentHistory> getPaymentHistoriesByAbonnementIdAndStatus(String abonnementId,
            PaymentStatus paymentStatus) {
        return paymentHistoryRepository.findByAbonnementIdAndStatus(abonnementId, paymentStatus);
    }

    @Override
    public List<PaymentHistory> getPaymentHistoriesBetweenDates(OffsetDateTime startDate, OffsetDateTime endDate) {
        return paymentHistoryRepository.findPaymentsBetweenDates(startDate, endDate);
    }

    @Override
    public Double getTotalRevenue() {
        return paymentHistoryRepository.getTotalRevenue();
    }

    @Override
    public boolean existsByTransactionReference(String transactionReference) {
        return paymentHistoryRepository.existsByTransactionReference(transactionReference);
    }

    @Override
    public List<PaymentHistory> getAllPaymentHistories() {
        return paymentHistoryRepository.findAll();
    }

    @Override
    public Optional<PaymentHistory> getPaymentHistoryByLicenceKey(String licenceKey) {
        return paymentHistoryRepository.findByLicenceKey(licenceKey);
    }

    @Override
    public List<PaymentHistory> getPaymentHistoriesByCustomerPhoneAndPaymentStatusSucceeded(String phone) {
        return paymentHistoryRepository.findByCustomerPhoneAndPaymentStatusSucceededOrderByCreateAtDesc(phone);
    }
}
