/*
 * Turns per-table row counts into the slices needed for one page of a pull that walks tables in
 * sync order. planPage treats all tables as one joined sequence: it skips page*pageSize rows from
 * the start and takes up to pageSize rows, splitting that window across table boundaries.
 * totalCount gives the length of that sequence.
 */
package com.pelralio.suite.store.sync.server;

import java.util.ArrayList;
import java.util.List;

/**
 * Pull 端分页计划器（计数驱动）。
 */
final class SyncPullPagePlanner {

    /**
     * Covers rows offsetInTable through offsetInTable+limit-1, counted within that table alone.
     */
    record TableSlice(String tableName, int offsetInTable, int limit) {}

    private SyncPullPagePlanner() {
    }

    static List<TableSlice> planPage(List<String> syncOrder, List<Long> countsByTable, int page, int pageSize) {
        // The lists must line up by index, with count i belonging to table i.
        if (syncOrder == null || countsByTable == null || syncOrder.size() != countsByTable.size()) {
            throw new IllegalArgumentException("syncOrder et countsByTable doivent avoir la même taille");
        }

        // A page size of zero or less becomes 1, and a negative page is clamped to offset 0.
        int safePageSize = Math.max(1, pageSize);
        long globalOffset = Math.max(0L, (long) page * safePageSize);
        long remainingSkip = globalOffset;
        int remainingTake = safePageSize;

        List<TableSlice> slices = new ArrayList<>();
        // With counts [3, 0, 5], page 1 and size 4, the skip is 4. Table A (3 rows) is skipped
        // whole, leaving 1; the empty table is passed over; the third table yields slice (offset
        // 1, limit 4).
        for (int i = 0; i < syncOrder.size() && remainingTake > 0; i++) {
            // A negative count is treated as empty, and a null count throws when unboxed.
            long count = Math.max(0L, countsByTable.get(i));
            if (count == 0L) {
                continue;
            }

            if (remainingSkip >= count) {
                remainingSkip -= count;
                continue;
            }

            int tableOffset = (int) remainingSkip;
            int tableLimit = (int) Math.min(remainingTake, count - remainingSkip);
            slices.add(new TableSlice(syncOrder.get(i), tableOffset, tableLimit));
            remainingTake -= tableLimit;
            // Only the first table touched carries an offset, so later tables start at row 0.
            remainingSkip = 0L;
        }
        // Empty when the page starts past the total.
        return slices;
    }

    static long totalCount(List<Long> countsByTable) {
        if (countsByTable == null || countsByTable.isEmpty()) {
            return 0L;
        }
        long total = 0L;
        for (Long count : countsByTable) {
            // Null and non-positive counts add nothing.
            if (count != null && count > 0) {
                total += count;
            }
        }
        return total;
    }
}
