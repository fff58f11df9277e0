/*
 * JPA entity for table sync_device_clock_state, with one row keyed by abonnement id. Each row
 * holds a clock-skew flag, the server reference time, the time the client reported and the last
 * update time. When serialised to JSON, null fields are left out.
 */
package com.pelralio.suite.store.sync.local;

import com.fasterxml.jackson.annotation.JsonInclude;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.context.annotation.Profile;

/**
 * État sync / horloge pour un abonnement.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "sync_device_clock_state")
@JsonInclude(JsonInclude.Include.NON_NULL)
@Profile({"local", "localdev"})
public class SyncDeviceClockState {

    @Id
    @Column(name = "abonnement_id", nullable = false)
    private String abonnementId;

    // A primitive boolean, so it defaults to false and can never be null, which matches the
    // non-null column.
    @Column(name = "clock_skew_detected", nullable = false)
    private boolean clockSkewDetected;

    @Column(name = "server_reference_at")
     private OffsetDateTime serverReferenceAt;

    @Column(name = "client_reported_at")

    private OffsetDateTime clientReportedAt;

    @Column(name = "updated_at", nullable = false)
     private OffsetDateTime updatedAt;
}
