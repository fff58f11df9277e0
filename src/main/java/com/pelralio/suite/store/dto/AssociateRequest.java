/*
 * Request body holding a role id, a changer flag and an email-or-phone value; a JSON body without
 * changer leaves it false.
 */
package com.pelralio.suite.store.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AssociateRequest {
  @JsonProperty("roleId")
  private String roleId;

  @JsonProperty("changer")
  private boolean changer;

  @JsonProperty("emailOrPhone")
  private String emailOrPhone;
}
