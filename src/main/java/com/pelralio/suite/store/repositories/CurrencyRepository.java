/*
 * Looks up Currency rows by code, lists active ones in ordre order, and fetches the single
 * currency flagged both default and active.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.Currency;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CurrencyRepository extends JpaRepository<Currency, Long> {
    Optional<Currency> findByCode(String code);

    List<Currency> findByActifTrueOrderByOrdreAsc();

    Optional<Currency> findByDefautTrueAndActifTrue();
}
