/*
 * Holds the phone, password and email strings sent to request the licence email again.
 */
package com.pelralio.suite.store.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResendLicenceEmailRequest {
    private String phone;
    private String password;
    private String email;
}
