/*
 * Carries one financial email with its PDF attachment: the structure and sales report it concerns,
 * recipients, subject, HTML body, attachment name, PDF bytes and the reported period.
 */
package com.pelralio.suite.store.dto;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Payload PDF financier.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OutboxFinancialEmailPayload {
    private String            structureId;
    private String            rapportVenteId;
    private List<String>      recipients;
    private String            subject;
    private String            htmlBody;
    private String            attachmentName;
    /**
     * Raw PDF bytes; Lombok's generated equals and toString treat this array by content.
     */
    private byte[]            pdf;
    private OffsetDateTime    startDate;
    private OffsetDateTime    endDate;
}
