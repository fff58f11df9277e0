/*
 * Wraps a single double treasury total, built or changed through Lombok-generated builder and
 * accessors.
 */
package com.pelralio.suite.store.dto.compta;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class AnalyseTresorerieTotaleDto {
    private double tresorerie;
}
