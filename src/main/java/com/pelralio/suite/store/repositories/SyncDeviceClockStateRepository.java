/*
 * Plain CRUD repository for SyncDeviceClockState keyed by a String id, with no custom queries.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.sync.local.SyncDeviceClockState;

import org.springframework.context.annotation.Profile;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * The bean exists only under the 'local' or 'localdev' Spring profile.
 */
@Profile({"local", "localdev"})
@Repository
public interface SyncDeviceClockStateRepository extends JpaRepository<SyncDeviceClockState, String> {
}
