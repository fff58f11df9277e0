/*
 * Declares five builders, each turning a FinancialStatsRequest into a FinancialStatsDatas. Every
 * method takes the same request type and returns the same result type, one per statistics view.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.FinancialStatsRequest;
import com.pelralio.suite.store.models.dto.FinancialStatsDatas;

public interface StatsDatasService {
    FinancialStatsDatas buildFinancialStats(FinancialStatsRequest request);
    FinancialStatsDatas buildFinancialStatsForSparlines(FinancialStatsRequest request);
    FinancialStatsDatas buildFinancialOverviewStats(FinancialStatsRequest request);
    FinancialStatsDatas buildFinancialProductsStats(FinancialStatsRequest request);
    FinancialStatsDatas buildFinancialDetailsStats(FinancialStatsRequest request);
} // Fin de StatsDatasService
