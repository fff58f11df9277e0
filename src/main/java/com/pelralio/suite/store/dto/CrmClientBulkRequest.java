package com.pelralio.suite.store.dto;

import java.util.List;
import java.util.Map;

/**
 * Requête d'action de masse sur des clients CRM.
 */
public record CrmClientBulkRequest(
        List<String> clientIds,
        String action,
        Map<String, Object> payload
) {}
