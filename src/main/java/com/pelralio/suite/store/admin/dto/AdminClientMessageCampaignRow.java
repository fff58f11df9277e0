/*
 * Immutable summary of one client message campaign: template, status, channels, recipient total,
 * per-channel success and failure counts, and timestamps.
 */
package com.pelralio.suite.store.admin.dto;

import java.time.OffsetDateTime;

public record AdminClientMessageCampaignRow(
        String id,
        String templateName,
        String status,
        String channels,
        int recipientCount,
        int emailOk,
        int emailFail,
        int whatsappOk,
        int whatsappFail,
        int inAppOk,
        int inAppFail,
        OffsetDateTime createAt,
        OffsetDateTime completedAt) {
}
