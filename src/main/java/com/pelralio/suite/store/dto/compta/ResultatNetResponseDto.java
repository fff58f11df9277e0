/*
 * Response holding a net result amount, two boolean flags and a label; unset primitives default to
 * 0.0 and false.
 */
package com.pelralio.suite.store.dto.compta;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ResultatNetResponseDto {
    private double resultatNet;
    private boolean benefice;
    private boolean resultatPositif;
    private String libele;
}
