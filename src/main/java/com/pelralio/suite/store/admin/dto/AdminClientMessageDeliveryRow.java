/*
 * One recipient's delivery record: account, structure, contact details, email, WhatsApp and in-app
 * statuses, error message and creation time.
 */
package com.pelralio.suite.store.admin.dto;

import java.time.OffsetDateTime;

public record AdminClientMessageDeliveryRow(
        String id,
        String userAccountId,
        String structureId,
        String fullName,
        String email,
        String phone,
        String emailStatus,
        String whatsappStatus,
        String inAppStatus,
        String errorMessage,
        OffsetDateTime createAt) {
}
