/*
 * Declares create, update, delete and lookup operations for FondCaisse, deletion by one id or by a
 * list of ids, and paged listings including a date-range query.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.FondCaisse;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface FondCaisseService {

  FondCaisse createFondCaisse(FondCaisse fondCaisse);

  FondCaisse updateFondCaisse(FondCaisse fondCaisse);

  void deleteFondCaisse(String id);

  /**
   * Batch form of deleteFondCaisse taking a List of ids.
   */
  void deleteFondCaisses(List<String> ids);

  Optional<FondCaisse> getFondCaisseById(String id);

  Page<FondCaisse> findAllFondCaisses(String search, Pageable pageable);

  Page<FondCaisse> findAllFondCaissesByCreateDateBetween(String clientId, OffsetDateTime startDate, OffsetDateTime endDate, String everythingStr, Pageable pageable);

  /**
   * Same as the query above but without the everythingStr text filter.
   */
  Page<FondCaisse> findAllFondCaissesByCreateDateBetweenNoUser(String clientId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable);

}
