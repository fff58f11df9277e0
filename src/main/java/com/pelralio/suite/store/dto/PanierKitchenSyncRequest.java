package com.pelralio.suite.store.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Optional body of a kitchen sync: restricts the sync to these print configs (null or empty = all active). */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class PanierKitchenSyncRequest {
    /**
     * Null and an empty list mean the same thing: every active config.
     */
    private List<String> printConfigIds;
}
