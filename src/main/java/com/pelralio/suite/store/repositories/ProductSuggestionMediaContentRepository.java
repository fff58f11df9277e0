package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.ProductSuggestionMediaContent;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.rest.core.annotation.RepositoryRestResource;

/**
 * Non exposé via Spring Data REST.
 */
@RepositoryRestResource(exported = false)
public interface ProductSuggestionMediaContentRepository extends JpaRepository<ProductSuggestionMediaContent, String> {
}
