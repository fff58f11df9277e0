/*
 * Read-only getters for one business account list row: identity, names, phone, linked structure,
 * and creation and last-connection timestamps.
 */
package com.pelralio.suite.store.admin.dto;

import java.time.OffsetDateTime;

public interface AdminBusinessAccountListRow {

    String getId();

    OffsetDateTime getCreateAt();

    String getFirstName();

    String getLastName();

    String getPhone();

    String getStructureId();

    String getStructureName();

    OffsetDateTime getLastConnectedAt();
}
