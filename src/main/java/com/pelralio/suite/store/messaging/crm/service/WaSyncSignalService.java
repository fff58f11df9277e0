/*
 * Keeps one version counter per structure in the wa_sync_signal table. bump() creates the row at 1
 * or increments it in a single upsert statement, and read() returns the current value, 0 when no
 * row exists. A caller that keeps the last value it read can detect any bump since then by
 * comparing. The bean exists only under the dev, prod and migration profiles.
 */
package com.pelralio.suite.store.messaging.crm.service;

import com.pelralio.suite.store.messaging.crm.dto.CrmWhatsAppDtos;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@Profile({"dev", "prod", "migration"})
public class WaSyncSignalService {

  @PersistenceContext private EntityManager entityManager;

  // A blank id is ignored. The PostgreSQL ON CONFLICT clause needs a unique constraint on
  // structure_id, and it makes concurrent bumps add up instead of failing on duplicates. For
  // example, three bumps on a new structure leave the version at 3.
  @Transactional
  public void bump(String structureId) {
    if (structureId == null || structureId.isBlank()) {
      return;
    }
    entityManager
        .createNativeQuery(
            """
            INSERT INTO wa_sync_signal (structure_id, signal_version, updated_at)
            VALUES (?1, 1, NOW())
            ON CONFLICT (structure_id) DO UPDATE SET
                signal_version = wa_sync_signal.signal_version + 1,
                updated_at = NOW()
            """)
        .setParameter(1, structureId.trim())
        .executeUpdate();
  }

  @Transactional(readOnly = true)
  public CrmWhatsAppDtos.WaSyncSignalResponse read(String structureId) {
    // A blank id gives an empty id and version 0 without querying the table.
    if (structureId == null || structureId.isBlank()) {
      return new CrmWhatsAppDtos.WaSyncSignalResponse("", 0L);
    }
    String id = structureId.trim();
    @SuppressWarnings("unchecked")
    List<Number> rows =
        entityManager
            .createNativeQuery("SELECT signal_version FROM wa_sync_signal WHERE structure_id = ?1")
            .setParameter(1, id)
            .getResultList();
    // A missing row reads as 0, which is below the first bumped value of 1, so any later bump
    // shows up as a change.
    long version = rows.isEmpty() ? 0L : rows.get(0).longValue();
    return new CrmWhatsAppDtos.WaSyncSignalResponse(id, version);
  }
}
