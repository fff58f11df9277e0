/*
 * Snapshot of the sync settings: active profiles, remote proxy flag, two schedules and free-text
 * notes.
 */
package com.pelralio.suite.store.admin.dto;

import java.util.List;

public record AdminSyncOverview(
        List<String> activeProfiles,
        boolean remoteApiProxyEnabled,
        String abonnementSyncSchedule,
        String syncLocalSchedule,
        String notes) {
}
