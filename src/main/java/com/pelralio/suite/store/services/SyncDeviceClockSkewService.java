/*
 * Declares clock-skew checks comparing a local device's clock with a remote timestamp, annotated
 * for the local and localdev profiles only.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.CompletedInitialDatas;
import com.pelralio.suite.store.sync.local.SyncDeviceClockState;

import java.time.OffsetDateTime;

import org.springframework.context.annotation.Profile;

/**
 * Détection de dérive d'horloge entre appareil web local et remote.
 */
@Profile({"local", "localdev"})
public interface SyncDeviceClockSkewService {

    // Interface fields are implicitly public static final. 300 seconds is five minutes.
    long SKEW_TOLERANCE_SECONDS = 300L;

    SyncDeviceClockState evaluateLocalVsRemote(String deviceId, OffsetDateTime remoteNow);

    SyncDeviceClockState findOrDefault(String deviceId);

    void attachTo(CompletedInitialDatas completedInitialDatas);
}
