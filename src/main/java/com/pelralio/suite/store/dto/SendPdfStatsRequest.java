/*
 * Lombok data holder carrying a PDF as raw bytes with its file name, a structure id, a
 * rapportVenteId and a start and end date.
 */
package com.pelralio.suite.store.dto;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data @NoArgsConstructor @AllArgsConstructor
public class SendPdfStatsRequest {
    private String structureId;
    private String rapportVenteId;
    private byte[] pdf;
    private String fileName;
    private OffsetDateTime startDate;
    private OffsetDateTime endDate;
}
