/*
 * Login payload bound from JSON, holding credentials, a licence key and a remote preference, with
 * Lombok-generated accessors and constructors.
 */
package com.pelralio.suite.store.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class LoginRequest {

    @JsonProperty("emailOrphone")
    private String emailOrphone;
    @JsonProperty("password")
    private String password;
    @JsonProperty("licenceKey")
    private String licenceKey;
    /**
     * Boxed, so an omitted field stays null rather than false.
     */
    @JsonProperty("preferRemote")
    private Boolean preferRemote;
}
