/*
 * Declares the product suggestion workflow, starting with submission with attached files. It
 * offers lookups by id or public code, and listings of recent, validated, admin-filtered and
 * per-user in-progress suggestions. Its state-changing actions return the updated suggestion.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.ProductSuggestion;
import com.pelralio.suite.store.models.enums.ProductSuggestionStatus;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.multipart.MultipartFile;

public interface ProductSuggestionService {

    /**
     * Soumission d'une suggestion de produit.
     *
     * @param submitterUserId identifiant de l'utilisateur qui soumet la demande
     * @param multipartRequest fichiers joints à la demande
     */
    ProductSuggestion submit(String submitterUserId, MultipartFile[] multipartRequest);

    List<ProductSuggestion> listRecent();

    Optional<ProductSuggestion> findByPublicCode(String publicCode);

    Optional<ProductSuggestion> findById(String id);

    Page<ProductSuggestion> listForAdmin(ProductSuggestionStatus status, Pageable pageable);

    List<ProductSuggestion> listValidated();

    List<ProductSuggestion> listInProgressFor(String userId);

    /**
     * Validate and take need only the acting user, while refuse and report also carry a reason.
     */
    ProductSuggestion validate(String productSuggestionId, String userId);

    ProductSuggestion refuse(String productSuggestionId, String reason, String userId);

    ProductSuggestion take(String productSuggestionId, String userId);

    ProductSuggestion report(String productSuggestionId, String reason, String userId);

    /**
     * Unlike the other actions, deletion takes no user id and returns nothing.
     */
    void delete(String productSuggestionId);
}
