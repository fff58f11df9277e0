/*
 * Mirrors the registration wizard's JSON as nested static classes, one for each step plus one for
 * metadata. Each class ignores unknown properties, so extra client fields do not fail
 * deserialization. Every class has Lombok accessors and a no-argument constructor, which Jackson
 * uses to bind it.
 */
package com.pelralio.suite.store.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelralio.suite.store.models.enums.SubscriptionMode;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Registration wizard payload (steps 1 to 3 plus app metadata); also stored as JSON on the
 * payment history and read back once the payment is confirmed.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class RegisterPayloadRequest {
    private Step1Data step1Data;
    private Step2Data step2Data;
    private Step3Data step3Data;
    private MetaData metadata;

    /**
     * ignoreUnknown is repeated on each nested class because the annotation on the outer class
     * does not reach nested types.
     */
    @Data
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Step1Data {
        private BusinessType businessType;
    }

    @Data
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class BusinessType {
        private String id;
        private String name;
    }

    @Data
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Step2Data {
        private SubscriptionMode subscriptionMode;
        /**
         * Counts and durations are boxed Integers, so a missing value stays null rather than 0 and
         * must be null-checked before any arithmetic.
         */
        private Integer durationMonths;
        private Integer numberOfStructures;
        private Integer numberOfUsers;
        private Boolean includeFormation;
        private Integer formationDays;
        /**
         * The total is a boxed Double and is null when the client omits it.
         */
        private Double totalFinal;
        private String promoCode;
        private String localPartnerId;
        private String localPartnerCode;
    }

    @Data
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Step3Data {
        private UserInfo userInfo;
        private CompanyInfo companyInfo;
        private AddressInfo addressInfo;
    }

    @Data
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UserInfo {
        private String firstName;
        private String lastName;
        private String phone;
        private String email;
        private String password;
    }

    @Data
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CompanyInfo {
        private String companyName;
        private String companyEmail;
        private String companyPhone;
        /**
         * tva is a boxed Double, so an omitted rate stays null and reading code must check for
         * null before unboxing.
         */
        private Double tva;
    }

    @Data
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AddressInfo {
        private String street;
        private String city;
        private String country;
        private String postalCode;
    }

    @Data
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MetaData {
        private String countryCode;
        private String callingCode;
        private String packageName;
    }
}
