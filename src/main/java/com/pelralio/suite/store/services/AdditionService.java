/*
 * Declares operations on Addition records: create, update, delete, lookup by id, paged listing per
 * structure, and lists by panierId or current session id.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.Addition;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface AdditionService {
    
    Addition createAddition(Addition addition);
    
    Addition updateAddition(Addition addition);
    
    Page<Addition> getAllAddition(String structureId, Pageable pageable);

    /**
     * Narrows the paged structure listing to a creation-date range and a search string.
     */
    Page<Addition> findAllByCreateDateBetween(String structureId, OffsetDateTime createDeb, OffsetDateTime createFin, Pageable pageable, String search);
    
    Optional<Addition> getAdditionById(String id);
    
    List<Addition> findAllByPanierId(String panierId);
    
    List<Addition> findAllByCurrentSessionId(String currentSessionId);
    
    void deleteAddition(String id);
}
