package com.pelralio.suite.store.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.models.Equipement;

import java.util.Iterator;

/**
 * Conversion pour les ventes de boissons : le stock est en bouteilles,
 * la quantité vendue est en verres/coups (commercial).
 */
public final class BoissonStockQuantite {

    /**
     * One shared mapper is reused for every parse instead of creating one per call.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * A tolerance below one cent so rounded prices still match a shot entry. For example, 2.505
     * matches 2.50, but 2.51 does not.
     */
    private static final double PRICE_EPS = 0.009;

    private BoissonStockQuantite() {
    }

    /**
     * @param boisson    équipement boisson
     * @param unitPrice  prix du verre
     * @param commercialQty nombre de verres vendus
     * @return quantité en bouteilles, ou {@code commercialQty} si aucune conversion n'est possible
     */
    public static double bottles(
            Equipement boisson,
            Double unitPrice,
            double commercialQty
    ) {
        // With zero glasses there is nothing to convert. A null drink has no volume data, so the
        // quantity is returned unchanged as glasses.
        if (boisson == null || commercialQty == 0) {
            return commercialQty;
        }
        Double bottleVolume = boisson.getBoissonVolumeLitres();
        if (bottleVolume == null || bottleVolume <= 0 || unitPrice == null) {
            return commercialQty;
        }
        Double shotVolume = matchingShotVolume(boisson.getBoissonShotsJson(), unitPrice);
        if (shotVolume == null || shotVolume <= 0) {
            return commercialQty;
        }
        // Volume total servi rapporté au volume d'une bouteille.
        return commercialQty * shotVolume / bottleVolume;
    }

    /**
     * Returns the volume of the first array entry whose "prix" is within PRICE_EPS of the unit
     * price. It returns null for missing, non-array or malformed JSON, and when no entry matches.
     */
    private static Double matchingShotVolume(String json, double unitPrice) {
        // This cheap check rejects non-array text before the JSON parser runs.
        if (json == null || json.isBlank() || !json.trim().startsWith("[")) {
            return null;
        }
        try {
            JsonNode root = MAPPER.readTree(json);
            if (!root.isArray()) {
                return null;
            }
            for (JsonNode shot : root) {
                JsonNode prix = shot.get("prix");
                JsonNode volume = shot.get("volumeLitres");
                // Entries missing either field, or holding a non-numeric value, are skipped rather
                // than failing the whole lookup.
                if (prix == null || volume == null || !prix.isNumber() || !volume.isNumber()) {
                    continue;
                }
                if (Math.abs(prix.asDouble() - unitPrice) < PRICE_EPS) {
                    return volume.asDouble();
                }
            }
        } catch (Exception ignored) {
            return null;
        }
        return null;
    }
}
