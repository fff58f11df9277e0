/*
 * Declares a single operation mapping a FinancialStatsRequest to FinancialStatsDatas.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.FinancialStatsRequest;
import com.pelralio.suite.store.models.dto.FinancialStatsDatas;

public interface FinancialStatsDataToSaveService {

  FinancialStatsDatas getFinancialStats(FinancialStatsRequest request);

}
