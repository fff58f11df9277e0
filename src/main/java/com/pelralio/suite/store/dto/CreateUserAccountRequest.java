/*
 * Bundles what is needed to create a user account: name, phone, role, image URL, password and
 * matricule, plus where the account belongs.
 */
package com.pelralio.suite.store.dto;

import com.pelralio.suite.store.models.DepartementStructureid;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CreateUserAccountRequest {
    private String firstName;
    private String lastName;
    private String phone;
    private String role;
    private String roleId;
    private String urlImage;
    private String password;
    private String matricule;

    private String structureId;
    private String departementId;
    private String departementName;
    private String apiObjetId;

    /**
     * Several DepartementStructureid entries, sent alongside the single structureId and
     * departementId above.
     */
    private List<DepartementStructureid> structureDepartementListIds;

}
