/*
 * Manages media attached to product suggestions and keeps them out of Spring Data REST export. It
 * offers an ordered listing for one suggestion, batch loading for many, and a bulk delete.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.ProductSuggestionMedia;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.data.rest.core.annotation.RepositoryRestResource;

@RepositoryRestResource(exported = false)
public interface ProductSuggestionMediaRepository extends JpaRepository<ProductSuggestionMedia, String> {

    /**
     * Sorted by sortIndex, with ties broken by createdAt, oldest first.
     */
    List<ProductSuggestionMedia> findBySuggestionIdOrderBySortIndexAscCreatedAtAsc(String suggestionId);

    List<ProductSuggestionMedia> findBySuggestionIdIn(Collection<String> suggestionIds);

    /**
     * The bulk JPQL delete bypasses entity callbacks. flushAutomatically writes pending changes
     * first, and clearAutomatically empties the persistence context afterwards so deleted media
     * are not served from it. It must run inside a transaction.
     */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Query("DELETE FROM ProductSuggestionMedia m WHERE m.suggestionId = :suggestionId")
    void deleteBySuggestionId(@Param("suggestionId") String suggestionId);
}
