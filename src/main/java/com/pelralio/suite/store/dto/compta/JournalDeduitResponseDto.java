/*
 * Lombok value holder wrapping one string, with a builder, both constructors, a getter and a
 * setter.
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
public class JournalDeduitResponseDto {

    private String journalDeduit;
}
