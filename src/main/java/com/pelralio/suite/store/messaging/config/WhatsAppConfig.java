/*
 * Binds messaging.whatsapp.* properties into a Spring configuration bean, with Lombok generating
 * the accessors. Properties without a default after the colon must be set, or placeholder
 * resolution fails at startup. The signup config id can come from either of two property names,
 * which are reconciled both during binding and in resolveEmbeddedSignupConfigId.
 */
package com.pelralio.suite.store.messaging.config;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Data
@Configuration
public class WhatsAppConfig {

    @Value("${messaging.whatsapp.phone-account-id}")
    private String phoneAccountId;

    @Value("${messaging.whatsapp.account-id}")
    private String accountId;

    @Value("${messaging.whatsapp.token}")
    private String authToken;

    @Value("${messaging.whatsapp.webhook-secret}")
    private String webhookSecret;

    @Value("${messaging.whatsapp.api-url:https://graph.facebook.com/v18.0}")
    private String apiUrl;

    /**
     * Spring converts the property text to a boolean and uses true when the property is absent.
     */
    @Value("${messaging.whatsapp.webhook-auto-register:true}")
    private boolean webhookAutoRegister;

    @Value("${messaging.whatsapp.webhook-callback-url:}")
    private String webhookCallbackUrl;

    @Value("${messaging.whatsapp.app-id:YOUR_APP_ID}")
    private String appId;

    @Value("${messaging.whatsapp.app-secret:}")
    private String appSecret;

    @Value("${messaging.whatsapp.default-structure-id:71799f94-e777-4c2e-a98f-5d26dc4764c9}")
    private String defaultStructureId;

    /** Embedded signup configId; fallback: `oauth-config-id` (legacy env name). */
    @Value("${messaging.whatsapp.embedded-signup-config-id:${messaging.whatsapp.oauth-config-id:}}")
    private String embeddedSignupConfigId;

    /**
     * This field binds the legacy name on its own so that the resolver below can still fall back
     * to it.
     */
    @Deprecated
    @Value("${messaging.whatsapp.oauth-config-id:}")
    private String oauthConfigId;

    @Value("${messaging.whatsapp.oauth-redirect-uri:}")
    private String oauthRedirectUri;

    /**
     * The scopes are kept as a single comma-separated string rather than a list.
     */
    @Value("${messaging.whatsapp.oauth-scopes:whatsapp_business_management,whatsapp_business_messaging,business_management}")
    private String oauthScopes;

    /** Base URL for the embedded signup page. */
    @Value("${messaging.whatsapp.embedded-signup-page-base-url:}")
    private String embeddedSignupPageBaseUrl;

    /**
     * Returns the embedded signup configuration id,
     * preferring `embeddedSignupConfigId` and falling back to the legacy `oauthConfigId`.
     */
    public String resolveEmbeddedSignupConfigId() {
        // isBlank treats a whitespace-only value such as "  " as unset, so it falls through to the
        // legacy field. The chosen value is returned trimmed, and if both fields are blank the
        // result is an empty string, never null.
        if (embeddedSignupConfigId != null && !embeddedSignupConfigId.isBlank()) {
            return embeddedSignupConfigId.trim();
        }
        if (oauthConfigId != null && !oauthConfigId.isBlank()) {
            return oauthConfigId.trim();
        }
        return "";
    }

    public WhatsAppConfig() {
    }

}
