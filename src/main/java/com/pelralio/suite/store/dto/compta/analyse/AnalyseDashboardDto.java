/*
 * Holds dashboard figures as plain values; resultatPositif is its own stored field, so nothing
 * here keeps it consistent with the sign of resultatNet.
 */
package com.pelralio.suite.store.dto.compta.analyse;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AnalyseDashboardDto {
    private double resultatNet;
    private boolean resultatPositif;
    private double tresorerie;
    private double creancesClients;
    private double dettesTotales;
}
