package com.pelralio.suite.store.models.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Restaurant section of the sales report. Counters start at zero and every list empty, with the
 * builder as with the no-arg constructor.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class RestoReportStats {
    private long commandesEncaissees;
    private long commandesAnnulees;
    private long commandesOuvertes;
    private double chiffreAffaires;
    private double montantPaye;
    private double reste;
    @Builder.Default
    private List<ReportNamedStat> parModeService = new ArrayList<>();
    @Builder.Default
    private List<ReportNamedStat> parServeur = new ArrayList<>();
    @Builder.Default
    private List<ReportNamedStat> parTable = new ArrayList<>();
    @Builder.Default
    private List<ReportNamedStat> topPlats = new ArrayList<>();
    @Builder.Default
    private List<ReportNamedStat> topBoissons = new ArrayList<>();
}
