/*
 * Pairs a basket (Pannier) with a promo code as a mutable holder with getters and setters. It is
 * package-private, so only classes in this controllers package can refer to it.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.models.CodePromoClient;
import com.pelralio.suite.store.models.Pannier;

class CodePromoStatsRequest {
    private Pannier pannier;
    private CodePromoClient codePromoClient;

    public Pannier getPannier() {
        return pannier;
    }

    public void setPannier(Pannier pannier) {
        this.pannier = pannier;
    }

    public CodePromoClient getCodePromoClient() {
        return codePromoClient;
    }

    public void setCodePromoClient(CodePromoClient codePromoClient) {
        this.codePromoClient = codePromoClient;
    }
}
