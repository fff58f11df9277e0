/*
 * Lombok data holder carrying only the new password, bound from the JSON property newPassword.
 */
package com.pelralio.suite.store.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ChangePasswordRequest {

    @JsonProperty("newPassword")
    private String newPassword;

}
