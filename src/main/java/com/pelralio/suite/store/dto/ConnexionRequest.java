/*
 * Carries login credentials read from JSON, each field bound to the JSON key of the same name,
 * with Lombok generating accessors, equality and both constructors.
 */
package com.pelralio.suite.store.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConnexionRequest {
    @JsonProperty("phone")
    private String phone;
    @JsonProperty("password")
    private String password;

    @JsonProperty("licenceKey")
    private String licenceKey ;

    /**
     * Boxed, so a request without this key leaves it null rather than false.
     */
    @JsonProperty("preferRemote")
    private Boolean preferRemote;
}
