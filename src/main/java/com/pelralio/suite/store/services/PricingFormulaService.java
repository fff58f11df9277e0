/*
 * Declares two price calculations on doubles: a tax-inclusive sale price and a margin percentage.
 */
package com.pelralio.suite.store.services;

public interface PricingFormulaService {

    double computeSalePriceTtc(double priceHt, double taxRate, double discount);

    double computeMarginPercent(double purchasePrice, double salePriceHt, double costPrice);
}
