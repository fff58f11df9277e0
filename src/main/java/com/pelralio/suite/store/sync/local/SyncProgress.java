/*
 * Progress snapshot of one sync run, kept per structure by SyncProgressService and returned by
 * getProgress.
 */
package com.pelralio.suite.store.sync.local;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SyncProgress {
    private boolean running;
    private boolean pushPhase;
    private int progress;
    private String message;
    private boolean isError;
    private String tooltipMessage;

}
