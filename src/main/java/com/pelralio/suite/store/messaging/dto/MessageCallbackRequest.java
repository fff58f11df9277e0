/*
 * Binds a message status callback from JSON, mapping snake_case keys to these fields and ignoring
 * any key not listed, so extra fields in the payload never fail binding.
 */
package com.pelralio.suite.store.messaging.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Callback request for message status updates.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageCallbackRequest {

    @JsonProperty("message_id")
    private String messageId;

    @JsonProperty("external_id")
    private String externalId;

    @JsonProperty("status")
    private String status;

    @JsonProperty("destination")
    private String destination;

    @JsonProperty("network_code")
    private String networkCode;

    /**
     * Kept as the raw text received; no date format is checked when binding.
     */
    @JsonProperty("timestamp")
    private String timestamp;

    @JsonProperty("error_message")
    private String errorMessage;

    /**
     * Error code and message are separate strings; either may be absent and then stays null.
     */
    @JsonProperty("error_code")
    private String errorCode;

    @JsonProperty("details")
    private String details;
}
