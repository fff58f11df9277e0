/*
 * Payment types, each carrying a display key and a logo asset path. toString returns the display
 * key, and fromJson turns raw text back into a constant, falling back to ESPECE for anything it
 * cannot match.
 */
package com.pelralio.suite.store.models.enums;

public enum PayementType {

    ESPECE("payement_espece", "assets/cash_money.png"),
    /**
     * Several constants carry an empty logo path, so getLogo returns "" for them rather than null.
     */
    SUITE_PAY("payement_suite_pay", ""),
    MOBILE("payement_mobile", ""),
    ORANGE_MONEY("payement_orange_money", "assets/orange_money.png"),
    MTN_MONEY("payement_mtn_money", "assets/mtn_mobile_money.jpg"),
    BANQUE("payement_banque", "assets/viremant_bancaire.jpg"),
    BON_DE_PAIEMENT("payement_bon_de_paiement", ""),
    BON_DE_REMBOURSEMENT("payement_bon_de_remboursement", ""),
    /**
     * PAWA_PAY's display string is plain text, not a payement_ key like the other constants.
     */
    PAWA_PAY("Pawa Pay", ""),
    AUTRE("payement_autre", "");

    private final String displayName;
    private final String logo;

    PayementType(String displayName, String logo) {
        this.displayName = displayName;
        this.logo = logo;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getLogo() {
        return logo;
    }

    @Override
    public String toString() {
        // Because toString returns displayName, concatenation and default rendering show the key
        // rather than name(); use name() when a value must round-trip through fromJson.
        return displayName;
    }

    /**
     * fromJson strips single and double quotes, then matches on the constant name: "\"BANQUE\""
     * becomes BANQUE, while "payement_banque" or lower-case "banque" fall back to ESPECE.
     */
    public static PayementType fromJson(String json) {
        if (json == null || json.isEmpty()) {
            return ESPECE;
        }
        // Nettoyer le JSON (enlever quotes et guillemets)
        String cleaned = json.replaceAll("'", "").replaceAll("\"", "").trim();
        try {
            return PayementType.valueOf(cleaned);
        } catch (IllegalArgumentException e) {
            return ESPECE;
        }
    }
}
