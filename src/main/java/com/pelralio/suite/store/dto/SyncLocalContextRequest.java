/*
 * Mutable holder with Lombok getters and setters for a user id, an abonnement id and a structure
 * id.
 */
package com.pelralio.suite.store.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SyncLocalContextRequest {
    private String userId;
    private String abonnementId;
    private String structureId;
}
