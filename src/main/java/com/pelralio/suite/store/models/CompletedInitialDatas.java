/*
 * Bundles an Abonnement, user accounts, structures, access roles with their structure and
 * department links, two tokens, a user id and a SyncDeviceClockState into one Lombok data holder.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.sync.local.SyncDeviceClockState;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The generated all-args constructor takes all ten fields in declaration order, so reordering them
 * changes its signature.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class CompletedInitialDatas {
     private Abonnement abonnement;
     private List<UserAccount> userAccountList;
     private List<Structure> structureList;
     private List<AccessRole> accessRoleList;
     private List<RoleIdStructureId> roleIdStructureIdList;
     private List<DepartementStructureid> departementStructureIdList;
     private String accessToken;
     private String refreshToken;
     private String authenticatedUserId;
     private SyncDeviceClockState syncDeviceClockState;
}
