/*
 * Holds the single email address sent to request a reset code.
 */
package com.pelralio.suite.store.dto;

import lombok.Data;

@Data
public class LocalPartnerResetPasswordCodeRequest {

    private String email;
}
