/*
 * Carries a payment link request: title, order id, amount with currency, fees, tax percentage, net
 * amount, flow type, string metadata, and country and calling codes.
 */
package com.pelralio.suite.store.payment.models;

import com.pelralio.suite.store.payment.models.enums.TransactionType;

import java.math.BigDecimal;
import java.util.Map;

import lombok.Builder;
import lombok.Data;

/**
 * Lombok generates the builder, getters, setters, equals, hashCode and toString.
 */
@Builder
@Data
public class PaymentLinkRequest {

    private String title;
    private String subTitle;
    private String orderId;
    private BigDecimal amount;
    private String currency;
    private BigDecimal fees;
    private BigDecimal taxPercentage;
    private BigDecimal netAmount;
    private TransactionType type;
    private Map<String, String> metadata;
    private String countryCode;
    private String callingCode;
}
