/*
 * Plain CRUD repository for SyncLocalContext keyed by a String id; it is not limited to any
 * profile.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.sync.local.SyncLocalContext;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SyncLocalContextRepository extends JpaRepository<SyncLocalContext, String> {
}
