/*
 * Asks for changes since a version for one device and structure, paged by limit and page, with an
 * optional table order.
 */
package com.pelralio.suite.store.sync.dto;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SyncPullRequest {
    private Long since;
    private UUID deviceId;
    private String structureId;
    /**
     * These defaults apply only with the no-arg constructor. The all-args constructor takes
     * whatever values are passed.
     */
    private Integer limit = 50;
    private Integer page = 0;
    private List<String> syncOrder;
}
