package com.pelralio.suite.store.sync.server;

import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.data.jpa.repository.JpaRepository;

/**
 * 同步历史仓库
 */
@Profile({"dev", "prod", "migration"})
public interface SyncHistoriqueRepository extends JpaRepository<SyncHistorique, UUID> {

}
