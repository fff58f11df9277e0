package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.services.PricingFormulaService;

import org.springframework.stereotype.Service;

/**
 * Margin and TVA are percentages of the purchase price and add up:
 * TTC = purchase × (1 + (marge + tva) / 100), the same rule as the native SQL reports
 * (e.g. purchase 100, marge 20, tva 18 gives 138). No rounding here.
 */
@Service
public class PricingFormulaServiceImpl implements PricingFormulaService {

    // Callers pass (purchase price, margin %, TVA %).
    @Override
    public double computeSalePriceTtc(double purchasePrice, double marginPercent, double tvaPercent) {
        return purchasePrice * (1d + (marginPercent + tvaPercent) / 100d);
    }

    // Callers pass (purchase price, sale price TTC, TVA %); inverse of computeSalePriceTtc.
    // A zero or negative purchase price has no defined margin and gives 0.
    @Override
    public double computeMarginPercent(double purchasePrice, double salePriceTtc, double tvaPercent) {
        if (purchasePrice <= 0d) {
            return 0d;
        }
        // Example: purchase 100, TTC 138, TVA 18 gives 38 − 18 = 20. A sale price below purchase ×
        // (1 + TVA/100) gives a negative margin.
        return (salePriceTtc / purchasePrice - 1d) * 100d - tvaPercent;
    }
}
