/*
 * Bundles client statistics as immutable records: KPI entries, per-qualification pipeline counts,
 * a follow-up alert integer and a period series.
 */
package com.pelralio.suite.store.dto;

import java.util.List;

public record CrmClientStatsDTO(
    List<KpiItem> kpis,
    List<PipelineItem> pipeline,
    int followUpAlertDays,
    Series series
) {
  /**
   * Value is a String; the three Double fields are boxed, so each may be null.
   */
  public record KpiItem(
      String id,
      String label,
      String value,
      String unit,
      String filterKey,
      String filterValue,
      Double changePercent,
      Double previousValue,
      Double mergeWeight
  ) {}

  public record PipelineItem(String qualificationId, String title, String color, long count) {}

  /**
   * Change fields are boxed Doubles and may be null.
   */
  public record Series(
      String periodType,
      List<String> labels,
      List<Long> prospects,
      List<Long> conversions,
      List<Long> lost,
      List<Long> followUps,
      Double changeProspects,
      Double changeClients,
      Double changeConversion,
      Double changeLost,
      Double changeFollowUp
  ) {}
}
