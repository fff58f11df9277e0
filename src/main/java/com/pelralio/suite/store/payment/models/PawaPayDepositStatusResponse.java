/*
 * Models a deposit status lookup response as Jackson-bound objects: a top-level lookup status
 * wraps an optional data object, which nests payer and account details. Each enum reads its JSON
 * string without regard to case and maps unknown strings to a fallback constant, so an unexpected
 * value never fails parsing. The lookup status and the deposit lifecycle status are kept as
 * separate enums because only the lookup can be NOT_FOUND.
 */
package com.pelralio.suite.store.payment.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * Lombok supplies accessors, a builder and both constructors, and unknown JSON properties are
 * skipped, so extra fields in a response do not break deserialization.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PawaPayDepositStatusResponse {

    // ─── Top-level status enum (distinct semantics from deposit status) ──────────────
    // NOT_FOUND is a valid GlobalStatus but NOT a valid DepositStatus.
    public enum GlobalStatus {
        FOUND,
        NOT_FOUND,
        ERROR;

        @JsonCreator
        public static GlobalStatus fromValue(String value) {
            // A null input gives null, unlike the other two enums, which map null to a fallback
            // constant.
            if (value == null)
                return null;
            try {
                // Upper-casing makes matching case-insensitive, so "not_found" resolves to
                // NOT_FOUND, while "missing" throws and falls through to ERROR.
                return GlobalStatus.valueOf(value.toUpperCase());
            } catch (IllegalArgumentException e) {
                return ERROR;
            }
        }

        /**
         * Writes the constant name, so a value read as "found" is written back as "FOUND".
         */
        @JsonValue
        public String toValue() {
            return this.name();
        }
    }

    // ─── Deposit lifecycle status ─────────────────────────────────────────────────
    // Only the 5 lifecycle states — no NOT_FOUND here.
    public enum DepositStatus {
        ACCEPTED,
        PROCESSING,
        IN_RECONCILIATION,
        COMPLETED,
        FAILED;

        @JsonCreator
        public static DepositStatus fromValue(String value) {
            // A null input becomes FAILED rather than null, so callers of this method always get a
            // lifecycle state.
            if (value == null)
                return FAILED;
            try {
                // For example, "in_reconciliation" resolves to IN_RECONCILIATION, and "pending"
                // resolves to FAILED through the catch.
                return DepositStatus.valueOf(value.toUpperCase());
            } catch (IllegalArgumentException e) {
                // Unknown status - treat as FAILED rather than throwing.
                return FAILED;
            }
        }

        @JsonValue
        public String toValue() {
            return this.name();
        }
    }

    // ─── Payer type ───────────────────────────────────────────────────────────────
    public enum PayerType {
        MMO,
        BANK,
        CARD,
        OTHER;

        @JsonCreator
        public static PayerType fromValue(String value) {
            // A null input becomes OTHER, the same fallback used for unrecognized names.
            if (value == null)
                return OTHER;
            try {
                return PayerType.valueOf(value.toUpperCase());
            } catch (IllegalArgumentException e) {
                // Never reject an unknown payer type - treat as OTHER.
                return OTHER;
            }
        }

        @JsonValue
        public String toValue() {
            return this.name();
        }
    }

    // ─── Top-level fields ─────────────────────────────────────────────────────────

    @JsonProperty("status")
    GlobalStatus status;

    /**
     * When the JSON has no data property, Jackson leaves this field null.
     */
    @JsonProperty("data")
    DataDetail data;

    // ─── data object ──────────────────────────────────────────────────────────────

    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    @FieldDefaults(level = AccessLevel.PRIVATE)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DataDetail {

        @JsonProperty("depositId")
        String depositId;

        /**
         * Uses the lifecycle enum, so an unrecognized status string here deserializes as FAILED,
         * not ERROR.
         */
        @JsonProperty("status")
        DepositStatus status;

        /**
         * Held as the raw string, so no numeric conversion or rounding happens during parsing.
         */
        @JsonProperty("amount")
        String amount;

        @JsonProperty("currency")
        String currency;

        @JsonProperty("country")
        String country;

        @JsonProperty("payer")
        Payer payer;

        @JsonProperty("customerMessage")
        String customerMessage;

        @JsonProperty("clientReferenceId")
        String clientReferenceId;

        /**
         * Kept as the unparsed timestamp text.
         */
        @JsonProperty("created")
        String created;

        @JsonProperty("providerTransactionId")
        String providerTransactionId;

        /**
         * Values are typed as strings, so each metadata value is bound as a string.
         */
        @JsonProperty("metadata")
        Map<String, String> metadata;
    }

    // ─── payer object ─────────────────────────────────────────────────────────────

    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    @FieldDefaults(level = AccessLevel.PRIVATE)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Payer {

        /**
         * An unrecognized payer type string deserializes as OTHER.
         */
        @JsonProperty("type")
        PayerType type;

        @JsonProperty("accountDetails")
        AccountDetails accountDetails;
    }

    // ─── accountDetails object ────────────────────────────────────────────────────

    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    @FieldDefaults(level = AccessLevel.PRIVATE)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AccountDetails {

        @JsonProperty("phoneNumber")
        String phoneNumber;

        @JsonProperty("provider")
        String provider;
    }
}
