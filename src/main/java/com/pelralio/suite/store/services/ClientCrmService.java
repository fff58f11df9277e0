/*
 * Records CRM events for a client (follow-ups, status changes with their trigger and comment,
 * manual follow-up marks), computes statistics for a structure over a date range and applies a
 * bulk update from a request object. The recording methods return void, so callers get nothing
 * back to inspect.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.CrmClientBulkRequest;
import com.pelralio.suite.store.dto.CrmClientBulkResponse;
import com.pelralio.suite.store.dto.CrmClientStatsDTO;
import com.pelralio.suite.store.models.enums.ClientFollowUpType;
import com.pelralio.suite.store.models.enums.ClientStatus;
import com.pelralio.suite.store.models.enums.ClientStatusChangeTrigger;

import java.time.OffsetDateTime;

public interface ClientCrmService {

    void recordFollowUp(final String clientId, final ClientFollowUpType type);

    void recordStatusChange(
        final String clientId,
        final ClientStatus statusFrom,
        final ClientStatus statusTo,
        final ClientStatusChangeTrigger trigger,
        final String comment
    );

    void markManualFollowUp(final String clientId);

    CrmClientStatsDTO getStats(
        final String structureId,
        final OffsetDateTime startDate,
        final OffsetDateTime endDate
    );

    CrmClientBulkResponse bulkUpdate(final String structureId, final CrmClientBulkRequest request);
}
