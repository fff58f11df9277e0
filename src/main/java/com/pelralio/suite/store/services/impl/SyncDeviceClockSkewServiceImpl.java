/*
 * Records, per subscription id, whether this local instance's clock differs from a remote server's
 * reported time, and makes that state available in the initial data payload. evaluateLocalVsRemote
 * computes the gap and upserts the row keyed by abonnementId. findOrDefault and attachTo only read
 * it, and return an unsaved zero-skew state when no row exists. The bean exists only under the
 * local and localdev profiles.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.CompletedInitialDatas;
import com.pelralio.suite.store.repositories.SyncDeviceClockStateRepository;
import com.pelralio.suite.store.services.RemoteApiProxyService;
import com.pelralio.suite.store.services.SyncDeviceClockSkewService;
import com.pelralio.suite.store.sync.local.SyncDeviceClockState;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Slf4j
@Service
@Profile({"local", "localdev"})
public class SyncDeviceClockSkewServiceImpl implements SyncDeviceClockSkewService {

    private final SyncDeviceClockStateRepository repository;
    private final RemoteApiProxyService remoteApiProxyService;

    // The remote proxy is optional, so this field is null when no such bean is defined.
    public SyncDeviceClockSkewServiceImpl(SyncDeviceClockStateRepository repository,
                                          @Autowired(required = false) RemoteApiProxyService remoteApiProxyService) {
        this.repository = repository;
        this.remoteApiProxyService = remoteApiProxyService;
    }

    @Override
    @Transactional
    public SyncDeviceClockState evaluateLocalVsRemote(String abonnementId, OffsetDateTime remoteServerTime) {
        if (!StringUtils.hasText(abonnementId)) {
            throw new IllegalArgumentException("abonnementId requis");
        }
        if (remoteServerTime == null) {
            throw new IllegalArgumentException("remoteServerTime requis");
        }

        OffsetDateTime localServerNow = OffsetDateTime.now(ZoneOffset.UTC);
        // Both times are normalised to UTC, so the stored timestamps share one offset whatever
        // offset the remote sent.
        OffsetDateTime remoteUtc = remoteServerTime.withOffsetSameInstant(ZoneOffset.UTC);

        // The absolute value makes a remote clock that is ahead and one that is behind count the
        // same way. A gap of exactly 300 seconds is not skew; a gap of 301 seconds is.
        long deltaSeconds = Math.abs(Duration.between(localServerNow, remoteUtc).getSeconds());
        // more than five minutes apart counts as skew
        boolean skew = deltaSeconds > 300L;

        // Upserts: reuses the subscription's existing row or creates a new one keyed by
        // abonnementId.
        SyncDeviceClockState state = repository.findById(abonnementId).orElseGet(() -> {
            SyncDeviceClockState created = new SyncDeviceClockState();
            created.setAbonnementId(abonnementId);
            return created;
        });

        state.setClockSkewDetected(skew);
        // serverReferenceAt holds the remote time, and clientReportedAt holds this instance's own
        // clock at evaluation.
        state.setServerReferenceAt(remoteUtc);
        state.setClientReportedAt(localServerNow);
        state.setUpdatedAt(localServerNow);

        return repository.save(state);
    }

    @Override
    @Transactional(readOnly = true)
    public SyncDeviceClockState findOrDefault(String abonnementId) {
        if (!StringUtils.hasText(abonnementId)) {
            // A blank id gets a default state with a null abonnementId, without touching the
            // repository.
            return emptyState(null);
        }
        return repository.findById(abonnementId).orElseGet(() -> emptyState(abonnementId));
    }

    @Override
    public void attachTo(CompletedInitialDatas data) {
        // Data that is null, or has no subscription, is left unchanged.
        if (data == null || data.getAbonnement() == null) {
            return;
        }
        data.setSyncDeviceClockState(findOrDefault(data.getAbonnement().getId()));
    }

    // The default state is never saved. It reports no skew, and all three timestamps are the same
    // current UTC instant.
    private static SyncDeviceClockState emptyState(String abonnementId) {
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        SyncDeviceClockState state = new SyncDeviceClockState();
        state.setAbonnementId(abonnementId);
        state.setClockSkewDetected(false);
        state.setServerReferenceAt(now);
        state.setClientReportedAt(now);
        state.setUpdatedAt(now);
        return state;
    }
}
