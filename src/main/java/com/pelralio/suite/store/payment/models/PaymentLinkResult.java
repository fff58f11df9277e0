package com.pelralio.suite.store.payment.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * SuiitePay answer to a payment-link request: the transaction id and the URL where the customer
 * pays. Other response fields are ignored.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PaymentLinkResult {
    private String transactionId;
    /**
     * Jackson leaves a field missing from the response as null, so either value can be absent.
     */
    private String url;
}
