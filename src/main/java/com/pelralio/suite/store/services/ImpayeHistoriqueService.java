/*
 * Declares recording of ImpayeEventType events per Facture within a structure, plus a
 * structure-wide sum as of a date and a per-Facture history check.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.enums.ImpayeEventType;

import java.time.OffsetDateTime;

public interface ImpayeHistoriqueService {

  /**
   * The amounts are boxed Double values, so each can be null, and the event date is passed in
   * explicitly.
   */
  void recordEvent(String structureId,
                   String factureId,
                   ImpayeEventType eventType,
                   Double montantSnapshot,
                   Double montantPaye,
                   Double paymentDelta,
                   String relatedEntityId,
                   OffsetDateTime eventDate);

  /**
   * Returns a boxed Double for the structure at the given date.
   */
  Double sumEncoursAsOf(String structureId, OffsetDateTime date);

  boolean hasHistory(String factureId);
}
