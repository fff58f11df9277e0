/*
 * Three-string Lombok value holder; the all-args constructor takes journalId, categorie and label
 * in that order.
 */
package com.pelralio.suite.store.dto.compta;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class JournalCategorieResponseDto {

    private String journalId;
    private String categorie;
    private String label;
}
