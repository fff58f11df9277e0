/*
 * Holds the single phone number sent when requesting a password reset code.
 */
package com.pelralio.suite.store.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class GetCodeResetPassRequest {
    private String phone;
}
