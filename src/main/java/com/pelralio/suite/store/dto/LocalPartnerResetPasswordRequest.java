/*
 * Email, reset code and new password submitted for a password reset.
 */
package com.pelralio.suite.store.dto;

import lombok.Data;

@Data
public class LocalPartnerResetPasswordRequest {

    private String email;
    private String resetCode;
    private String newPassword;
}
