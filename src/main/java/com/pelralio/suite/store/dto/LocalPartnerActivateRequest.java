package com.pelralio.suite.store.dto;

import lombok.Data;

/**
 * Activation of a local partner account: the emailed key plus the admin credentials to create.
 */
@Data
public class LocalPartnerActivateRequest {

    private String activationKey;
    private String username;
    private String password;
    private String secretKey;
}
